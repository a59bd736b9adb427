/*
 * Holds references to the views of one app list item, whose root is a MaterialCardView. inflate
 * builds the item and passes it to bind, which looks up four children by id and throws if any of
 * them is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutAppsItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The same object as rootView, so content and getRoot return one card.
   */
  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final TextView desc;

  @NonNull
  public final SwitchCompat itemcheck;

  @NonNull
  public final ImageView itemicon;

  @NonNull
  public final TextView title;

  /**
   * Reached only from bind, after every argument has been checked for null.
   */
  private LayoutAppsItemBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView content,
      @NonNull TextView desc, @NonNull SwitchCompat itemcheck, @NonNull ImageView itemicon,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.content = content;
    this.desc = desc;
    this.itemcheck = itemcheck;
    this.itemicon = itemicon;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated view is added to parent only on request, so a list adapter can pass its parent
    // for layout params and still leave attaching to the list.
    View root = inflater.inflate(R.layout.layout_apps_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppsItemBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with its id when the view is missing.
    int id;
    missingId: {
      // The lookup searches only below rootView, so the card itself is taken by cast. This cast
      // runs before any id check, so a wrong root type throws ClassCastException first.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.itemcheck;
      SwitchCompat itemcheck = ViewBindings.findChildViewById(rootView, id);
      if (itemcheck == null) {
        break missingId;
      }

      id = R.id.itemicon;
      ImageView itemicon = ViewBindings.findChildViewById(rootView, id);
      if (itemicon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new LayoutAppsItemBinding((MaterialCardView) rootView, content, desc, itemcheck,
          itemicon, title);
    }
    // The first missing id in lookup order wins: with both desc and title absent, the message
    // names desc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
