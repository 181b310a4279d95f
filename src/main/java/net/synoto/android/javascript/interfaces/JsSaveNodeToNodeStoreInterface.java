/*
 * Declares saveNodeToNodeStore, which accepts a node as JSON and returns a boolean.
 */
package net.synoto.android.javascript.interfaces;

public interface JsSaveNodeToNodeStoreInterface {
    @SuppressWarnings("unused")
    boolean saveNodeToNodeStore(String nodeJson);
}
