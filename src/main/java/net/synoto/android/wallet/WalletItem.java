/*
 * Plain holder for a wallet item's name and JSON text, each with a getter and setter.
 */
package net.synoto.android.wallet;

public class WalletItem {


    private String name;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    private String json;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // The type is not kept on the item.
    public void setType(String type) {

    }
}
