/*
 * Wraps a map fragment from the Google Maps library in a layout that marks a single selected
 * point. On creation, the view inflates its layout from the host Activity, zooms to level 16,
 * turns on the my-location layer, and enables long-press selection. Long presses, the first
 * location fix after setAutoMyLocation, and direct calls all go through setSelectMark.
 * setSelectMark keeps exactly one marker and stores its position in selectPoint. Every method uses
 * map, so none can be called in edit mode, where the map is never set up.
 */
package com.quanotra.mitube.components;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quanotra.mitube.R;

public class GMapView extends RelativeLayout {
    
    /**
     * The id of the MapFragment inside the inflated layout, used to look the fragment up.
     */
    final int id = R.id.map;
    
    public LatLng selectPoint = null;
    
    private Context context;
    
    private GoogleMap map = null;
    private Marker selectMarker = null;
    private boolean autoMyLocation = false;
    
    public GMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        autoMyLocation = false;

        // Show this control only on real resource
        if (!this.isInEditMode()){
            
            initLayoutInflater();
        }
    }
    
    private void initLayoutInflater() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        inflater.inflate(R.layout.comm_gmap, this);
        
        // init map
        Activity a = (Activity)context;
        map = ((MapFragment) a.getFragmentManager().findFragmentById(id)).getMap();
        CameraUpdate zoomTo = CameraUpdateFactory.zoomTo(16);
        map.moveCamera(zoomTo);
        map.setMyLocationEnabled(true);
        setMapSelect();
    }
    
    public void setMyLocationEnabled(boolean b) {
        map.setMyLocationEnabled(b);
    }

    public void setAutoMyLocation(final float zoom) {
        
        // The flag makes the listener act once. The first non-null fix clears it, so later
        // location updates leave the camera and marker alone.
        autoMyLocation = true;
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location l) {
                if (autoMyLocation == true && l != null) {
                    
                    autoMyLocation = false;
                    
                    final double latitude = l.getLatitude();
                    final double longitude = l.getLongitude();
        
                    setCamera(latitude, longitude, zoom);
                    setSelectMark(latitude, longitude, "");
                }
            }
        });
    }
    
    public void setCamera(double latitude, double longitude, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }
    
    public void setSelectMark(double latitude, double longitude, String title) {
        
        // Any previous marker is removed before a new one is added, so at most one selection
        // marker is on the map.
        selectPoint = new LatLng(latitude, longitude);
        
        if (selectMarker!=null) {
            selectMarker.remove();
        }
        selectMarker = map.addMarker(new MarkerOptions().position(selectPoint).title(title));
    }
    
    public void setMapSelect() {
        
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                setSelectMark(point.latitude, point.longitude, "");
            }
        });
    }

    public void disableMapSelect() {
        
        // Clearing the listener stops long presses from moving the selection. setMapSelect turns
        // selection back on.
        map.setOnMapLongClickListener(null);
    }
   
}
