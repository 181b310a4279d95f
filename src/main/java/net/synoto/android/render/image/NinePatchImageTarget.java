package net.synoto.android.render.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import net.synoto.android.graphics.DrawableFactory;
import net.synoto.android.singletons.ImageCacheHolder;

/**
 * Sets a loaded image as the background of a view, as a nine-patch when the image is one.
 */
public class NinePatchImageTarget extends CustomTarget<Bitmap> {

    private final View view;
    private final String url;

    public NinePatchImageTarget(View view, String url) {
        this.view = view;
        this.url = url;
        // Show the image this URL gave before while it loads again
        Drawable cached = ImageCacheHolder.getInstance().get(url);
        if (cached != null) {
            view.setBackground(cached);
        }
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Drawable drawable = DrawableFactory.getInstance().createDrawable(resource);
        ImageCacheHolder.getInstance().put(url, drawable);
        view.setBackground(drawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
