/*
 * Gives typed access to the scanner screen layout: a FrameLayout root holding a camera
 * PreviewView, a ViewfinderView and two ImageButtons. inflate builds the layout from
 * R.layout.layout_scanner and passes the root to bind, and bind can also be used alone on a view
 * that is already inflated. Each field is final and is set only after bind has found every child,
 * so none of them is null once an instance exists.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import com.king.zxing.ViewfinderView;

import io.nekohasekai.sagernet.R;

public final class LayoutScannerBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot as a FrameLayout rather than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton ivFlashlight;

  @NonNull
  public final ImageButton ivPhotoLibrary;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ViewfinderView viewfinderView;

  private LayoutScannerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton ivFlashlight,
      @NonNull ImageButton ivPhotoLibrary, @NonNull PreviewView previewView,
      @NonNull ViewfinderView viewfinderView) {
    this.rootView = rootView;
    this.ivFlashlight = ivFlashlight;
    this.ivPhotoLibrary = ivPhotoLibrary;
    this.previewView = previewView;
    this.viewfinderView = viewfinderView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned View as the scanner root itself instead of the parent. When
    // attachToParent is true, the root is then added by hand.
    View root = inflater.inflate(R.layout.layout_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutScannerBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labeled block skips the constructor and falls through to the error path,
    // with id still holding the id that failed.
    missingId: {
      id = R.id.ivFlashlight;
      ImageButton ivFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (ivFlashlight == null) {
        break missingId;
      }

      id = R.id.ivPhotoLibrary;
      ImageButton ivPhotoLibrary = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoLibrary == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.viewfinderView;
      ViewfinderView viewfinderView = ViewBindings.findChildViewById(rootView, id);
      if (viewfinderView == null) {
        break missingId;
      }

      return new LayoutScannerBinding((FrameLayout) rootView, ivFlashlight, ivPhotoLibrary,
          previewView, viewfinderView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the
    // NullPointerException message shows which view is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
