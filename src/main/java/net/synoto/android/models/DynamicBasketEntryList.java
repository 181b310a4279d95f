/*
 * Mutable, parcelable list of DynamicBasketEntry items. Parceling works through typed lists, so
 * each element is written and rebuilt by DynamicBasketEntry's own writeToParcel and CREATOR.
 * getAll returns the live backing list, so changes a caller makes to it alter this object
 * directly.
 */
package net.synoto.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 *  This class to hold a set of items for a dynamically created basket
 */
public class DynamicBasketEntryList implements Parcelable {

    protected DynamicBasketEntryList(Parcel in) {
        basketItems = in.createTypedArrayList(DynamicBasketEntry.CREATOR);
    }

    public void clear(){
        basketItems.clear();
    }

    public static final Creator<DynamicBasketEntryList> CREATOR = new Creator<DynamicBasketEntryList>() {
        @Override
        public DynamicBasketEntryList createFromParcel(Parcel in) {
            return new DynamicBasketEntryList(in);
        }

        @Override
        public DynamicBasketEntryList[] newArray(int size) {
            return new DynamicBasketEntryList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(basketItems);
    }

    private ArrayList<DynamicBasketEntry> basketItems = new ArrayList<DynamicBasketEntry>();

    public DynamicBasketEntryList(ArrayList<DynamicBasketEntry> items){
       // A null argument keeps the empty list from the field initializer. Otherwise a shallow
       // clone is taken: later changes to the caller's list do not reach this one, but the entries
       // themselves are shared.
       if (items !=null ) basketItems = (ArrayList<DynamicBasketEntry>)items.clone();
    }

    public ArrayList<DynamicBasketEntry> getAll(){
        return basketItems;
    }

    public void add(DynamicBasketEntry newEntry){
        basketItems.add(newEntry);
    }

    public void remove(DynamicBasketEntry newEntry){
        // Removes only the first element equal to the argument; if none is found, the list is
        // unchanged.
        basketItems.remove(newEntry);
    }

}
