package net.synoto.android.model;

import net.synoto.android.node.NodeTag;

import java.io.Serializable;

/**
 * A node tag: first is the node id joined to the key, second the key, third the value.
 */
public class Triple implements NodeTag, Serializable {

    private String first;
    private String second;
    private String third;

    public Triple() {
    }

    public Triple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }

    @Override
    public String getKey() {
        return second;
    }

    @Override
    public String getValue() {
        return third;
    }
}
