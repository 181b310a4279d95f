/*
 * Turns decoded bitmaps into drawables backed by the application's resources. It picks a
 * stretchable nine-patch drawable when the bitmap carries a nine-patch chunk, and a plain bitmap
 * drawable otherwise. Callers share one instance obtained through getInstance.
 */
package net.synoto.android.graphics;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import net.synoto.android.singletons.AppContextHolder;
import timber.log.Timber;

public class DrawableFactory {
    private static DrawableFactory instance;
    // Use double-checked locking to implement thread safe singleton
    public static DrawableFactory getInstance() {
        // Check before acquiring lock
        if (instance == null) {
            // Acquire lock then check again
            synchronized (DrawableFactory.class) {
               if (instance == null) {
                   instance = new DrawableFactory();
               }
            }
        }
        return instance;
    }

    /**
     * Logs and returns null when given a null bitmap, so callers must handle a null drawable.
     */
    public Drawable createDrawable(Bitmap bmp) {
        if (bmp == null)
        {
            Timber.e("Null bitmap");
            return null;
        }
        byte[] chunks = bmp.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunks)) {
            Timber.d("Detected Ninepatch in image");
            // The empty Rect gives the drawable no padding, and the null name leaves it unnamed.
            return (new NinePatchDrawable(AppContextHolder.getContext().getResources(), bmp, chunks, new Rect(), null));
        }
        else {
            return new BitmapDrawable(AppContextHolder.getContext().getResources(), bmp);
        }
    }

    public Drawable createNinePatchDrawable(Bitmap bmp, byte[] chunks) {
        // Unlike createDrawable, this does not check the chunk, so the caller must pass a valid
        // nine-patch chunk for this bitmap.
        return (new NinePatchDrawable(AppContextHolder.getContext().getResources(), bmp, chunks, new Rect(), null));
    }
}
