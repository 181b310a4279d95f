/*
 * Lazily creates a shared NodeCache on first access, rechecking the field inside a lock on the
 * NodeCache class.
 */
package net.synoto.android.singletons;

import net.synoto.android.model.NodeCache;

public class NodeStoreHolder {

    private static NodeCache instance = null;


    public static NodeCache getInstance() {
        if (instance == null) {
            synchronized (NodeCache.class) {
                if (instance == null) {
                    instance = new NodeCache();
                }
            }
        }
        return instance;
    }


}
