/*
 * Binds the list screen's layout: an add button, a back button, count and empty-state texts, a
 * provincia spinner, the RecyclerView, a search input, the SwipeRefreshLayout and a title. The
 * static inflate methods create the view tree and pass it to bind. bind resolves all nine ids one
 * by one and builds the binding only when every one is found. Otherwise it throws, naming the
 * first missing id in field order. getRoot returns the LinearLayout root, the view to pass to
 * setContentView or add to a container.
 */
package ar.com.garbemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ar.com.garbemex.app.R;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

/**
 * All fields are final and assigned once in the private constructor, so a binding never changes
 * which views it points at.
 */
public final class ActivityListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton addFab;

  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final Spinner provinciaSpinner;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView titleText;

  private ActivityListBinding(@NonNull LinearLayout rootView,
      @NonNull ExtendedFloatingActionButton addFab, @NonNull Button backButton,
      @NonNull TextView countText, @NonNull TextView emptyText, @NonNull Spinner provinciaSpinner,
      @NonNull RecyclerView recyclerView, @NonNull EditText searchInput,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.addFab = addFab;
    this.backButton = backButton;
    this.countText = countText;
    this.emptyText = emptyText;
    this.provinciaSpinner = provinciaSpinner;
    this.recyclerView = recyclerView;
    this.searchInput = searchInput;
    this.swipeRefresh = swipeRefresh;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the root in XML are not turned into layout params,
    // and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attachment is decided by attachToParent just
    // below.
    View root = inflater.inflate(R.layout.activity_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup. For example, if addFab and backButton are found but
    // countText is not, the break leaves id = R.id.countText and the message names that view.
    missingId: {
      id = R.id.addFab;
      ExtendedFloatingActionButton addFab = ViewBindings.findChildViewById(rootView, id);
      if (addFab == null) {
        break missingId;
      }

      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.countText;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.provinciaSpinner;
      Spinner provinciaSpinner = ViewBindings.findChildViewById(rootView, id);
      if (provinciaSpinner == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast requires the inflated root to be a
      // LinearLayout.
      return new ActivityListBinding((LinearLayout) rootView, addFab, backButton, countText,
          emptyText, provinciaSpinner, recyclerView, searchInput, swipeRefresh, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, not as a layout or resource error.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
