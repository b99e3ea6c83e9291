/*
 * Walks a selector XML resource and, for each item element with a drawable reference, records that
 * drawable's entry name as the checked or unchecked image. The defaults are set before parsing, so
 * id 0, a failure or a selector without such items keeps them.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the checked and unchecked images (drawable names) of a check box's button selector.
 */
class PrivacyCheckBoxParser {
    String uncheckedImg;
    String checkedImg;

    /**
     * @param id            The selector drawable, or 0 for the defaults.
     * @param uncheckedName The default unchecked image.
     * @param checkedName   The default checked image.
     */
    void parse(int id, String uncheckedName, String checkedName) {
        uncheckedImg = uncheckedName;
        checkedImg = checkedName;
        if (id == 0) {
            return;
        }
        XmlResourceParser parser = null;
        try {
            parser = ResourceHelper.getResources().getXml(id);
            // Every item is read, so when several have the same state the last one wins.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    boolean checked = false;
                    int drawable = 0;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        // Attribute names are compared without their namespace prefix, and an item
                        // lacking state_checked counts as unchecked.
                        if ("state_checked".equals(name)) {
                            checked = parser.getAttributeBooleanValue(i, false);
                        } else if ("drawable".equals(name)) {
                            // A drawable value that isn't a resource reference gives 0, and the
                            // item is then ignored.
                            drawable = parser.getAttributeResourceValue(i, 0);
                        }
                    }
                    if (drawable != 0) {
                        String entry = ResourceHelper.getResources().getResourceEntryName(drawable);
                        if (checked) {
                            checkedImg = entry;
                        } else {
                            uncheckedImg = entry;
                        }
                    }
                }
                parser.next();
            }
        } catch (Exception e) {
            // Names found before the failure stay, so the result can mix parsed and default
            // images.
            Logger.error(e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }
}
