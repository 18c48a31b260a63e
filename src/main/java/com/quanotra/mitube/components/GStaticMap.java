/*
 * Builds the request URL for a static map image with one labeled marker. StaticMapParams holds the
 * center and marker coordinates as floats and returns them as strings for concatenation.
 * getSingleMarkerLink joins them with fixed zoom, size, type and marker-color parameters and an
 * API key read from a string resource.
 */
package com.quanotra.mitube.components;

import android.content.Context;

import com.quanotra.mitube.R;

public class GStaticMap {
    
    public static class StaticMapParams {
        /**
         * Unset coordinates default to 0, and the label defaults to empty, so an unfilled params
         * object still produces a complete URL.
         */
        public void setCenterLat(float f) {centerLat = f;}
        public String getCenterLat(){ return String.valueOf(centerLat);}
        private float centerLat = 0;
        
        public void setCenterLong(float f) {centerLong = f;}
        public String getCenterLong() {return String.valueOf(centerLong);}
        private float centerLong = 0;
        
        public void setMarkerLabel(String s) {markerLabel = s;}
        public String getMarkerLabel() {return markerLabel;}
        private String markerLabel = "";
        
        public void setMarkerLat(float f) {markerLat = f;}
        public String getMarkerLat() {return String.valueOf(markerLat);}
        private float markerLat = 0;
        
        public void setMarkerLong(float f) {markerLong = f;}
        public String getMarkerLong() {return String.valueOf(markerLong);}
        private float markerLong = 0;
    }
    
    private static final String _MAP_SERVICE_LINK = "http://maps.googleapis.com/maps/api/staticmap";
    
    private static final String _MAP_ZOOM = "zoom=18";
    private static final String _MAP_SIZE = "size=720x480";
    private static final String _MAP_TYPE = "maptype=roadmap";
    private static final String _MAP_MARKER = "markers=color:red";
    private static String _MAP_API_KEY(Context context) {
        return "key=" + context.getResources().getString(R.string.google_static_map_api_key);
    }
    
    public static String getSingleMarkerLink(Context context, StaticMapParams staticMapParams) {
        String key = _MAP_API_KEY(context);
        
        // The parts are joined in order. For example, a center of 1.5 and 2.5 gives
        // "center=1.5,2.5". %7C is the percent-encoded pipe that separates the marker color, the
        // label and the marker position. The label is inserted exactly as given.
        String ret = _MAP_SERVICE_LINK + 
                "?" + "center=" + staticMapParams.getCenterLat() + "," + staticMapParams.getCenterLong() + 
                "&" + _MAP_ZOOM +
                "&" + _MAP_SIZE +
                "&" + _MAP_TYPE +
                "&" + _MAP_MARKER + "%7C" + "label:" + staticMapParams.getMarkerLabel() + "%7C" + staticMapParams.getMarkerLat() + "," + staticMapParams.getMarkerLong() +
                "&" + key;
        
        return ret;
    }
    
}
