package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.fragment_smart_add_new, the repeater and
 * automation editor. Every field is non-null because instances come only from bind, which throws
 * instead of building an object when a required view is missing. Only the views the code uses have
 * fields.
 */
public final class FragmentSmartAddNewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView actionRcv;

  @NonNull
  public final ToolbarBinding headView;

  private FragmentSmartAddNewBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView actionRcv, @NonNull ToolbarBinding headView) {
    this.rootView = rootView;
    this.actionRcv = actionRcv;
    this.headView = headView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmartAddNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSmartAddNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_smart_add_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSmartAddNewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionRcv;
      RecyclerView actionRcv = ViewBindings.findChildViewById(rootView, id);
      if (actionRcv == null) {
        break missingId;
      }

      // headView is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.headView;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      return new FragmentSmartAddNewBinding((LinearLayout) rootView, actionRcv, headViewBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
