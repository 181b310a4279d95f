/*
 * Holds a single string value. The three-argument constructor passes value, prefix and suffix
 * through their setters, and getValue returns the value last set.
 */
package net.synoto.android.render;

public class TextValue {

    private String value;

    public TextValue() { }

    public TextValue(String value, String prefix, String suffix) {
        this.setValue(value);
        this.setPrefix(prefix);
        this.setSuffix(suffix);
    }

    public String getValue() {
        return value;
    }

    public void setPrefix(String prefix) {
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSuffix(String suffix) {
    }
}
