/*
 * Application-wide holder that lazily creates one instance each of the account, data, location,
 * wants, replies, shares, notification and image-loader managers, passing the application context
 * to each constructor. Each getter and its setter lock on their own string constant, so different
 * managers do not block each other while one getter can call its setter, since Java locks are
 * reentrant. onCreate also registers a receiver that refreshes StoragePathManager's path list
 * whenever external media is mounted or unmounted.
 */
package com.quanotra.mitube.interfaces;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quanotra.mitube.data.AppDataNotification;
import com.quanotra.mitube.data.AppDataShares;
import com.quanotra.mitube.data.AppDataWants;
import com.quanotra.mitube.data.DataManager;
import com.quanotra.mitube.data.Replies;
import com.quanotra.mitube.interfaces.auth.Account;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyParameters extends Application{
	
	/**
	 * String literals are interned by Java, so each tag is one shared lock object for its manager.
	 */
	private static final String synchronizedTagAccount = "synchronizedTagAccount";
	private static final String synchronizedTagDataMgr = "synchronizedTagDataMgr";
	private static final String synchronizedTagMyLocMgr = "synchronizedTagMyLocMgr";
	private static final String synchronizedTagWantsMgr = "synchronizedTagWantsMgr";
	private static final String synchronizedTagRepliesMgr = "synchronizedTagRepliesMgr";
	private static final String synchronizedTagAppDataShare = "synchronizedTagAppDataShare";
	private static final String synchronizedTagNotification = "synchronizedTagNotification";
	private static final String synchronizedTagImageLoader = "synchronizedTagImageLoader";
	private static final String synchronizedTagBitmapCache = "synchronizedTagBitmapCache";
	
	private DataManager dataMgr =null;
	private MyLocationManagement myLocationMgr = null;
	private AppDataWants wantsMgr = null;
	private Replies repliesData = null;
    private AppDataShares sharesMgr = null;
    private AppDataNotification notificationMgr = null;
    private ImageLoader imageLoader = null;
	
	private Account account;
	
	public Account getAccount(Context context){
		synchronized (synchronizedTagAccount) {
			// Switching to the application context keeps a short-lived Activity context from being
			// held by the long-lived manager.
			context = context.getApplicationContext();
			
			if(account == null){
				setAccount(new Account(context));
			}
			return account;
		}
		
	}
	public void setAccount(Account tmpAccount){
		synchronized (synchronizedTagAccount) {
			account = tmpAccount;
		}
		
	}	
	
	public DataManager getDataMgr(Context context){
		synchronized(synchronizedTagDataMgr) {
			context = context.getApplicationContext();
			
			if(dataMgr == null){
				setDataMgr(DataManager.newData(context));
			}
			
			return dataMgr;
		}
	}
	
	public void setDataMgr(DataManager dm){
		synchronized(synchronizedTagDataMgr) {
			dataMgr = dm;
		}
	}
	
	public MyLocationManagement getMyLocationMgr(Context context) {
		synchronized(synchronizedTagMyLocMgr) {
			if(myLocationMgr == null){
				// Unlike the other getters, the context is converted only when the manager is
				// created, and the MyLocationManagement constructor starts battery and location
				// listening right away.
				context = context.getApplicationContext();
				setMyLocationMgr(new MyLocationManagement(context));
			}
			
			return myLocationMgr;
		}
	}
	
	public void setMyLocationMgr(MyLocationManagement mlm) {
		synchronized(synchronizedTagMyLocMgr) {
			myLocationMgr = mlm;
		}
	}
	
	public AppDataWants getWantsMgr(Context context) {
		synchronized(synchronizedTagWantsMgr) {
			context = context.getApplicationContext();
			
			if(wantsMgr == null) {
				setWantsMgr(new AppDataWants(context));
			}
			
			return wantsMgr;
		}
	}
	
	public void setWantsMgr(AppDataWants wm) {
		synchronized(synchronizedTagWantsMgr) {
			wantsMgr = wm;
		}
	}
	
	public Replies getReplies(Context ctx) {
		synchronized(synchronizedTagRepliesMgr) {
			ctx = ctx.getApplicationContext();
			
			if(repliesData == null) {
				setReplies(new Replies(ctx));
			}
			
			return repliesData;
		}
	}
	
	public void setReplies(Replies replies) {
		synchronized(synchronizedTagRepliesMgr) {
			repliesData = replies;
		}
	}
	
	public AppDataShares getSharesMgr(Context context) {
		synchronized(synchronizedTagAppDataShare) {
			context = context.getApplicationContext();
			
			if(sharesMgr == null) {
				setSharesMgr(new AppDataShares(context));
			}
			
			return sharesMgr;
		}
	}
	
	public void setSharesMgr(AppDataShares ads) {
		synchronized(synchronizedTagAppDataShare) {
			sharesMgr = ads;
		}
	}
	
	public AppDataNotification getNotificationMgr(Context context) {
		synchronized(synchronizedTagNotification) {
			context = context.getApplicationContext();
			
			if(notificationMgr == null) {
				setNotificationMgr(new AppDataNotification(context));
			}
			
			return notificationMgr;
		}
	}
	
	public void setNotificationMgr(AppDataNotification adn) {
		synchronized(synchronizedTagNotification) {
			notificationMgr = adn;
		}
	}
	
	public void setImageLoader(ImageLoader loader) {
		synchronized(synchronizedTagImageLoader) {
			imageLoader = loader;
		}
	}
	
	public ImageLoader getImageLoader(Context context) {
		synchronized(synchronizedTagImageLoader) {
			context = context.getApplicationContext();
			
			if(imageLoader == null) {
				// The first call initializes the library's shared ImageLoader singleton with the
				// app configuration and stores it.
				ImageLoaderConfiguration config = ImgLoaderMgr.initConfig(context);
				ImageLoader.getInstance().init(config);
				
				ImageLoader loader = ImageLoader.getInstance();
				setImageLoader(loader);
			}
			
			// Also runs on later calls, so the shared instance is initialized again whenever it
			// reports not being initialized.
			if(!imageLoader.isInited()) {
				ImageLoaderConfiguration config = ImgLoaderMgr.initConfig(context);
				ImageLoader.getInstance().init(config);
			}
			
			return imageLoader;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate(); 
		
		final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);        
        // The file data scheme is added because these mount broadcasts carry a file URI of the
        // mount point.
        intentFilter.addDataScheme("file");
        registerReceiver(mStorageMountChangedReceiver, intentFilter);
	}
	
	@Override
    protected void finalize() throws Throwable {
        // Unregisters the storage receiver when this object is finalized, before the superclass
        // finalizer runs.
        unregisterReceiver(mStorageMountChangedReceiver);
        super.finalize();
    }
	
	/**
	 * Created by the field initializer, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver mStorageMountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	StoragePathManager storagePathManager = StoragePathManager.getInstance(context);
        	storagePathManager.refreshPathList();
        }
    };
}
