// Stand-in for the image cropper (not served): crops the source to the centre at the requested
// aspect ratio, scales it to the requested size and returns the file's uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Bitmap source = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    (Uri) request.getParcelableExtra(CropImage.EXTRA_SOURCE));
            int aspectX = request.getIntExtra("aspectX", source.getWidth());
            int aspectY = request.getIntExtra("aspectY", source.getHeight());
            int width = Math.min(source.getWidth(), source.getHeight() * aspectX / aspectY);
            int height = width * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            // Scales to exactly the requested size, even upward; the cropper by default only
            // shrinks to fit inside it.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, request.getIntExtra("width", width),
                    request.getIntExtra("height", height), true);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    request.getStringExtra("format") == null ? "JPEG" : request.getStringExtra("format"));
            File out = new File(getCacheDir(), "cropped." + format.name().toLowerCase());
            FileOutputStream stream = new FileOutputStream(out);
            // Quality is fixed at 100; the cropper's default is 90.
            scaled.compress(format, 100, stream);
            stream.close();
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
