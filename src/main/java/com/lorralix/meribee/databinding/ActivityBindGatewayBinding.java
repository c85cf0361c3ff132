package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.activity_bind_gateway, the local gateway login
 * screen. Every field is non-null because instances come only from bind, which throws instead of
 * building an object when a required view is missing. Only the views the code uses have fields.
 */
public final class ActivityBindGatewayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ToolbarBinding headView;

  @NonNull
  public final RecyclerView rcv;

  private ActivityBindGatewayBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolbarBinding headView, @NonNull RecyclerView rcv) {
    this.rootView = rootView;
    this.headView = headView;
    this.rcv = rcv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_bind_gateway, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindGatewayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // headView is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.headView;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      return new ActivityBindGatewayBinding((ConstraintLayout) rootView, headViewBinding, rcv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
