/*
 * A Realm-persisted record holding three strings, key, value and label, each exposed through a
 * plain getter and setter.
 */
package net.synoto.android.model;

import io.realm.RealmObject;

@SuppressWarnings("unused")
public class KeyValueEntry extends RealmObject {

    private String key;
    private String value;
    private String label;


    /**
     * Realm needs a public no-argument constructor to instantiate managed objects, so keep this
     * one even if other constructors are added.
     */
    public KeyValueEntry() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String data) {
        key = data;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String data) {
        label = data;
    }

    public void setValue(String data) {
        value = data;

    }

    public String getValue() {
        return value;
    }
}
