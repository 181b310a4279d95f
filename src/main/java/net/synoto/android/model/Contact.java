package net.synoto.android.model;

// The stored form of a node's tag, a Triple (first, second, third), on a KeyValueEntry (label, key, value).
public class Contact extends KeyValueEntry {
    public String readFirstName() { return getLabel(); }
    public void writeFirstName(String firstName) { setLabel(firstName); }
    public String readLastName() { return getKey(); }
    public void writeLastName(String lastName) { setKey(lastName); }
    public String readEmail() { return getValue(); }
    public void writeEmail(String email) { setValue(email); }
}
