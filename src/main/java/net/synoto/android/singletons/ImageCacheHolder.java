package net.synoto.android.singletons;

import net.synoto.android.render.image.NinePatchCache;

/**
 * Lazily creates a shared NinePatchCache on the first getInstance call, checking the field both
 * before and inside a lock on the NinePatchCache class.
 */
public class ImageCacheHolder {

    private static NinePatchCache instance = null;


    public static NinePatchCache getInstance() {
        if (instance == null) {
            synchronized (NinePatchCache.class) {
                if (instance == null) {
                    instance = new NinePatchCache();
                }
            }
        }
        return instance;
    }


}
