/*
 * Binds fragment_room_add. inflate loads the layout and hands the root to bind, which looks up
 * eight views in alphabetical id order and wraps the included toolbar in its own ToolbarBinding.
 * bind returns a binding or throws naming the first missing id. The binding only stores
 * references; the two RecyclerViews and the EditText are left for the caller to set up.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.fragment_room_add, the room editor. Every field
 * is non-null because instances come only from bind, which throws instead of building an object
 * when a required view is missing. Only the views the code uses have fields.
 */
public final class FragmentRoomAddBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView clear;

  @NonNull
  public final TextView deleteRoom;

  @NonNull
  public final ToolbarBinding headView;

  @NonNull
  public final RecyclerView inRcv;

  @NonNull
  public final TextView outDevice;

  @NonNull
  public final RecyclerView outRcv;

  @NonNull
  public final ImageView roomBg;

  @NonNull
  public final EditText roomName;

  /**
   * Argument order must match the call in bind. inRcv and outRcv share a type, so swapping them
   * would compile yet bind each field to the other list.
   */
  private FragmentRoomAddBinding(@NonNull LinearLayout rootView, @NonNull ImageView clear,
      @NonNull TextView deleteRoom, @NonNull ToolbarBinding headView,
      @NonNull RecyclerView inRcv, @NonNull TextView outDevice, @NonNull RecyclerView outRcv,
      @NonNull ImageView roomBg, @NonNull EditText roomName) {
    this.rootView = rootView;
    this.clear = clear;
    this.deleteRoom = deleteRoom;
    this.headView = headView;
    this.inRcv = inRcv;
    this.outDevice = outDevice;
    this.outRcv = outRcv;
    this.roomBg = roomBg;
    this.roomName = roomName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoomAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoomAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the returned view is the layout root that bind expects.
    // Attaching is done afterwards by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_room_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoomAddBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so when a lookup returns null the break leaves id on
    // that view and the throw below names it.
    missingId: {
      id = R.id.clear;
      ImageView clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.deleteRoom;
      TextView deleteRoom = ViewBindings.findChildViewById(rootView, id);
      if (deleteRoom == null) {
        break missingId;
      }

      // headView is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.headView;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      id = R.id.inRcv;
      RecyclerView inRcv = ViewBindings.findChildViewById(rootView, id);
      if (inRcv == null) {
        break missingId;
      }

      id = R.id.outDevice;
      TextView outDevice = ViewBindings.findChildViewById(rootView, id);
      if (outDevice == null) {
        break missingId;
      }

      id = R.id.outRcv;
      RecyclerView outRcv = ViewBindings.findChildViewById(rootView, id);
      if (outRcv == null) {
        break missingId;
      }

      id = R.id.roomBg;
      ImageView roomBg = ViewBindings.findChildViewById(rootView, id);
      if (roomBg == null) {
        break missingId;
      }

      id = R.id.roomName;
      // roomName is looked up last, so its absence is reported only when every earlier view was
      // found.
      EditText roomName = ViewBindings.findChildViewById(rootView, id);
      if (roomName == null) {
        break missingId;
      }

      return new FragmentRoomAddBinding((LinearLayout) rootView, clear, deleteRoom,
          headViewBinding, inRcv, outDevice, outRcv, roomBg, roomName);
    }
    // Example: a layout without deleteRoom reaches here with id equal to R.id.deleteRoom, and the
    // message ends with a resource name of the form package:id/deleteRoom.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
