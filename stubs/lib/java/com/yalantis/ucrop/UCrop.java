// Stand-in for uCrop (com.github.yalantis:ucrop), which the Maven registry does not serve.
// Only what the app calls: of(source, destination), withAspectRatio, withMaxResultSize, start(Activity), getIntent,
// REQUEST_CROP and getOutput(Intent). The crop screen it starts is UCropActivity (declared in the app's manifest).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Builder of a crop request: source and destination image, aspect ratio and the largest result size. */
public class UCrop {
  /** Request code of the crop result in onActivityResult. */
  public static final int REQUEST_CROP = 69;
  /** Result code of a crop that failed. */
  public static final int RESULT_ERROR = 96;

  static final String EXTRA_PREFIX = "com.yalantis.ucrop";
  static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
  static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
  static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";
  static final String EXTRA_ASPECT_RATIO_X = EXTRA_PREFIX + ".AspectRatioX";
  static final String EXTRA_ASPECT_RATIO_Y = EXTRA_PREFIX + ".AspectRatioY";
  static final String EXTRA_MAX_SIZE_X = EXTRA_PREFIX + ".MaxSizeX";
  static final String EXTRA_MAX_SIZE_Y = EXTRA_PREFIX + ".MaxSizeY";

  private final Intent cropIntent = new Intent();
  private final Bundle cropOptionsBundle = new Bundle();

  /** A crop of the image at source, written to destination. */
  public static UCrop of(@NonNull Uri source, @NonNull Uri destination) {
    return new UCrop(source, destination);
  }

  private UCrop(@NonNull Uri source, @NonNull Uri destination) {
    cropOptionsBundle.putParcelable(EXTRA_INPUT_URI, source);
    cropOptionsBundle.putParcelable(EXTRA_OUTPUT_URI, destination);
  }

  /** The result keeps this ratio of width to height (x:y). */
  public UCrop withAspectRatio(float x, float y) {
    cropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_X, x);
    cropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_Y, y);
    return this;
  }

  /** The result is scaled down to fit within width x height pixels. */
  public UCrop withMaxResultSize(int width, int height) {
    cropOptionsBundle.putInt(EXTRA_MAX_SIZE_X, width);
    cropOptionsBundle.putInt(EXTRA_MAX_SIZE_Y, height);
    return this;
  }

  /** Starts the crop screen; the result comes back to activity.onActivityResult with REQUEST_CROP. */
  public void start(@NonNull Activity activity) {
    activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
  }

  /** The intent that opens the crop screen. */
  public Intent getIntent(@NonNull Context context) {
    cropIntent.setClass(context, UCropActivity.class);
    cropIntent.putExtras(cropOptionsBundle);
    return cropIntent;
  }

  /** The destination URI of a successful crop, from its result intent. */
  @Nullable
  public static Uri getOutput(@NonNull Intent intent) {
    return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
  }
}
