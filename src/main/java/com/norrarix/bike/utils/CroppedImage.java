/*
 * Keeps one PNG image per suffix in the app's external files directory, named
 * cropped_<suffix>.png, and caches it as a Bitmap. Both constructors set the suffix and then load
 * the file right away, blocking until the read finishes. File reads and deletions run on a worker
 * thread that the caller joins, while saveToFile returns at once and writes in the background. The
 * saved flag links a save to a later delete: the delete methods return true only when a save from
 * this instance has succeeded since the last delete.
 */
package com.norrarix.bike.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CroppedImage {
    /**
     * Overwritten by setFileSuffix in every constructor before any file access.
     */
    private String fileName = "cropped.png";
    Bitmap bitmap = null;
    Bitmap croppedBitmap = null;
    Context context = null;
    Uri imageUri = null;

    int width = 0;
    int height = 0;

    /**
     * Set by the saver thread after a complete write and cleared when a delete method reports it.
     */
    boolean saved = false;

    /**
     * Leaves width and height at 0, so getWidth and getHeight return 0 for this form.
     */
    public CroppedImage(Context context, String suffix ) throws InterruptedException {
        this.context = context;
        setFileSuffix(suffix);
        loadFromFile(context);
    }

    /**
     * @param suffix    File name ending
     * @param isLarge   True if width is large False if width is small
     */
    public CroppedImage(Context context, String suffix, boolean isLarge) throws InterruptedException {
        // The size pair is only stored and returned by getWidth and getHeight.
        if (isLarge) {
            width = 320;
            height = 188;
        } else {
            width = 110;
            height = 170;
        }
        this.context = context;

        setFileSuffix(suffix);

        loadFromFile(context);
    }

    public void setFileSuffix(String suffix) {
        fileName = "cropped_" + suffix + ".png";
    }

    public int getWidth() {
        return width;
    }

    /**
     * An identity Matrix over the full source bounds gives an image of the same size and content
     * as source.
     */
    public Bitmap copyBitmap(Context context, Bitmap source, int targetWidth) {
        Matrix transformMatrix = new Matrix();

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transformMatrix, false);
    }

    public void saveToFile(Context context) {
        final File file = new File(context.getExternalFilesDir(null),
                fileName);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // PNG is lossless, so Android ignores the quality argument of 50.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                        out.flush();
                        saved = true;
                    } finally {
                        out.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    public void setImageUri(Uri uri) {
        imageUri = uri;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap loadFromFile(Context context) throws InterruptedException {
        final File file = new File(context.getExternalFilesDir(null),
                fileName);
        // A zero total space makes the call return null before any thread starts, leaving bitmap
        // unchanged.
        if (file.getTotalSpace() == 0) return null;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    // The factor of downsizing the image
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // Values above 1 make the decoder return a smaller image than the one stored,
                    // so a load followed by saveToFile writes a reduced copy.
                    o.inSampleSize = 3;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, o);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // Waiting here makes the returned bitmap the decode result; if the stream cannot be opened
        // bitmap keeps its earlier value, and an undecodable file sets it to null.
        thread.join();
        return bitmap;

    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean deleteImageFile(Context context) throws InterruptedException {
        final File file = new File(context.getExternalFilesDir(null),
                fileName);
        if (file.getTotalSpace() == 0) return false;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    file.delete();
                    // Also clears the cached bitmap, which removeCroppedFile does not.
                    bitmap = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
        thread.join();
        if (saved) {
            saved = false;
            return true;
        }
        return false;
    }


    public Bitmap getCroppedBitmap() {
        return croppedBitmap;
    }

    /**
     * Uses the context stored by the constructor instead of a parameter; otherwise it follows
     * deleteImageFile.
     */
    public boolean removeCroppedFile() throws InterruptedException {
        final File file = new File(context.getExternalFilesDir(null),
                fileName);
        if (file.getTotalSpace() == 0) return false;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
        thread.join();
        if (saved) {
            saved = false;
            return true;
        }
        return false;
    }
}
