/*
 * Declares getNodeFromNodeStore, which returns a string for the given id argument.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetNodeFromNodeStoreInterface {
    @SuppressWarnings("unused")
    String getNodeFromNodeStore(String id);
}
