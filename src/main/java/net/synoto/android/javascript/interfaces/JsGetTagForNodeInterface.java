/*
 * Declares getTagValueForNode, which reads a string by node id and tag name.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetTagForNodeInterface {
    String getTagValueForNode(String nodeId, String tagName);
}
