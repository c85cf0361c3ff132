// Stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity), which the Maven registry does not serve.
// Instead of letting the user move a crop frame it crops at once: the largest centred area of the requested aspect
// ratio, scaled down to fit the maximum result size, written to the output URI (PNG when the output's name ends in
// .png, JPEG otherwise); then it finishes with RESULT_OK and the output URI, or with UCrop.RESULT_ERROR.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
    try {
      if (input == null || output == null) {
        throw new IOException("input and output URIs are required");
      }
      crop(input, output,
          intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f),
          intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
      setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    } catch (IOException | RuntimeException e) {
      setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
    }
    finish();
  }

  private void crop(Uri input, Uri output, float ratioX, float ratioY, int maxWidth, int maxHeight)
      throws IOException {
    Bitmap source;
    try (InputStream in = getContentResolver().openInputStream(input)) {
      source = in == null ? null : BitmapFactory.decodeStream(in);
    }
    if (source == null) {
      throw new IOException("cannot decode " + input);
    }
    int width = source.getWidth();
    int height = source.getHeight();

    // Largest centred rectangle of the requested ratio (no ratio: the whole image).
    int cropWidth = width;
    int cropHeight = height;
    if (ratioX > 0 && ratioY > 0) {
      float ratio = ratioX / ratioY;
      if (width > height * ratio) {
        cropWidth = Math.max(1, Math.round(height * ratio));
      } else {
        cropHeight = Math.max(1, Math.round(width / ratio));
      }
    }
    Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
        cropWidth, cropHeight);

    // Scaled down (never up) to fit the maximum size.
    float scale = 1f;
    if (maxWidth > 0 && cropWidth > maxWidth) {
      scale = Math.min(scale, (float) maxWidth / cropWidth);
    }
    if (maxHeight > 0 && cropHeight > maxHeight) {
      scale = Math.min(scale, (float) maxHeight / cropHeight);
    }
    Bitmap result = scale < 1f
        ? Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * scale)),
            Math.max(1, Math.round(cropHeight * scale)), true)
        : cropped;

    String name = output.getLastPathSegment();
    Bitmap.CompressFormat format = name != null && name.toLowerCase().endsWith(".png")
        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    try (OutputStream out = getContentResolver().openOutputStream(output)) {
      if (out == null || !result.compress(format, 90, out)) {
        throw new IOException("cannot write " + output);
      }
    }
  }
}
