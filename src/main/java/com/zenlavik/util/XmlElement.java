/*
 * Holds one leaf element from XmlParser: its dot-joined tag path, text value and attributes.
 * toString shows the attributes only when the map is non-empty, and it needs attrs to be non-null.
 */
package com.zenlavik.util;

import java.util.HashMap;

public class XmlElement {
    public String tag;
    public String value;
    public HashMap<String, String> attrs;

    public XmlElement(String tag, String value, HashMap<String, String> attrs) {
        this.tag = tag;
        this.value = value;
        this.attrs = attrs;
    }

    @Override
    public String toString() {
        if (attrs.size() > 0)
            return "tag: " + tag + ", value: " + value + ", attrs: " + attrs.toString();
        else
            return "tag: " + tag + ", value: " + value;
    }
}
