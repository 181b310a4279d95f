/*
 * Parcelable result of a web payment: numeric id, message, success flag, integer barcode and
 * payment reference. Values are set only by the two constructors, and the Parcel constructor reads
 * in writeToParcel's order.
 */
package net.synoto.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class to hold the result of a web payment
 */
public class WebPaymentResult implements Parcelable {

    protected WebPaymentResult(Parcel in) {
        id = in.readInt();
        msg = in.readString();
        // success travels as a single byte: writeToParcel sends 1 for true and 0 for false, and
        // any non-zero byte reads back as true.
        success = in.readByte() != 0;
        barcode = in.readInt();
        paymentRef = in.readString();
    }

    public static final Creator<WebPaymentResult> CREATOR = new Creator<WebPaymentResult>() {
        @Override
        public WebPaymentResult createFromParcel(Parcel in) {
            return new WebPaymentResult(in);
        }

        @Override
        public WebPaymentResult[] newArray(int size) {
            return new WebPaymentResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, msg, success byte, barcode, paymentRef.
        dest.writeInt(id);
        dest.writeString(msg);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(barcode);
        dest.writeString(paymentRef);
    }

    private boolean success;
    private int id;
    private String msg;
    private int barcode;
    private String paymentRef;

    public WebPaymentResult(int id, String msg, boolean success, int barcode, String paymentRef) {
        this.id = id;
        this.msg = msg;
        this.success = success;
        this.barcode = barcode;
        this.paymentRef = paymentRef;
    }


}
