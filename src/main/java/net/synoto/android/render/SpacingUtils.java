/*
 * Reads cell layout tags from Triple lists, where the second element is the tag name and the third
 * its value. Two checks look for pin flags set to "1", and the other helpers turn a margin or
 * padding value into four integers.
 */
package net.synoto.android.render;

import java.util.List;

import net.synoto.android.model.Triple;

public class SpacingUtils {

    static boolean hasPinToBottom(List<Triple> objects) {
        // An empty list, like a list with no matching tag, gives false.
        if (!objects.isEmpty()) {
            for (Triple object : objects) {
                if (object.getSecond().equalsIgnoreCase("Style.Cell.PinToBottom") && object.getThird().equalsIgnoreCase("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits on single spaces and clamps negatives to 0: "8" gives {8,8,8,8}, "8 16" gives
     * {8,16,8,16} and "4 -2 6" gives {4,0,6,0}. A non-numeric or empty token, such as one left by
     * a double space, throws NumberFormatException, and more than four values overflow the array.
     */
    public static int[] parseSpacing(String value) {
        int[] spacing = new int[]{0, 0, 0, 0};

        String[] splits = value.split(" ");

        if (splits.length == 1) {
            spacing[0] = spacing[1] = spacing[2] = spacing[3] = Integer.valueOf(splits[0]) > 0 ? Integer.valueOf(splits[0]) : 0;
        } else if (splits.length == 2) {
            spacing[0] = spacing[2] = Integer.valueOf(splits[0]) > 0 ? Integer.valueOf(splits[0]) : 0;
            spacing[1] = spacing[3] = Integer.valueOf(splits[1]) > 0 ? Integer.valueOf(splits[1]) : 0;
        } else {
            int index = 0;
            for (String split : splits) {
                spacing[index++] = Integer.valueOf(split) > 0 ? Integer.valueOf(split) : 0;
            }
        }

        return spacing;
    }

    public static int[] getMargin(Triple object) {
        int[] margin = new int[]{0, 0, 0, 0};

        // Any other tag name yields four zeros rather than null.
        if (object.getSecond().equalsIgnoreCase("Style.Cell.Margin")) {
            margin = parseSpacing(object.getThird());
        }

        return margin;
    }

    static boolean hasPinToTop(List<Triple> objects) {
        if (!objects.isEmpty()) {
            for (Triple object : objects) {
                if (object.getSecond().equalsIgnoreCase("Style.Cell.PinToTop") && object.getThird().equalsIgnoreCase("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int[] getPadding(Triple object) {
        int[] padding = new int[]{0, 0, 0, 0};

        if (object.getSecond().equalsIgnoreCase("Style.Cell.Padding")) {
            padding = parseSpacing(object.getThird());
        }

        return padding;
    }

}
