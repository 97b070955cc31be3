/*
 * Holds direct references to the views of the dashboard layout: a logout button, a sync badge and
 * sync floating button, the tools list, and text views for the user email and version. inflate
 * builds the layout and hands it to bind. bind finds each required view by id and either returns
 * an instance with all of them set or throws, naming the first id it could not find. Callers then
 * use the public fields instead of repeated lookups.
 */
package ar.com.garbemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ar.com.garbemex.app.R;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

/**
 * Instances are made only through bind, so every public field is set and non-null.
 */
public final class ActivityDashboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final TextView syncBadge;

  @NonNull
  public final ExtendedFloatingActionButton syncFab;

  @NonNull
  public final RecyclerView toolsRecycler;

  @NonNull
  public final TextView userEmail;

  @NonNull
  public final TextView versionText;

  private ActivityDashboardBinding(@NonNull LinearLayout rootView, @NonNull Button logoutButton,
      @NonNull TextView syncBadge, @NonNull ExtendedFloatingActionButton syncFab,
      @NonNull RecyclerView toolsRecycler, @NonNull TextView userEmail,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.logoutButton = logoutButton;
    this.syncBadge = syncBadge;
    this.syncFab = syncFab;
    this.toolsRecycler = toolsRecycler;
    this.userEmail = userEmail;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form with no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToParent false lets the parent supply layout params.
    // Attaching then happens separately, and only when asked.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so when a view is absent the break leaves id naming exactly
    // that view for the error below. Lookups run in field order, so only the first missing id is
    // reported.
    missingId: {
      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.syncBadge;
      TextView syncBadge = ViewBindings.findChildViewById(rootView, id);
      if (syncBadge == null) {
        break missingId;
      }

      id = R.id.syncFab;
      ExtendedFloatingActionButton syncFab = ViewBindings.findChildViewById(rootView, id);
      if (syncFab == null) {
        break missingId;
      }

      id = R.id.toolsRecycler;
      RecyclerView toolsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (toolsRecycler == null) {
        break missingId;
      }

      id = R.id.userEmail;
      TextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's top view must be one.
      return new ActivityDashboardBinding((LinearLayout) rootView, logoutButton, syncBadge, syncFab,
          toolsRecycler, userEmail, versionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
