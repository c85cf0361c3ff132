/*
 * Turns the activity_bind_remote_gateway layout into an ActivityBindRemoteGatewayBinding. inflate
 * loads the layout and hands its root to bind, which looks up ten views by id in a fixed order.
 * bind either returns a binding holding them or throws. Callers then reach views through the
 * public fields and give getRoot to the screen, and the binding does no further work after
 * construction.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.activity_bind_remote_gateway, the gateway
 * connect and add screens. Every field is non-null because instances come only from bind, which
 * throws instead of building an object when a required view is missing. Only the views the code
 * uses have fields.
 */
public final class ActivityBindRemoteGatewayBinding implements ViewBinding {
  /**
   * The inflated root, kept private and exposed through getRoot. bind casts it to LinearLayout, so
   * a layout whose root is another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addGw;

  @NonNull
  public final TextView bindTip;

  /**
   * This is not the toolbar view itself but the binding built for the included toolbar layout, so
   * the toolbar's views are reached through this object's fields.
   */
  @NonNull
  public final ToolbarBinding headView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout llAddGw;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final ImageView userIcon;

  @NonNull
  public final LinearLayout userInfo;

  @NonNull
  public final TextView userName;

  /**
   * Private, so bind is the only way to build one, and bind has already checked every argument.
   * The constructor only stores the references.
   */
  private ActivityBindRemoteGatewayBinding(@NonNull LinearLayout rootView,
      @NonNull Button addGw, @NonNull TextView bindTip, @NonNull ToolbarBinding headView,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout llAddGw,
      @NonNull ProgressBar progress, @NonNull RecyclerView rcv, @NonNull ImageView userIcon,
      @NonNull LinearLayout userInfo, @NonNull TextView userName) {
    this.rootView = rootView;
    this.addGw = addGw;
    this.bindTip = bindTip;
    this.headView = headView;
    this.linearLayout = linearLayout;
    this.llAddGw = llAddGw;
    this.progress = progress;
    this.rcv = rcv;
    this.userIcon = userIcon;
    this.userInfo = userInfo;
    this.userName = userName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindRemoteGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindRemoteGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true. The parent is still used to build the root's
    // layout params, while attaching is done by addView below, so the view handed to bind is the
    // layout root and not the parent.
    View root = inflater.inflate(R.layout.activity_bind_remote_gateway, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; with a null parent this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindRemoteGatewayBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id in id before searching, so when a lookup returns null the break
    // leaves id naming that view. Views are checked in the listed order, and only the first
    // missing one is reported.
    missingId: {
      id = R.id.addGw;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when nothing matches.
      Button addGw = ViewBindings.findChildViewById(rootView, id);
      if (addGw == null) {
        break missingId;
      }

      id = R.id.bindTip;
      TextView bindTip = ViewBindings.findChildViewById(rootView, id);
      if (bindTip == null) {
        break missingId;
      }

      // headView is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.headView;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.llAddGw;
      LinearLayout llAddGw = ViewBindings.findChildViewById(rootView, id);
      if (llAddGw == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.userIcon;
      ImageView userIcon = ViewBindings.findChildViewById(rootView, id);
      if (userIcon == null) {
        break missingId;
      }

      id = R.id.userInfo;
      LinearLayout userInfo = ViewBindings.findChildViewById(rootView, id);
      if (userInfo == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      return new ActivityBindRemoteGatewayBinding((LinearLayout) rootView, addGw, bindTip,
          headViewBinding, linearLayout, llAddGw, progress, rcv, userIcon, userInfo, userName);
    }
    // Example: if bindTip is absent, id is R.id.bindTip and the message ends with a name of the
    // form package:id/bindTip. getResourceName throws Resources.NotFoundException for an unknown
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
