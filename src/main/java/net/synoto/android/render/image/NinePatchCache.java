package net.synoto.android.render.image;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Drawables made from downloaded images (nine-patch or plain), by image URL.
 */
public class NinePatchCache {

    private final LruCache<String, Drawable.ConstantState> drawables = new LruCache<>(50);

    public Drawable get(String url) {
        Drawable.ConstantState state = drawables.get(url);
        return state != null ? state.newDrawable() : null;
    }

    public void put(String url, Drawable drawable) {
        drawables.put(url, drawable.getConstantState());
    }
}
