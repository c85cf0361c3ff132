/*
 * Binds the activity_load layout. inflate loads it and passes the root to bind, which finds
 * logout, textView and tryAgain in that order and builds the binding, or throws naming the first
 * id not found.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.activity_load, the loading screen. Every field
 * is non-null because instances come only from bind, which throws instead of building an object
 * when a required view is missing. Only the views the code uses have fields.
 */
public final class ActivityLoadBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root to it; a layout with another root type
   * fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button logout;

  @NonNull
  public final TextView textView;

  @NonNull
  public final Button tryAgain;

  private ActivityLoadBinding(@NonNull ConstraintLayout rootView, @NonNull Button logout,
      @NonNull TextView textView, @NonNull Button tryAgain) {
    this.rootView = rootView;
    this.logout = logout;
    this.textView = textView;
    this.tryAgain = tryAgain;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so the returned view is the layout itself. Attaching
    // happens in the next step, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_load, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoadBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id looked up, so after a break it names the view that was missing.
    // For example, if only tryAgain is absent, the message ends in id/tryAgain.
    missingId: {
      id = R.id.logout;
      Button logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.tryAgain;
      Button tryAgain = ViewBindings.findChildViewById(rootView, id);
      if (tryAgain == null) {
        break missingId;
      }

      return new ActivityLoadBinding((ConstraintLayout) rootView, logout, textView, tryAgain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
