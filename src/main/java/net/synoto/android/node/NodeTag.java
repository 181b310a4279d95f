package net.synoto.android.node;

/**
 * A key/value tag of a content node.
 */
public interface NodeTag {

    String getKey();

    String getValue();
}
