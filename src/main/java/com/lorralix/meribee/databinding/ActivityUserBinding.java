/*
 * Binds the activity_user layout into typed fields. inflate loads the layout, and bind resolves
 * nine views under its root in a fixed order. The resulting object is used only to read those
 * fields and getRoot. The toolbar comes back as its own nested ToolbarBinding in head, so its
 * views sit one level further down.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.activity_user, the profile screen. Every field
 * is non-null because instances come only from bind, which throws instead of building an object
 * when a required view is missing. Only the views the code uses have fields.
 */
public final class ActivityUserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView account;

  /**
   * A ToolbarBinding rather than a View, since bind wraps the included layout in its own binding
   * before storing it.
   */
  @NonNull
  public final ToolbarBinding head;

  /**
   * logout is a TextView here, while activity_load binds the same id as a Button. Each binding
   * follows its own layout's view types.
   */
  @NonNull
  public final TextView logout;

  @NonNull
  public final TextView nickname;

  @NonNull
  public final RelativeLayout rlChangePwd;

  @NonNull
  public final RelativeLayout rlDelete;

  @NonNull
  public final RelativeLayout rlNickname;

  @NonNull
  public final RelativeLayout rlPic;

  @NonNull
  public final ImageView userPic;

  /**
   * Reached only from bind, after every lookup has succeeded. Argument order must match the field
   * order: swapping two same-typed views, such as two of the four RelativeLayouts, would compile
   * but bind the wrong rows.
   */
  private ActivityUserBinding(@NonNull LinearLayout rootView, @NonNull TextView account,
      @NonNull ToolbarBinding head, @NonNull TextView logout, @NonNull TextView nickname,
      @NonNull RelativeLayout rlChangePwd, @NonNull RelativeLayout rlDelete,
      @NonNull RelativeLayout rlNickname, @NonNull RelativeLayout rlPic,
      @NonNull ImageView userPic) {
    this.rootView = rootView;
    this.account = account;
    this.head = head;
    this.logout = logout;
    this.nickname = nickname;
    this.rlChangePwd = rlChangePwd;
    this.rlDelete = rlDelete;
    this.rlNickname = rlNickname;
    this.rlPic = rlPic;
    this.userPic = userPic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so that bind receives the layout root. Passing
    // attachToParent straight to inflate would return the parent instead.
    View root = inflater.inflate(R.layout.activity_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out with id still set to its R.id value, so only the first missing
    // view in this order is reported; later ones are never checked.
    missingId: {
      id = R.id.account;
      TextView account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      // head is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.head;
      View head = ViewBindings.findChildViewById(rootView, id);
      if (head == null) {
        break missingId;
      }
      ToolbarBinding headBinding = ToolbarBinding.bind(head);

      id = R.id.logout;
      TextView logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.nickname;
      TextView nickname = ViewBindings.findChildViewById(rootView, id);
      if (nickname == null) {
        break missingId;
      }

      id = R.id.rlChangePwd;
      RelativeLayout rlChangePwd = ViewBindings.findChildViewById(rootView, id);
      if (rlChangePwd == null) {
        break missingId;
      }

      id = R.id.rlDelete;
      RelativeLayout rlDelete = ViewBindings.findChildViewById(rootView, id);
      if (rlDelete == null) {
        break missingId;
      }

      id = R.id.rlNickname;
      RelativeLayout rlNickname = ViewBindings.findChildViewById(rootView, id);
      if (rlNickname == null) {
        break missingId;
      }

      id = R.id.rlPic;
      RelativeLayout rlPic = ViewBindings.findChildViewById(rootView, id);
      if (rlPic == null) {
        break missingId;
      }

      id = R.id.userPic;
      ImageView userPic = ViewBindings.findChildViewById(rootView, id);
      if (userPic == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout and throws ClassCastException
      // otherwise. It runs after all lookups, so a missing view is reported first.
      return new ActivityUserBinding((LinearLayout) rootView, account, headBinding, logout,
          nickname, rlChangePwd, rlDelete, rlNickname, rlPic, userPic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
