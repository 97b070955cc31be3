/*
 * Binds the tool card layout to typed references for its card root, two text views and an image
 * view. Callers either inflate the layout through a LayoutInflater or pass an existing view to
 * bind. bind looks up each child by id and returns a binding only when all three children are
 * found.
 */
package ar.com.garbemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ar.com.garbemex.app.R;

import com.google.android.material.card.MaterialCardView;

public final class ItemToolCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView toolDesc;

  @NonNull
  public final ImageView toolIcon;

  @NonNull
  public final TextView toolName;

  private ItemToolCardBinding(@NonNull MaterialCardView rootView, @NonNull TextView toolDesc,
      @NonNull ImageView toolIcon, @NonNull TextView toolName) {
    this.rootView = rootView;
    this.toolDesc = toolDesc;
    this.toolIcon = toolIcon;
    this.toolName = toolName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToolCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToolCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly, so the parent only supplies layout params; attaching
    // happens in the next step when requested.
    View root = inflater.inflate(R.layout.item_tool_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemToolCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in the order toolDesc, toolIcon, toolName, so the first absent one decides
      // which id is reported.
      id = R.id.toolDesc;
      TextView toolDesc = ViewBindings.findChildViewById(rootView, id);
      if (toolDesc == null) {
        break missingId;
      }

      id = R.id.toolIcon;
      ImageView toolIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolIcon == null) {
        break missingId;
      }

      id = R.id.toolName;
      TextView toolName = ViewBindings.findChildViewById(rootView, id);
      if (toolName == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView, otherwise a ClassCastException
      // is thrown.
      return new ItemToolCardBinding((MaterialCardView) rootView, toolDesc, toolIcon, toolName);
    }
    // Turns the numeric id into its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
