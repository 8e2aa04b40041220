/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Texture {

    /** Reads the image; one that does not decode is refused. */
    public Texture(InputStream image) {
        Bitmap bitmap = BitmapFactory.decodeStream(image);
        try {
            image.close();
        } catch (IOException e) {
            // Closing only.
        }
        if (bitmap == null) {
            throw new RuntimeException("Not an image");
        }
    }

    public Texture(Bitmap bitmap) {
    }

    public void removeAlpha() {
    }
}
