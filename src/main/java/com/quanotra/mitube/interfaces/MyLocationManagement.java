/*
 * Tracks the device location through a LocationManager listener, keeping it registered on
 * whichever provider getBestProvider picks, storing each fix's latitude and longitude through the
 * data manager, and buffering fixes in an inner cache that is appended to a per-account file and
 * uploaded. The constructor loads the help-when setting, registers a battery receiver when that
 * setting equals the second entry of help_when_arrays, and starts location updates only if the
 * stored GPS setting is 1. Each onLocationChanged saves the last location, adds a record to the
 * cache, then checks the provider again. Whether an upload is posted depends on
 * shouldUploadLocation, which combines the setting, the battery percent and the foreground flag.
 */
package com.quanotra.mitube.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.quanotra.mitube.R;
import com.quanotra.mitube.data.SettingsUtil;
import com.quanotra.mitube.interfaces.http.PostData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class MyLocationManagement {
	private Context context;
	
	/**
	 * Minimum time in milliseconds between updates passed to requestLocationUpdates; a distance of
	 * 0 means updates are not held back by distance moved.
	 */
	private static final int LOC_LISTENER_MIN_TIME = 5000;
	private static final int LOC_LISTENER_DISTANCE = 0;
	/**
	 * Minutes that must pass since the last posted upload before MyLocationCache.put writes the
	 * buffered records to the file and tries an upload.
	 */
	private static final int UPLOAD_LOC_AFTER_MINUTES = 5;
	/**
	 * Used when getBestProvider finds no matching enabled provider.
	 */
	private static final String DEFAULT_PROVIDER = LocationManager.NETWORK_PROVIDER;
	/**
	 * In battery mode, uploads need a percent strictly above 30.
	 */
	private static final int BATTERY_PERCENT_LIMIT = 30;
	
	private LocationManager _locManager = null;
	private boolean _serviceEnabled = false;
	private Location _lastLocation = null;
	private MyLocationCache _myLocationCache = null;
	/**
	 * Empty while no listener is registered; updateMyLocListener compares it with the best
	 * provider to decide whether to register again.
	 */
	private String _currentProvider = "";
	
	private String[] _helpWhenArray;
	private String _helpWhenSetting = null;
	/**
	 * Stays -1 until the first battery broadcast arrives, and -1 never passes the limit check in
	 * shouldUploadLocation, so battery mode uploads nothing before then.
	 */
	private int _batteryPercent = -1;
	private boolean _isOnForeground = true;
	
	private LocationListener _locationListener = null;
	
	
	public MyLocationManagement(Context context)
	{
		this.context = context;
		
		_serviceEnabled = false;
		_myLocationCache = new MyLocationCache();
		_currentProvider = "";
		_helpWhenArray = context.getResources().getStringArray(R.array.help_when_arrays);
		
		_locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		_locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				Public.LogI("onProviderEnabled: " + provider);
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				Public.LogI("onProviderDisabled: " + provider);
				// A disabled provider makes getBestProvider, which only returns enabled providers,
				// likely to pick a different one, so the listener is moved.
				updateMyLocListener();
			}
			
			@Override
			public void onLocationChanged(Location location) {
				Public.LogI("onLocationChanged");
				Log.i("onLocationChanged", location.toString());
				
				// Order matters: the fix is saved as the last location before it is cached, and
				// the provider is rechecked last.
				fOptLastLocation(location, true);
				_myLocationCache.put(location);
				updateMyLocListener();
			}
		};
		
		// The setting must be loaded before checkIfNeedRegisterBatteryChanged, which calls equals
		// on it.
		_helpWhenSetting = SettingsUtil.getHelpWhen(context);
		checkIfNeedRegisterBatteryChanged();
		initGpsService();
	}
	
	public void setHelpWhenSetting(String value) {
		_helpWhenSetting = value;
		
		checkIfNeedRegisterBatteryChanged();
	}
	
	private void checkIfNeedRegisterBatteryChanged() {
		// Registers only when no receiver exists, and unregisters and nulls it when leaving
		// battery mode, so repeated calls never register twice and switching back registers again.
		if (_helpWhenSetting.equals(_helpWhenArray[1])) {
			if (receiver == null) {
				receiver = getReceiver();
				context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
		} else {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		}
	}
	
	private BroadcastReceiver receiver;
	private BroadcastReceiver getReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				if (level >= 0 && scale >= 0) {
					// Integer division, e.g. level 45 with scale 100 gives 45, and level 1 with
					// scale 3 gives 33.
					_batteryPercent = (100 * level) / scale;
				}
			}
		};
	}
	
	/**
	 * With setValue false this only reports _serviceEnabled. With setValue true it removes updates
	 * when turning off, or requests updates on the given provider (or the best one when empty)
	 * when turning on; asking for the state it already has changes nothing. Any exception returns
	 * false.
	 */
	private synchronized boolean fOptServiceEnable(boolean enable, boolean setValue, String provider){
		
		boolean isSuccess = true;
	    try{
	    	if(!setValue){
	    		isSuccess = _serviceEnabled;
	    	}else{
	
		        if(!enable && _serviceEnabled){
		        	if(_locManager != null) {
		        		_locManager.removeUpdates(_locationListener);
		        	}
		        	
		        	_currentProvider = "";
		        }else if(enable && !_serviceEnabled){
		        	if(_locManager == null) {
		        		_locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		        	}
		        	if(_locManager == null) {
		        		// Returning here leaves _serviceEnabled false, so a later enable tries
		        		// again.
		        		return false;
		        	}
		        	
		        	String newProvider = provider;
		        	if(newProvider == null || newProvider.isEmpty()) {
		        		//if no provider passed, try the best one
		        		newProvider = getBestProvider();
		        	}
		        	
		        	try {
		        		// Removes any earlier registration first so the listener is never
		        		// registered twice.
		        		_locManager.removeUpdates(_locationListener);
		        	} catch(Exception e) {
		        	}
		        	
		        	_locManager.requestLocationUpdates(
		        			newProvider, LOC_LISTENER_MIN_TIME, LOC_LISTENER_DISTANCE,
		        			_locationListener);
		        	
		        	_currentProvider = newProvider;
		        }
		        // Reached only after requestLocationUpdates returns, so a throwing request leaves
		        // the flag false.
		        _serviceEnabled = enable;
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    	Log.e("fOptServiceEnable", "Failed to handle location service");
	    	isSuccess = false;
	    }
	    
		return isSuccess;
	}
	
	public void disableLocationService() {
		fOptServiceEnable(false, true, "");
	}
	
	public void enableLocationService() {
		fOptServiceEnable(true, true, "");
	}
	
	public void deleteCacheFile() {
		if(_myLocationCache != null) {
			_myLocationCache.optCacheFile(true);
		}
	}
	
	private synchronized Location fOptLastLocation(Location _value, boolean setValue){
		if(setValue){
			_lastLocation = _value;
			
			if (_lastLocation != null) {
				double[] latLong = new double[2];
				
				latLong[0] = _lastLocation.getLatitude();
				latLong[1] = _lastLocation.getLongitude();
				
				// The coordinates are stored as strings through getSetLastSaveLatLong.
				getSetLastSaveLatLong(latLong, true);
			}
		}
		
		return _lastLocation;
	}
	
	public synchronized Location optLastLocation(Location _value, boolean setValue){
		return fOptLastLocation(_value, setValue);
	}
	
	/**
	 * The array must hold exactly two values, latitude then longitude. Setting saves each as
	 * Double.toString text; if saving the latitude fails, the longitude is not saved because of
	 * short-circuit evaluation. Getting fills the array from storage, with "0.0" for any missing
	 * value; text that does not parse returns false.
	 */
	public synchronized boolean getSetLastSaveLatLong(double[] _value, boolean setValue){
		boolean isSuccess = true;
		
		try
		{
			if(_value == null || _value.length != 2)
			{
				isSuccess = false;
			}
			else
			{		
				if(setValue)
				{
					Double dLatitude = new Double(_value[0]);	
					String strLatitude = dLatitude.toString();
					Double dLongitude = new Double(_value[1]);
					String strLongitude = dLongitude.toString();
					
					if(!Public.getDataMgr(context).saveLastKnownLat(strLatitude) || 
							!Public.getDataMgr(context).saveLastKnownLong(strLongitude))
					{
						isSuccess = false;
					}
				}
				else //get
				{
					String strLatitude = Public.getDataMgr(context).loadLastKnownLat("0.0");
					String strLongitude = Public.getDataMgr(context).loadLastKnownLong("0.0");
					
					Double dLatitude = new Double(strLatitude);
					Double dLongitude = new Double(strLongitude);
					
					_value[0] = dLatitude;
					_value[1] = dLongitude;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isSuccess = false;
		}
		
		return isSuccess;
	}
		
	private boolean initGpsService()
	{
		boolean isSuccess = true;
		
		// Reads with a default of 0, so updates start only when the stored value is exactly 1.
		boolean provEnabled = Public.getDataMgr(context).loadGPSServiceSetting(0) == 1;
	    
	    if(!provEnabled)
	    {
	    	isSuccess = false;
	    }
	    else
	    {	   
	    	_locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    	
	    	isSuccess = (_locManager != null);
	    	if(isSuccess) {
	    		updateMyLocListener();
	    	}
	    }
		
		return isSuccess;
	}
	
	private synchronized String getBestProvider() {
		Criteria Kriteria = new Criteria();
		// Asks for a fine-accuracy provider that costs nothing; the true argument limits the
		// choice to enabled providers.
		Kriteria.setCostAllowed(false);
		Kriteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = _locManager.getBestProvider(Kriteria, true);
		
		if(provider == null || provider.equals("")) {
			provider = DEFAULT_PROVIDER;
		}
		
		return provider;
	}
	
	public synchronized void updateMyLocListener() {
		String newProvider = getBestProvider();
		
		// Disabling first is required because the enable branch of fOptServiceEnable runs only
		// while the service is off.
		if(!newProvider.equals(_currentProvider)) {
			fOptServiceEnable(false, true, "");
	    	fOptServiceEnable(true, true, newProvider);
		}
	}
	
	public synchronized void uploadNMEAFile(String filePath, String shareId) {
		_myLocationCache.uploadNMEAFile(filePath, shareId);
	}
	
	private boolean shouldUploadLocation() {
		// The first setting entry always uploads, the second only above the battery limit, the
		// third only while the activity is in the foreground; any other value never uploads.
		return (_helpWhenSetting.equals(_helpWhenArray[0])) ||
				(_helpWhenSetting.equals(_helpWhenArray[1]) && _batteryPercent > BATTERY_PERCENT_LIMIT) ||
				(_helpWhenSetting.equals(_helpWhenArray[2]) && _isOnForeground);
	}
	
	public void setActivityOnForeground(boolean isActivityOnForeground) {
		_isOnForeground = isActivityOnForeground;
	}
	
	/**
	 * Keeps pending records keyed 0 to n-1 in insertion order, which optCacheFile relies on when
	 * it reads them back by index.
	 */
	private class MyLocationCache {
		private HashMap<Integer, String> cache;
		private final String CACHE_NAME = "loc_";
		private Date _lastUploadDate;
		
		public MyLocationCache() {
			cache = new HashMap<Integer, String>();
			// Counting starts at construction, so the first flush happens at least five minutes
			// later.
			_lastUploadDate = new Date();
			
			initCache();
		}
		
		private void initCache() {
			cache.clear();
		}
		
		private boolean isMoreThanMinutes(int minutes) {
			boolean result = false;
			
			if(_lastUploadDate == null) {
				_lastUploadDate = new Date();
			}
			
			Date now = new Date();
			long diff = now.getTime() - _lastUploadDate.getTime();
			
			// Milliseconds to whole minutes, e.g. 299999 ms gives 4 (no flush yet) and 300000 ms
			// gives 5.
			long betweenTime = ((diff / 60L) / 1000L);
			
			if(betweenTime >= minutes) {
				result = true;
			}
			
			return result;
		}
		
		public synchronized void put(Location _loc) {
			if(_loc != null) {
				if(Public.getAccount(context).isLogin()) {
					//If more than 5 mins
					boolean betweenLastUploadTime = isMoreThanMinutes(UPLOAD_LOC_AFTER_MINUTES);
					
					// The flush runs before the current fix is added, so that fix starts the next
					// batch. The cache is cleared even when startUploadTask posts nothing; the
					// records remain in the appended file, and because _lastUploadDate is then not
					// reset, each later put flushes again.
					if(betweenLastUploadTime) {
						if(cache.size() > 0) {
							optCacheFile(false);
							//Start upload task
							startUploadTask();
							
							//After upload task started, clear cache
							initCache();
							System.gc();
						}
					}
					
					// Keys stay sequential because the map is only ever cleared, never partly
					// emptied.
					int idx = cache.size();
					
					String tmpTimeStamp = Times.nowTime("yyyy-MM-dd'T'HH:mm:ssZ");
					String timeStamp = Times.localToUTC(tmpTimeStamp, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'");
					// Degrees times 1E6 rounded down, e.g. 10.1234567 gives 10123456.
					String latitude = Integer.toString((int)(java.lang.Math.floor(_loc.getLatitude() * 1E6)));
					String longitude = Integer.toString((int)(java.lang.Math.floor(_loc.getLongitude() * 1E6)));
					String speed = Integer.toString((int) (java.lang.Math.floor(_loc.getSpeed())));
					String angel = Integer.toString((int) (java.lang.Math.floor(_loc.getBearing())));
					String altitute = Integer.toString((int) (java.lang.Math.floor(_loc.getAltitude())));
					
					String gsX = "";
					String gsY = "";
					String gsZ = "";
					
					// Record layout is
					// timestamp#latitude#longitude#speed#angel#altitute#gsX#gsY#gsZ#, and the last
					// three fields are always empty, so each record ends in "###".
					String data = timeStamp + "#" + latitude + "#" + longitude + "#" + speed + "#" +
							angel + "#" + altitute + "#" + gsX + "#" + gsY + "#" + gsZ + "#";
					
					
					
					cache.put(idx, data);
				}
			}
		}
		
		private String getLocCacheFilePath() {
			// An empty path tells callers to skip; otherwise the file is locations/loc_<account
			// id>.dat under the app cache dir, and the directory is created if needed.
			if(!Public.getAccount(context).isLogin()) {
				return "";
			}
			
			String cacheDir = context.getCacheDir() + "/" + "locations/";
			File cacheDirFile = new File(cacheDir);
			if(!cacheDirFile.exists()) {
				cacheDirFile.mkdirs();
			}
			
			String fileName = CACHE_NAME + Public.getAccount(context).getAccountInfo()._id + ".dat";
			String filePath = cacheDir + fileName;
			
			return filePath;
		}
		
		private synchronized void optCacheFile(boolean deleteFileOnly) {
			String filePath = getLocCacheFilePath();
			if(filePath.equals("")) {
				return;
			}
			
			if(deleteFileOnly) {
				Public.deleteFile(filePath);
			} else {
				File file = new File(filePath);
				FileWriter fw = null;
				
				try {
					// Append mode, so the file grows across flushes until optCacheFile(true)
					// deletes it.
					fw = new FileWriter(file, true);
					
					for(int i = 0; i < cache.size(); i++) {
						String line = cache.get(i);
						if(line == null || line.equals("")) {
							continue;
						}
						
						line += "\r\n";
						fw.write(line);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(fw != null) {
						try {
							fw.flush();
							fw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		
		private void startUploadTask() {
			// Nothing is posted unless shouldUploadLocation allows it, the user is logged in, and
			// the cache file exists and is readable.
			if(!shouldUploadLocation()) {
				return;
			}
			
			String filePath = getLocCacheFilePath();
			if(filePath.equals("")) {
				return;
			}
			
			File file = new File(filePath);
			if(!file.canRead() || !file.isFile()) {
				return;
			}
			
			HashMap<Object, Object> files = new HashMap<Object, Object>();
			
			files.clear();
			files.put("FILE0", filePath);
	
			PostData.PostParam param[] = { new PostData.PostParam() };
			
			param[0].param = files;
			// The request sends the cache file under key FILE0 with _t set to 1400.
			param[0]._t = 1400;
				
			PostData post = new PostData();
			post.setContext(MyLocationManagement.this.context);
			post.execute(param);
			
			Public.LogI("Upload file: " + filePath);
			
			// Resets the five-minute window only when a post was actually started.
			_lastUploadDate = new Date();
		}
		
		/**
		 * Posts an arbitrary readable file under FILE0 with share_id and _t set to 2200; unlike
		 * startUploadTask, it ignores the help-when setting and does not reset _lastUploadDate.
		 */
		public synchronized void uploadNMEAFile(String filePath, String shareId) {
			if(filePath == null || filePath.isEmpty()) {
				return;
			}
			
			File file = new File(filePath);
			if(!file.canRead() || !file.isFile()) {
				return;
			}
			
			HashMap<Object, Object> files = new HashMap<Object, Object>();
			
			files.clear();
			files.put("FILE0", filePath);
	
			PostData.PostParam param[] = { new PostData.PostParam() };
			
			param[0].param = files;
			param[0].param.put("share_id", shareId);
			param[0]._t = 2200;
				
			PostData post = new PostData();
			post.setContext(MyLocationManagement.this.context);
			post.execute(param);
			
			Public.LogI("Upload NMEA file: " + filePath);
			
			System.gc();
		}
		
	}
}
