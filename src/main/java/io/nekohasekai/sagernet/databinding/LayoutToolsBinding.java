/*
 * Binds the R.layout.layout_tools tree, whose LinearLayout root must contain a
 * FragmentContainerView with id tools_content. inflate builds the tree and passes it to bind,
 * which looks up that one view and throws a NullPointerException naming the id if it is absent.
 * toolsContent is therefore never null in a returned binding.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutToolsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView toolsContent;

  private LayoutToolsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView toolsContent) {
    this.rootView = rootView;
    this.toolsContent = toolsContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout root. A true
    // attachToParent then needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.layout_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.tools_content;
      FragmentContainerView toolsContent = ViewBindings.findChildViewById(rootView, id);
      if (toolsContent == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after the lookup succeeds. A root of the wrong type
      // therefore surfaces here as ClassCastException, not as the missing-id error.
      return new LayoutToolsBinding((LinearLayout) rootView, toolsContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
