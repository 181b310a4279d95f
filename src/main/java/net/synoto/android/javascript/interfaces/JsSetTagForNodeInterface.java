package net.synoto.android.javascript.interfaces;

public interface JsSetTagForNodeInterface {
    void setTagValueForNode(String tagName, String nodeId, String tagValue);
}
