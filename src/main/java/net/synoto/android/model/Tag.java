package net.synoto.android.model;

// The stored form of one of a node's labels.
public class Tag extends StringRecord {
    public String readValue() { return getValue(); }
    public void writeValue(String value) { setValue(value); }
}
