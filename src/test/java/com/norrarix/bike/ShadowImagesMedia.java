/*
 * Replaces MediaStore.Images.Media.getBitmap in Robolectric tests, so a picture is decoded from
 * the bytes the resolver returns for the uri.
 */
package com.norrarix.bike;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** The phone's image store: a picture read from a uri is the picture that the uri holds. */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // The stream is closed even if decoding throws; decodeStream yields null for bytes that
        // form no image.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
