/*
 * A JSONArray whose getJSONObject hands back each element as an MTJsonObject, so callers get that
 * class's null-returning and default-valued getters; it is either empty or parsed from JSON text.
 */
package com.quanotra.mitube.interfaces.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTJsonArray extends JSONArray {

    public MTJsonArray() {
    }

    public MTJsonArray(String s) throws JSONException {
        super(s);
    }

    /**
     * Copies each top-level key into a new MTJsonObject and returns null for null input; nested
     * values are put as get returns them, without conversion.
     */
    private MTJsonObject castJsonObject(JSONObject _object) throws JSONException {
        MTJsonObject mJsonObject = null;
        if (_object != null && _object.keys() != null) {
            mJsonObject = new MTJsonObject();
            Iterator<String> iterator = _object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object jObject = _object.get(key);
                mJsonObject.put(key, jObject);
            }
        }
        return mJsonObject;
    }

    @Override
    public MTJsonObject getJSONObject(int index) throws JSONException {
        MTJsonObject mtJsonObject = castJsonObject(super.getJSONObject(index));
        return mtJsonObject;
    }
}
