/*
 * Walks an XML resource tag by tag. Each start tag whose id attribute is a resource reference goes
 * to every parser whose matchesLoadingView accepts that id. Parse and I/O errors are printed
 * rather than thrown, so a bad resource only ends the walk early.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Description: xml view parser.
 */
public class XmlViewParser {
    /**
     * Returns the resource value of the first attribute named exactly "id". It returns 0 when
     * there is no such attribute or its value is not a reference, and the caller skips tags with
     * 0.
     */
    static int readIdAttribute(XmlResourceParser parser) {
        final int count = parser.getAttributeCount();
        for (int index = 0; index < count; ++index) {
            if (parser.getAttributeName(index).equals("id")) {
                return parser.getAttributeResourceValue(index, 0);
            }
        }
        return 0;
    }

    private void parseXml(int resId, ValueAttributeParser... parsers) throws XmlPullParserException,
            IOException {
        XmlResourceParser parser = ResourceHelper.getResources().getXml(resId);
        try {
        // The current event is checked before advancing, and the finally block closes the parser
        // even when next throws.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                int id = readIdAttribute(parser);
                if (id != 0) {
                    // One tag can feed several parsers when more than one of them matches the id.
                    for (ValueAttributeParser parse : parsers) {
                        if (parse.matchesLoadingView(id)) {
                            parse.parseAttributes(parser);
                        }
                    }
                }
            }
            parser.next();
        }
        } finally {
            parser.close();
        }
    }

    /**
     * Parse xml file by rule.
     *
     * @param resId   The xml file to parse.
     * @param parsers The parse rules: What to do on each start tag.
     */
    public void parse(int resId, ValueAttributeParser... parsers) {
        try {
            parseXml(resId, parsers);

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
