package com.zenlavik.util;

import java.util.HashMap;

/**
 * A tag and value with optional attributes; toString lists attrs only when the map is non-empty.
 */
public class CgiParam {

	public CgiParam(String tag, String value) {
        this.tag = tag;
        this.value = value;
        this.attrs = new HashMap<String, String>();
    }

    public CgiParam(String tag, String value, HashMap<String, String> attrs) {
        this.tag = tag;
        this.value = value;
        // The map is stored as given, not copied, and a null map makes toString throw.
        this.attrs = attrs;
    }

    @Override
    public String toString() {
    	return (attrs.size() > 0) ?
    			"tag: " + this.tag + ", value: " + this.value + ", attrs: " + attrs.toString() :
                "tag: " + this.tag + ", value: " + this.value;
    }

    public String tag;
    public String value;
    public HashMap<String, String> attrs;
}
