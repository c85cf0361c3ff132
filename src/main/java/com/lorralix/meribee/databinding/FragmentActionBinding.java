/*
 * Binds the views of the fragment_action layout to typed fields so callers can reach each control
 * without repeated lookups. A caller either inflates the layout through one of the inflate
 * overloads, which then call bind, or passes an already inflated root straight to bind. bind
 * resolves every child id in a fixed order and stops at the first one it cannot find, raising an
 * exception that names it. Only when every lookup succeeds does it call the private constructor,
 * so every field of a returned instance is non-null. The nested toolbar is held as its own
 * ToolbarBinding rather than as a raw view.
 */
package com.lorralix.meribee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorralix.commonpart.views.CctPickerView;
import com.lorralix.commonpart.views.ColorPickerView;
import com.lorralix.meribee.R;

/**
 * Instances are created only by bind, because the constructor is private, and each one refers to
 * views of a single inflated tree. All fields are final, so a binding never switches to another
 * tree.
 */
public final class FragmentActionBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot. bind casts the supplied root to ConstraintLayout
   * before storing it here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView brValue;

  @NonNull
  public final CctPickerView cctPick;

  @NonNull
  public final TextView cctValue;

  @NonNull
  public final ColorPickerView colorPick;

  @NonNull
  public final ImageView delayIv;

  @NonNull
  public final TextView delayTime;

  @NonNull
  public final EditText editValue;

  @NonNull
  public final RadioButton equal;

  /**
   * Unlike the other fields, this is a nested binding, not a view. ToolbarBinding.bind builds it
   * from the view found under the headView id.
   */
  @NonNull
  public final ToolbarBinding headView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final RadioButton less;

  @NonNull
  public final RadioButton lessEqual;

  @NonNull
  public final RadioGroup llCompare;

  @NonNull
  public final TextView maxCct;

  @NonNull
  public final ImageView maxIv;

  @NonNull
  public final ImageView maxNextIv;

  @NonNull
  public final TextView minCct;

  @NonNull
  public final ImageView minIv;

  @NonNull
  public final ImageView minNextIv;

  @NonNull
  public final RadioButton more;

  @NonNull
  public final RadioButton moreEqual;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView nextIv;

  @NonNull
  public final TextView rangeTv;

  @NonNull
  public final TextView rate;

  @NonNull
  public final ImageView rateIv;

  @NonNull
  public final ImageView rateNextIv;

  @NonNull
  public final TextView remove;

  @NonNull
  public final RelativeLayout rlDelay;

  @NonNull
  public final RelativeLayout rlMax;

  @NonNull
  public final RelativeLayout rlMin;

  @NonNull
  public final RelativeLayout rlRate;

  @NonNull
  public final RelativeLayout rlStep;

  @NonNull
  public final RelativeLayout rlTransitionTime;

  @NonNull
  public final RelativeLayout rlValueSet;

  @NonNull
  public final RelativeLayout rlbr;

  @NonNull
  public final SeekBar sbBr;

  @NonNull
  public final Space space;

  @NonNull
  public final TextView state;

  @NonNull
  public final ImageView stepIv;

  @NonNull
  public final ImageView stepNextIv;

  @NonNull
  public final TextView stepSize;

  @NonNull
  public final TextView transitionTime;

  @NonNull
  public final ImageView transitionTimeIv;

  @NonNull
  public final ImageView transitionTimeNextIv;

  @NonNull
  public final TextView unitText;

  /**
   * Typed only as View, so bind accepts a view of any class under this id.
   */
  @NonNull
  public final View view;

  /**
   * Takes one argument per field, with the root first and the rest in declaration order. bind
   * passes them in exactly that order, so adding or reordering a view means changing this
   * parameter list and the call in bind together.
   */
  private FragmentActionBinding(@NonNull ConstraintLayout rootView, @NonNull TextView brValue,
      @NonNull CctPickerView cctPick, @NonNull TextView cctValue,
      @NonNull ColorPickerView colorPick, @NonNull ImageView delayIv, @NonNull TextView delayTime,
      @NonNull EditText editValue, @NonNull RadioButton equal, @NonNull ToolbarBinding headView,
      @NonNull ImageView icon, @NonNull RadioButton less, @NonNull RadioButton lessEqual,
      @NonNull RadioGroup llCompare, @NonNull TextView maxCct, @NonNull ImageView maxIv,
      @NonNull ImageView maxNextIv, @NonNull TextView minCct, @NonNull ImageView minIv,
      @NonNull ImageView minNextIv, @NonNull RadioButton more, @NonNull RadioButton moreEqual,
      @NonNull TextView name, @NonNull ImageView nextIv, @NonNull TextView rangeTv,
      @NonNull TextView rate, @NonNull ImageView rateIv, @NonNull ImageView rateNextIv,
      @NonNull TextView remove, @NonNull RelativeLayout rlDelay, @NonNull RelativeLayout rlMax,
      @NonNull RelativeLayout rlMin, @NonNull RelativeLayout rlRate, @NonNull RelativeLayout rlStep,
      @NonNull RelativeLayout rlTransitionTime, @NonNull RelativeLayout rlValueSet,
      @NonNull RelativeLayout rlbr, @NonNull SeekBar sbBr, @NonNull Space space,
      @NonNull TextView state, @NonNull ImageView stepIv, @NonNull ImageView stepNextIv,
      @NonNull TextView stepSize, @NonNull TextView transitionTime,
      @NonNull ImageView transitionTimeIv, @NonNull ImageView transitionTimeNextIv,
      @NonNull TextView unitText, @NonNull View view) {
    this.rootView = rootView;
    this.brValue = brValue;
    this.cctPick = cctPick;
    this.cctValue = cctValue;
    this.colorPick = colorPick;
    this.delayIv = delayIv;
    this.delayTime = delayTime;
    this.editValue = editValue;
    this.equal = equal;
    this.headView = headView;
    this.icon = icon;
    this.less = less;
    this.lessEqual = lessEqual;
    this.llCompare = llCompare;
    this.maxCct = maxCct;
    this.maxIv = maxIv;
    this.maxNextIv = maxNextIv;
    this.minCct = minCct;
    this.minIv = minIv;
    this.minNextIv = minNextIv;
    this.more = more;
    this.moreEqual = moreEqual;
    this.name = name;
    this.nextIv = nextIv;
    this.rangeTv = rangeTv;
    this.rate = rate;
    this.rateIv = rateIv;
    this.rateNextIv = rateNextIv;
    this.remove = remove;
    this.rlDelay = rlDelay;
    this.rlMax = rlMax;
    this.rlMin = rlMin;
    this.rlRate = rlRate;
    this.rlStep = rlStep;
    this.rlTransitionTime = rlTransitionTime;
    this.rlValueSet = rlValueSet;
    this.rlbr = rlbr;
    this.sbBr = sbBr;
    this.space = space;
    this.state = state;
    this.stepIv = stepIv;
    this.stepNextIv = stepNextIv;
    this.stepSize = stepSize;
    this.transitionTime = transitionTime;
    this.transitionTimeIv = transitionTimeIv;
    this.transitionTimeNextIv = transitionTimeNextIv;
    this.unitText = unitText;
    this.view = view;
  }

  /**
   * Returns the same root that was passed to bind, typed as ConstraintLayout so callers need no
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience for the case with no parent. It is equivalent to inflate(inflater, null, false),
   * so the root's layout parameters are not resolved against any container and the view is left
   * detached.
   */
  @NonNull
  public static FragmentActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, adds it to parent if asked, then binds it. When attachToParent is true,
   * parent must be non-null, because it is dereferenced directly and a null parent throws a
   * NullPointerException at the addView call.
   */
  @NonNull
  public static FragmentActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when parent is given. It still uses parent
    // to build the root's layout parameters. Attachment is done separately below, so root stays
    // the inflated layout itself rather than the parent that LayoutInflater returns when it
    // attaches.
    View root = inflater.inflate(R.layout.fragment_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a required view is missing, the layout has already
    // been added to parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Looks up each required child under rootView and wraps them all in a new binding, throwing if
   * any is absent. rootView must also be a ConstraintLayout. A root of another class that does
   * contain every child fails with a ClassCastException at the final cast.
   */
  @NonNull
  public static FragmentActionBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed. The code after the block turns that id into a resource name.
    int id;
    // Each failed lookup leaves this block with break, skipping the return, so control falls
    // through to the exception below. The only normal exit is the return at the end of the block.
    // Lookups run in the order written, so when several views are missing only the first is
    // reported: if both sbBr and view were absent, id would hold R.id.sbBr.
    missingId: {
      id = R.id.brValue;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants
      // rather than rootView itself. It returns null when none carries the id, and that null is
      // what every check in this block tests for.
      TextView brValue = ViewBindings.findChildViewById(rootView, id);
      if (brValue == null) {
        break missingId;
      }

      id = R.id.cctPick;
      CctPickerView cctPick = ViewBindings.findChildViewById(rootView, id);
      if (cctPick == null) {
        break missingId;
      }

      id = R.id.cctValue;
      TextView cctValue = ViewBindings.findChildViewById(rootView, id);
      if (cctValue == null) {
        break missingId;
      }

      id = R.id.colorPick;
      ColorPickerView colorPick = ViewBindings.findChildViewById(rootView, id);
      if (colorPick == null) {
        break missingId;
      }

      id = R.id.delayIv;
      ImageView delayIv = ViewBindings.findChildViewById(rootView, id);
      if (delayIv == null) {
        break missingId;
      }

      id = R.id.delayTime;
      TextView delayTime = ViewBindings.findChildViewById(rootView, id);
      if (delayTime == null) {
        break missingId;
      }

      id = R.id.editValue;
      EditText editValue = ViewBindings.findChildViewById(rootView, id);
      if (editValue == null) {
        break missingId;
      }

      id = R.id.equal;
      RadioButton equal = ViewBindings.findChildViewById(rootView, id);
      if (equal == null) {
        break missingId;
      }

      id = R.id.headView;
      // Fetched as a plain View, because only the binding built from it is stored.
      View headView = ViewBindings.findChildViewById(rootView, id);
      if (headView == null) {
        break missingId;
      }
      // Runs as soon as headView is found, before the lookups that follow. Anything it throws
      // therefore happens ahead of the checks for icon and every later view.
      ToolbarBinding headViewBinding = ToolbarBinding.bind(headView);

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.less;
      RadioButton less = ViewBindings.findChildViewById(rootView, id);
      if (less == null) {
        break missingId;
      }

      id = R.id.lessEqual;
      RadioButton lessEqual = ViewBindings.findChildViewById(rootView, id);
      if (lessEqual == null) {
        break missingId;
      }

      id = R.id.llCompare;
      RadioGroup llCompare = ViewBindings.findChildViewById(rootView, id);
      if (llCompare == null) {
        break missingId;
      }

      id = R.id.maxCct;
      TextView maxCct = ViewBindings.findChildViewById(rootView, id);
      if (maxCct == null) {
        break missingId;
      }

      id = R.id.maxIv;
      ImageView maxIv = ViewBindings.findChildViewById(rootView, id);
      if (maxIv == null) {
        break missingId;
      }

      id = R.id.maxNextIv;
      ImageView maxNextIv = ViewBindings.findChildViewById(rootView, id);
      if (maxNextIv == null) {
        break missingId;
      }

      id = R.id.minCct;
      TextView minCct = ViewBindings.findChildViewById(rootView, id);
      if (minCct == null) {
        break missingId;
      }

      id = R.id.minIv;
      ImageView minIv = ViewBindings.findChildViewById(rootView, id);
      if (minIv == null) {
        break missingId;
      }

      id = R.id.minNextIv;
      ImageView minNextIv = ViewBindings.findChildViewById(rootView, id);
      if (minNextIv == null) {
        break missingId;
      }

      id = R.id.more;
      RadioButton more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.moreEqual;
      RadioButton moreEqual = ViewBindings.findChildViewById(rootView, id);
      if (moreEqual == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nextIv;
      ImageView nextIv = ViewBindings.findChildViewById(rootView, id);
      if (nextIv == null) {
        break missingId;
      }

      id = R.id.rangeTv;
      TextView rangeTv = ViewBindings.findChildViewById(rootView, id);
      if (rangeTv == null) {
        break missingId;
      }

      id = R.id.rate;
      TextView rate = ViewBindings.findChildViewById(rootView, id);
      if (rate == null) {
        break missingId;
      }

      id = R.id.rateIv;
      ImageView rateIv = ViewBindings.findChildViewById(rootView, id);
      if (rateIv == null) {
        break missingId;
      }

      id = R.id.rateNextIv;
      ImageView rateNextIv = ViewBindings.findChildViewById(rootView, id);
      if (rateNextIv == null) {
        break missingId;
      }

      id = R.id.remove;
      TextView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.rlDelay;
      RelativeLayout rlDelay = ViewBindings.findChildViewById(rootView, id);
      if (rlDelay == null) {
        break missingId;
      }

      id = R.id.rlMax;
      RelativeLayout rlMax = ViewBindings.findChildViewById(rootView, id);
      if (rlMax == null) {
        break missingId;
      }

      id = R.id.rlMin;
      RelativeLayout rlMin = ViewBindings.findChildViewById(rootView, id);
      if (rlMin == null) {
        break missingId;
      }

      id = R.id.rlRate;
      RelativeLayout rlRate = ViewBindings.findChildViewById(rootView, id);
      if (rlRate == null) {
        break missingId;
      }

      id = R.id.rlStep;
      RelativeLayout rlStep = ViewBindings.findChildViewById(rootView, id);
      if (rlStep == null) {
        break missingId;
      }

      id = R.id.rlTransitionTime;
      RelativeLayout rlTransitionTime = ViewBindings.findChildViewById(rootView, id);
      if (rlTransitionTime == null) {
        break missingId;
      }

      id = R.id.rlValueSet;
      RelativeLayout rlValueSet = ViewBindings.findChildViewById(rootView, id);
      if (rlValueSet == null) {
        break missingId;
      }

      id = R.id.rlbr;
      RelativeLayout rlbr = ViewBindings.findChildViewById(rootView, id);
      if (rlbr == null) {
        break missingId;
      }

      id = R.id.sbBr;
      SeekBar sbBr = ViewBindings.findChildViewById(rootView, id);
      if (sbBr == null) {
        break missingId;
      }

      // Even a Space is required like any other view, so removing it from the layout makes bind
      // fail.
      id = R.id.space;
      Space space = ViewBindings.findChildViewById(rootView, id);
      if (space == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.stepIv;
      ImageView stepIv = ViewBindings.findChildViewById(rootView, id);
      if (stepIv == null) {
        break missingId;
      }

      id = R.id.stepNextIv;
      ImageView stepNextIv = ViewBindings.findChildViewById(rootView, id);
      if (stepNextIv == null) {
        break missingId;
      }

      id = R.id.stepSize;
      TextView stepSize = ViewBindings.findChildViewById(rootView, id);
      if (stepSize == null) {
        break missingId;
      }

      id = R.id.transitionTime;
      TextView transitionTime = ViewBindings.findChildViewById(rootView, id);
      if (transitionTime == null) {
        break missingId;
      }

      id = R.id.transitionTimeIv;
      ImageView transitionTimeIv = ViewBindings.findChildViewById(rootView, id);
      if (transitionTimeIv == null) {
        break missingId;
      }

      id = R.id.transitionTimeNextIv;
      ImageView transitionTimeNextIv = ViewBindings.findChildViewById(rootView, id);
      if (transitionTimeNextIv == null) {
        break missingId;
      }

      id = R.id.unitText;
      TextView unitText = ViewBindings.findChildViewById(rootView, id);
      if (unitText == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means every lookup succeeded.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Until this cast, rootView is known only to be a View, and here it must really be the
      // layout's ConstraintLayout root. headViewBinding is passed where the constructor expects
      // the toolbar, in place of the raw headView view.
      return new FragmentActionBinding((ConstraintLayout) rootView, brValue, cctPick, cctValue,
          colorPick, delayIv, delayTime, editValue, equal, headViewBinding, icon, less, lessEqual,
          llCompare, maxCct, maxIv, maxNextIv, minCct, minIv, minNextIv, more, moreEqual, name,
          nextIv, rangeTv, rate, rateIv, rateNextIv, remove, rlDelay, rlMax, rlMin, rlRate, rlStep,
          rlTransitionTime, rlValueSet, rlbr, sbBr, space, state, stepIv, stepNextIv, stepSize,
          transitionTime, transitionTimeIv, transitionTimeNextIv, unitText, view);
    }
    // id holds the lookup that failed. The message uses the full resource name rather than the raw
    // integer so the missing view can be identified, for example "Missing required view with ID:
    // com.lorralix.meribee:id/rate".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means that callers of bind and both inflate overloads get
    // either a complete binding or an exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
