/*
 * A JSONObject whose lookups treat a missing key and a JSON null alike: get, getString,
 * getJSONObject and getJSONArray return null, and the Default getters return a fallback instead of
 * throwing. getJSONObject and getJSONArray turn nested objects into MTJsonObject copies through
 * castJsonObject, so chained lookups keep this behaviour. getBoolean and getInt pass straight to
 * the library and still throw for absent or null keys.
 */
package com.quanotra.mitube.interfaces.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTJsonObject extends JSONObject {
    public MTJsonObject() {
    }

    public MTJsonObject(String s) throws JSONException {
        super(s);
    }

    /**
     * Builds an MTJsonObject holding the same top-level keys and values, or returns null for null
     * input.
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
    public Object get(String name) throws JSONException {
        // isNull is true both for an absent key and for JSON null, so on {"a":null} both get("a")
        // and get("b") return null.
        if (has(name) && (!isNull(name))) {
            return super.get(name);
        } else {
            return null;
        }
    }

    @Override
    public MTJsonArray getJSONArray(String name) throws JSONException {

        MTJsonArray mjArray = null;
        if (has(name) && (!isNull(name))) {
            mjArray = new MTJsonArray();
            // This calls the overridden get, which the guard above keeps non-null; a value that is
            // not an array fails this cast.
            JSONArray array = (JSONArray) get(name);

            // Only object elements are kept, so [1,{"x":2},"s"] yields a one-element array and
            // indices can differ from the source.
            for (int i = 0; i < array.length(); i++) {
                Object object = array.get(i);
                if (object instanceof JSONObject) {
                    MTJsonObject mtJsonObject = castJsonObject((JSONObject) object);
                    mjArray.put(mtJsonObject);
                }
            }
        }
        return mjArray;
    }

    @Override
    public MTJsonObject getJSONObject(String name) throws JSONException {
        if (has(name) && (!isNull(name))) {
            MTJsonObject mtJsonObject = castJsonObject(super.getJSONObject(name));
            return mtJsonObject;
        } else return null;
    }

    @Override
    public String getString(String name) throws JSONException {
        if (has(name) && (!isNull(name))) {
            return super.getString(name);
        } else {
            return null;
        }
    }

    public  String getStringDefault(String name) throws JSONException {
        return getStringDefault(name, "");
    }

    public  String getStringDefault(String name, String defaultValue) throws JSONException{
        if (has(name) && (!isNull(name))) {
            return getString(name);
        } else {
            return defaultValue;
        }
    }

    /**
     * Unlike get and getString, this keeps the library behaviour and throws for a missing or null
     * key; getBooleanDefault is the guarded form.
     */
    @Override
    public boolean getBoolean(String name) throws JSONException {
        return super.getBoolean(name);
    }

    public boolean getBooleanDefault(String name, boolean defaultValue) throws JSONException {
        if (has(name) && (!isNull(name))) {
            return getBoolean(name);
        } else {
            return defaultValue;
        }
    }

    public boolean getBooleanDefault(String name) throws JSONException {
        return getBooleanDefault(name, false);
    }

    @Override
    public int getInt(String name) throws JSONException {
        return super.getInt(name);
    }

    /**
     * For {} this gives defaultValue and for {"n":5} it gives 5; a present value that is not
     * numeric still reaches getInt.
     */
    public int getIntDefault(String name, int defaultValue) throws JSONException {
        if (has(name) && !isNull(name)) {
            return getInt(name);
        } else {
            return defaultValue;
        }
    }

    public int getIntDefault(String name) throws JSONException {
        return getIntDefault(name, 0);
    }
}
