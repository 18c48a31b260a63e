/*
 * Flattens an XML string into a list of leaf elements using Android's XmlPullParser. Each element
 * that closes with text becomes an XmlElement whose tag joins all open tags with dots. For
 * example, <a><b x="1">v</b></a> yields one entry "a.b" with value "v" and attrs {x=1}. Returns
 * null on a parse error or an unclosed tag.
 */
package com.zenlavik.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    public static ArrayList<XmlElement> parseXml(String xml) {
        ArrayList<XmlElement> list;

        try {
            list = new ArrayList<>();

            // Create a new XmlPullParser to parse input string
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();
            ArrayList<String> tags = new ArrayList<>();
            String value = null;
            HashMap<String, String> attrs = null;
            boolean readValue = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        // Each start tag pushes its name, replaces attrs and clears value, so text
                        // that comes before a child element is dropped.
                        tags.add(parser.getName());
                        attrs = new HashMap<>();
                        for (int i = 0; i < parser.getAttributeCount(); ++i) {
                            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        readValue = true;
                        value = null;
                        break;
                    case XmlPullParser.END_TAG:
                        String tag = parser.getName();
                        // An end tag that does not match the innermost open tag leaves the stack
                        // unchanged.
                        if (tags.size() > 0 && tags.get(tags.size() - 1).equals(tag)) {
                            // Elements with no text, such as <c/> or a parent whose children have
                            // closed, are not emitted. A parent's text after a child is ignored
                            // too, because readValue is off.
                            if (value != null) {
                                String fullTag = "";
                                Iterator<String> iterator = tags.iterator();
                                while (iterator.hasNext()) {
                                    String t = iterator.next();
                                    fullTag += ((fullTag.equals("")) ? "" : ".") + t;
                                }
                                list.add(new XmlElement(fullTag, value, attrs));
                                value = null;
                            }
                            tags.remove(tags.size() - 1);
                        }
                        readValue = false;
                        break;
                    case XmlPullParser.TEXT:
                        if (readValue) {
                            value = parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }

            // Tags still open at the end count as an error, which makes the method return null.
            if (tags.size() != 0)
                throw new XmlPullParserException("Tag count error");
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }
}
