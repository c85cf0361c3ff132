/*
 * Inflates or wraps the Zigbee scene editor layout and exposes its ten views as typed fields. The
 * inflate overloads differ only in parent handling and then pass the root to bind. bind checks
 * each id in a fixed order and keeps the current id in one variable, so the first absent view is
 * the one named when it throws. The included title bar becomes a ToolbarBinding in the middle of
 * the sequence, after clear and deleteScene.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.fragment_zigbeescene_add, the Zigbee scene
 * editor. Every field is non-null because instances come only from bind, which throws instead of
 * building an object when a required view is missing. Only the views the code uses have fields.
 */
public final class FragmentZigbeesceneAddBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView clear;

  @NonNull
  public final TextView deleteScene;

  /**
   * A nested binding, so the title bar's children are reached through headView rather than looked
   * up again.
   */
  @NonNull
  public final ToolbarBinding headView;

  @NonNull
  public final ImageView isFavorite;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final RelativeLayout rlAddDevice;

  @NonNull
  public final RelativeLayout rlTransitionTime;

  @NonNull
  public final ImageView sceneIcon;

  /**
   * Typed as EditText, so callers can read and change its text directly.
   */
  @NonNull
  public final EditText sceneName;

  @NonNull
  public final TextView transitionTime;

  private FragmentZigbeesceneAddBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView clear, @NonNull TextView deleteScene, @NonNull ToolbarBinding headView,
      @NonNull ImageView isFavorite, @NonNull RecyclerView rcv,
      @NonNull RelativeLayout rlAddDevice, @NonNull RelativeLayout rlTransitionTime,
      @NonNull ImageView sceneIcon, @NonNull EditText sceneName,
      @NonNull TextView transitionTime) {
    this.rootView = rootView;
    this.clear = clear;
    this.deleteScene = deleteScene;
    this.headView = headView;
    this.isFavorite = isFavorite;
    this.rcv = rcv;
    this.rlAddDevice = rlAddDevice;
    this.rlTransitionTime = rlTransitionTime;
    this.sceneIcon = sceneIcon;
    this.sceneName = sceneName;
    this.transitionTime = transitionTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentZigbeesceneAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached; a null parent also means that layout params depending on a parent
    // are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentZigbeesceneAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root itself; addView attaches it
    // afterwards when asked, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_zigbeescene_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentZigbeesceneAddBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out to the shared throw. If every view were absent, the message
    // would name clear, because it is looked up first.
    missingId: {
      id = R.id.clear;
      ImageView clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.deleteScene;
      TextView deleteScene = ViewBindings.findChildViewById(rootView, id);
      if (deleteScene == null) {
        break missingId;
      }

      // headView is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.headView;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      // Throws from inside ToolbarBinding if one of the title bar's own children is absent, so
      // that error names a toolbar id and not one from this layout.
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      id = R.id.isFavorite;
      ImageView isFavorite = ViewBindings.findChildViewById(rootView, id);
      if (isFavorite == null) {
        break missingId;
      }

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.rlAddDevice;
      RelativeLayout rlAddDevice = ViewBindings.findChildViewById(rootView, id);
      if (rlAddDevice == null) {
        break missingId;
      }

      id = R.id.rlTransitionTime;
      RelativeLayout rlTransitionTime = ViewBindings.findChildViewById(rootView, id);
      if (rlTransitionTime == null) {
        break missingId;
      }

      id = R.id.sceneIcon;
      ImageView sceneIcon = ViewBindings.findChildViewById(rootView, id);
      if (sceneIcon == null) {
        break missingId;
      }

      id = R.id.sceneName;
      EditText sceneName = ViewBindings.findChildViewById(rootView, id);
      if (sceneName == null) {
        break missingId;
      }

      id = R.id.transitionTime;
      TextView transitionTime = ViewBindings.findChildViewById(rootView, id);
      if (transitionTime == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The arguments follow the constructor's order,
      // which is the same order as the checks.
      return new FragmentZigbeesceneAddBinding((LinearLayout) rootView, clear, deleteScene,
          headViewBinding, isFavorite, rcv, rlAddDevice, rlTransitionTime, sceneIcon, sceneName,
          transitionTime);
    }
    // Turns the int id into package:type/entry text so the message shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
