package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;

/**
 * Reads the attributes of one view of a theme layout (the view whose id it matches) into plain
 * values for a carrier's auth page builder.
 */
abstract class ValueAttributeParser {

    /**
     * One attribute of the matched view.
     *
     * @param name           The attribute's name without namespace.
     * @param value          Its value as text.
     * @param referenceValue The resource it refers to, or 0.
     */
    abstract void readAttribute(String name, String value, int referenceValue);

    abstract boolean matchesLoadingView(int viewId);

    void parseAttributes(XmlResourceParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            readAttribute(parser.getAttributeName(i), parser.getAttributeValue(i),
                    parser.getAttributeResourceValue(i, 0));
        }
    }

    /**
     * A dimension such as "16dp" or "16.0dip" as its number of dp (px and sp taken as they are).
     */
    static int parseDimension(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        String number = value.replaceAll("[^0-9.\\-]", "");
        try {
            return (int) Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int parseSize(String value, int fallback) {
        return parseDimension(value, fallback);
    }

    /**
     * A colour such as "#ff333333"; a reference or a bad value gives the fallback.
     */
    static int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
