/*
 * Parcelable basket line item holding an id, name, price, quantity and a string map of extra
 * server data. The Parcel constructor reads values in exactly the order writeToParcel writes them,
 * so both must change together. Quantity is the only field with a setter.
 */
package net.synoto.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 *  A single parcelable entry of a dynamically created basket.
 */
public class DynamicBasketEntry implements Parcelable {

    protected DynamicBasketEntry(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = in.readFloat();
        quantity = in.readInt();
        // Pairs with writeMap in writeToParcel; the map always comes back as a HashMap, whatever
        // Map type was written.
        extraServerData = in.readHashMap(ClassLoader.getSystemClassLoader());
    }

    public static final Creator<DynamicBasketEntry> CREATOR = new Creator<DynamicBasketEntry>() {
        @Override
        public DynamicBasketEntry createFromParcel(Parcel in) {
            return new DynamicBasketEntry(in);
        }

        @Override
        public DynamicBasketEntry[] newArray(int size) {
            return new DynamicBasketEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeFloat(price);
        dest.writeInt(quantity);
        dest.writeMap(extraServerData);
    }

    private String id;
    private String name;
    private float price;
    private Map<String, String> extraServerData;
    /**
     * Entries built by the public constructor start at zero because it takes no quantity; the
     * Parcel constructor overwrites this after the initializer runs.
     */
    private int quantity=0;

    /**
     * The map is stored by reference, so later changes the caller makes to it show through in this
     * entry.
     */
    public DynamicBasketEntry(String id, String name, float price, Map<String, String> extraServerData) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.extraServerData =extraServerData;

    }


    public float getPrice() {
        return price;
    }

    public String getId() {
        return id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

}
