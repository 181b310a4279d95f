/*
 * Declares setTagValueForNode, which writes a tag value by node id and tag name.
 */
package net.synoto.android.javascript.interfaces;

public interface JsSetTagForNodeInterface {
    void setTagValueForNode(String nodeId, String tagName, String tagValue);
}
