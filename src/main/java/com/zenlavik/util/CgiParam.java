/*
 * Holds one named parameter with a value and an attribute map, and renders them as text.
 */
package com.zenlavik.util;

import java.util.HashMap;

public class CgiParam {

	public CgiParam(String tag, String value) {
        this.name = tag;
        this.value = value;
        this.attributes = new HashMap<String, String>();
    }

    public CgiParam(String tag, String value, HashMap<String, String> attrs) {
        this.name = tag;
        this.value = value;
        this.attributes = attrs;
    }

    @Override
    public String toString() {
    	// Attributes are printed only when the map is non-empty; name id, value 7 and no
    	// attributes give "tag: id, value: 7".
    	return (attributes.size() > 0) ?
    			"tag: " + this.name + ", value: " + this.value + ", attrs: " + attributes.toString() :
                "tag: " + this.name + ", value: " + this.value;
    }

    public String name;
    public String value;
    public HashMap<String, String> attributes;
}
