/*
 * Crops a bitmap to its centred square and writes it as a PNG, under the given name, into the
 * app's external files directory.
 */
package com.norrarix.bike.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    public static void saveCroppedBitmap(String fileName, Bitmap original, Context context) throws IOException {
        Bitmap dest;
        Matrix m = new Matrix();
        // A zero-degree rotation leaves the pixels in place.
        m.setRotate(0, original.getWidth() / 2f, original.getHeight() / 2f);
        // The square's side is the shorter edge: a 400×300 image is cropped from x = 200-150 = 50,
        // giving a 300×300 square.
        if (original.getWidth() >= original.getHeight()) {
            dest = Bitmap.createBitmap(original, original.getWidth() / 2 - original.getHeight() / 2, 0, original.getHeight(), original.getHeight(), m, false);
        } else {
            dest = Bitmap.createBitmap(original, 0, original.getHeight() / 2 - original.getWidth() / 2, original.getWidth(), original.getWidth(), m, false);
        }
        File file = new File(context.getExternalFilesDir(null), fileName);
        FileOutputStream out = new FileOutputStream(file);
        dest.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
