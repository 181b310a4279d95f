/*
 * Parcelable bag of public style settings for a node: colours, fonts, text alignment, borders,
 * image sizing, tab and quantity-box styling, and a few flags. Numbers and flags are boxed types
 * sent with writeValue and readValue, which carry a type tag, so null survives the round trip;
 * strings use writeString. The Parcel constructor must read in the same order writeToParcel
 * writes, and that order differs from the declaration order (src comes before bgColour). A new
 * field must therefore be added at the same position in both methods.
 */
package net.synoto.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NodeStyle implements Parcelable {
    public String id;

    public String bgColour;
    public String src;
    public String margin;
    public String padding;
    public String divColour;
    public String titleFontName;
    /**
     * Boxed Integer, so an unset size stays null instead of becoming zero.
     */
    public Integer titleFontSize;
    public String titleFontColour;
    public String titleTextAlign;
    public String subtitleFontName;
    public Integer subtitleFontSize;
    public String subtitleFontColour;
    public String subtitleTextAlign;

    public String borderSides;
    public String borderColour;
    public Integer borderWidth;
    /**
     * Float rather than float, so a missing radius stays null through parceling.
     */
    public Float backgroundBorderRadius;

    public String placeholder;
    public Integer sizeX;
    public Integer sizeY;
    public String imageScaleType;
    public Integer cellWidth;

    public String tabFontName;
    public Integer tabFontSize;
    public String tabFontColour;
    public String tabActiveFontColour;
    public String tabHighlightColour;
    public String minusImgSrc;
    public String plusImgSrc;
    /**
     * Boolean has three states here: true, false, or null when unset.
     */
    public Boolean retainAspectRatio;
    public String pickerContainerRatio;

    public String qtyBoxBorderColour;
    public Integer qtyBoxBorderWidth;

    public Boolean textFormatMarkdown;

    public String pinToLocation;

    public String mediaImageTint;
    public String titleTextStyle;
    public String subTitleTextStyle;
    public Boolean leftIcon;

    /**
     * Leaves every field null; callers fill the public fields directly.
     */
    public NodeStyle() {

    }


    protected NodeStyle(Parcel in) {
        id = in.readString();
        // src is read second, before bgColour, to match writeToParcel rather than the field order.
        src = in.readString();
        bgColour = in.readString();
        divColour = in.readString();
        margin = in.readString();
        padding = in.readString();
        titleFontName = in.readString();
        // readValue returns null when null was written, and casting null to Integer is allowed, so
        // an unset size comes back null.
        titleFontSize = (Integer)in.readValue(Integer.class.getClassLoader());
        titleFontColour = in.readString();
        titleTextAlign = in.readString();
        subtitleFontName = in.readString();
        subtitleFontSize = (Integer)in.readValue(Integer.class.getClassLoader());
        subtitleFontColour = in.readString();
        subtitleTextAlign = in.readString();
        borderSides = in.readString();
        borderColour = in.readString();
        borderWidth = (Integer)in.readValue(Integer.class.getClassLoader());
        backgroundBorderRadius = (Float)in.readValue(Float.class.getClassLoader());
        placeholder =in.readString();
        sizeX = (Integer)in.readValue(Integer.class.getClassLoader());
        sizeY = (Integer)in.readValue(Integer.class.getClassLoader());
        imageScaleType = in.readString();
        cellWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        tabFontName = in.readString();
        tabFontSize = (Integer)in.readValue(Integer.class.getClassLoader());
        tabFontColour = in.readString();
        tabActiveFontColour = in.readString();
        tabHighlightColour = in.readString();

        minusImgSrc = in.readString();
        plusImgSrc = in.readString();

        // As with the sizes, a null flag is read back as null, not false.
        retainAspectRatio = (Boolean)in.readValue(Boolean.class.getClassLoader());
        pickerContainerRatio = in.readString();
        qtyBoxBorderColour =in.readString();
        qtyBoxBorderWidth = (Integer)in.readValue(Integer.class.getClassLoader());
        textFormatMarkdown = (Boolean)in.readValue(Boolean.class.getClassLoader());

        pinToLocation = in.readString();
        mediaImageTint =in.readString();

        titleTextStyle = in.readString();
        subTitleTextStyle = in.readString();
        // Final read; it must stay last so it lines up with the final write in writeToParcel.
        leftIcon =(Boolean)in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<NodeStyle> CREATOR = new Creator<NodeStyle>() {
        @Override
        public NodeStyle createFromParcel(Parcel in) {
            return new NodeStyle(in);
        }

        @Override
        public NodeStyle[] newArray(int size) {
            return new NodeStyle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // This sequence is the wire format: each write is matched by a read at the same position
        // in the Parcel constructor.
        dest.writeString(id);
        dest.writeString(src);
        dest.writeString( bgColour);
        dest.writeString( divColour );
        dest.writeString( margin );
        dest.writeString( padding );
        dest.writeString( titleFontName );
        // writeValue rather than writeInt, because the field may be null; writeInt would fail on
        // unboxing null.
        dest.writeValue(  titleFontSize );
        dest.writeString( titleFontColour );
        dest.writeString( titleTextAlign );
        dest.writeString( subtitleFontName );
        dest.writeValue( subtitleFontSize );
        dest.writeString( subtitleFontColour );
        dest.writeString( subtitleTextAlign );
        dest.writeString( borderSides );
        dest.writeString( borderColour );
        dest.writeValue( borderWidth );
        // The boxed Float goes through writeValue for the same null handling.
        dest.writeValue( backgroundBorderRadius );
        dest.writeString( placeholder );
        dest.writeValue( sizeX );
        dest.writeValue( sizeY );
        dest.writeString( imageScaleType );
        dest.writeValue( cellWidth );

        dest.writeString( tabFontName );
        dest.writeValue(tabFontSize );
        dest.writeString( tabFontColour );
        dest.writeString( tabActiveFontColour );
        dest.writeString( tabHighlightColour );
        dest.writeString( minusImgSrc);
        dest.writeString( plusImgSrc);

        dest.writeValue(retainAspectRatio);
        dest.writeString(pickerContainerRatio);
        dest.writeString(qtyBoxBorderColour);
        dest.writeValue(qtyBoxBorderWidth);
        dest.writeValue(textFormatMarkdown);

        dest.writeString(pinToLocation);
        dest.writeString(mediaImageTint);

        dest.writeString( titleTextStyle);
        dest.writeString( subTitleTextStyle);
        // leftIcon is written last, matching the last read.
        dest.writeValue(leftIcon);
    }
}
