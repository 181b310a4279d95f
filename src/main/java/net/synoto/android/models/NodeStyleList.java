/*
 * Parcelable app-wide theme: brand name, version, app and header colours, header font, wallpaper
 * and header image URIs, plus a list of NodeStyle entries. Fields are public and are set directly
 * after the no-arg constructor. writeToParcel and the Parcel constructor share a single order,
 * with version second and styleList last, so the two must change together.
 */
package net.synoto.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NodeStyleList implements Parcelable {
    public ArrayList<NodeStyle> styleList;
    public String brandName;
    public String appBackgroundColour;
    public String appForegroundColour;
    public String appHeaderBackgroundColour;
    public String appHeaderForegroundColour;
    public String appHeaderFontName;
    public Integer appHeaderFontSize;
    public String appWallpaperUri;
    public String appHomeHeaderImageUri;
    public String appTicketVoucherBackgroundColour;
    /**
     * Boxed, so a missing version is parcelled as null rather than zero.
     */
    public Integer version;


    public NodeStyleList() {

    }

    protected NodeStyleList(Parcel in) {
        brandName = in.readString();
        // Read second, matching the writeValue call that follows brandName in writeToParcel.
        version = (Integer)in.readValue(Integer.class.getClassLoader());
        appBackgroundColour = in.readString();
        appForegroundColour = in.readString();
        appHeaderBackgroundColour = in.readString();
        appHeaderForegroundColour = in.readString();
        appHeaderFontName = in.readString();
        appHeaderFontSize = (Integer)in.readValue(Integer.class.getClassLoader());
        appWallpaperUri = in.readString();
        appHomeHeaderImageUri =in.readString();
        appTicketVoucherBackgroundColour = in.readString();
        // createTypedArrayList rebuilds each element through NodeStyle.CREATOR; a list written as
        // null comes back as null, not as an empty list.
        styleList = in.createTypedArrayList(NodeStyle.CREATOR);
    }

    public static final Creator<NodeStyleList> CREATOR = new Creator<NodeStyleList>() {
        @Override
        public NodeStyleList createFromParcel(Parcel in) {
            return new NodeStyleList(in);
        }

        @Override
        public NodeStyleList[] newArray(int size) {
            return new NodeStyleList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
          dest.writeString(brandName);
        dest.writeValue(version);
        dest.writeString(appBackgroundColour);
        dest.writeString(appForegroundColour);
        dest.writeString(appHeaderBackgroundColour);
        dest.writeString( appHeaderForegroundColour );
        dest.writeString( appHeaderFontName );
        dest.writeValue(appHeaderFontSize );
        dest.writeString(appWallpaperUri );
        dest.writeString( appHomeHeaderImageUri);
        dest.writeString(appTicketVoucherBackgroundColour);
        // Written last to line up with the final createTypedArrayList read; each element goes
        // through NodeStyle.writeToParcel.
        dest.writeTypedList(styleList);

    }
}
