/*
 * Inflates or wraps the weekly timer editor layout and exposes its views as typed fields. Both
 * inflate overloads end in bind, so a binding built either way has passed the same checks. bind
 * looks the ids up in a fixed order and sets id before each lookup, so the exception names the
 * first view that is absent. The included title bar is bound through ToolbarBinding before the
 * wheels, texts, list and layout are checked.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.commonpart.views.WheelView;
import com.lorralix.meribee.R;

/**
 * Holds typed references to the views in R.layout.fragment_weekly, the weekly timer editor. Every
 * field is non-null because instances come only from bind, which throws instead of building an
 * object when a required view is missing. Only the views the code uses have fields.
 */
public final class FragmentWeeklyBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to LinearLayout, so a root of another
   * type fails with ClassCastException rather than the missing-view message.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A binding rather than a View, so the title bar's children are reached as headView.title,
   * headView.done and so on.
   */
  @NonNull
  public final ToolbarBinding headView;

  @NonNull
  public final WheelView hourWheel;

  @NonNull
  public final WheelView minWheel;

  @NonNull
  public final TextView randomTime;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final TextView remove;

  @NonNull
  public final RelativeLayout rlRandom;

  private FragmentWeeklyBinding(@NonNull LinearLayout rootView,
      @NonNull ToolbarBinding headView, @NonNull WheelView hourWheel,
      @NonNull WheelView minWheel, @NonNull TextView randomTime, @NonNull RecyclerView rcv,
      @NonNull TextView remove, @NonNull RelativeLayout rlRandom) {
    this.rootView = rootView;
    this.headView = headView;
    this.hourWheel = hourWheel;
    this.minWheel = minWheel;
    this.randomTime = randomTime;
    this.rcv = rcv;
    this.remove = remove;
    this.rlRandom = rlRandom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWeeklyBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is returned detached, and layout params that depend on a parent
    // are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWeeklyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the returned view is the layout
    // root and not the parent; addView attaches it afterwards. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_weekly, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWeeklyBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup jumps past the return to the shared throw while id still holds the
    // failing id. If hourWheel and rcv were both absent, the message would name hourWheel, because
    // it is checked first.
    missingId: {
      // headView is an included layout: found as a plain View, then bound by ToolbarBinding.
      id = R.id.headView;
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      // ToolbarBinding.bind runs its own checks and throws for a missing title-bar child, so an
      // error can name a toolbar id instead of one from this layout.
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      id = R.id.hourWheel;
      WheelView hourWheel = ViewBindings.findChildViewById(rootView, id);
      if (hourWheel == null) {
        break missingId;
      }

      id = R.id.minWheel;
      WheelView minWheel = ViewBindings.findChildViewById(rootView, id);
      if (minWheel == null) {
        break missingId;
      }

      id = R.id.randomTime;
      TextView randomTime = ViewBindings.findChildViewById(rootView, id);
      if (randomTime == null) {
        break missingId;
      }

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.remove;
      TextView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.rlRandom;
      RelativeLayout rlRandom = ViewBindings.findChildViewById(rootView, id);
      if (rlRandom == null) {
        break missingId;
      }

      // Reached only after all seven lookups found their views.
      return new FragmentWeeklyBinding((LinearLayout) rootView, headViewBinding, hourWheel,
          minWheel, randomTime, rcv, remove, rlRandom);
    }
    // getResourceName gives the package:type/entry form of the int id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
