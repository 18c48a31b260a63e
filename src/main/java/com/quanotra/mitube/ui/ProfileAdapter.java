/*
 * Fills in and wires up the profile section of a host activity, finding each widget by view id.
 * The constructor first blanks the section, gets the image loader, calls the account's
 * getMyProfile, and attaches the button handlers. postMyProfile takes a PostResult: on success it
 * parses it into the account, then fills in the name, points, level badge, photo, progress ring
 * and the four count buttons. logout asks for confirmation and then clears the stored account
 * state, resets the cached lists and tells other screens to refresh.
 */
package com.quanotra.mitube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.MyContainsActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.WebActivity;
import com.quanotra.mitube.components.RoundProgressBar;
import com.quanotra.mitube.components.TitleButton;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.objects.FacebookUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProfileAdapter {	
	private Activity mActivity;
	private ImageLoader mImageLoader;
	
	public ProfileAdapter(Activity activity)
	{
		// With a null activity nothing is set up, and mActivity stays null.
		if(activity!=null)
		{
			mActivity=activity;
			// Runs before mImageLoader is assigned; this works because the isInit path never uses
			// the loader.
			updateProfileUI(true);
			this.mImageLoader=ImgLoaderMgr.getImageLoader(mActivity);
			Public.getAccount(mActivity).getMyProfile(mActivity);
			setButtonClickListeners();
		}	
	}
	
	/**
	 * Does nothing unless the account is logged in. isInit true shows blanks, the level 1 badge,
	 * an empty ring and zero counts; false reads the account's property, summary and info.
	 */
	private void updateProfileUI(boolean isInit)
	{
		if(Public.getAccount(mActivity).isLogin())
		{
			ImageView imageProfile= (ImageView)mActivity.findViewById(R.id.imageProfile);
			TextView textUserName=(TextView)mActivity.findViewById(R.id.textUserName);
			TextView textPoints=(TextView)mActivity.findViewById(R.id.textPoints);
			TextView textLevel=(TextView)mActivity.findViewById(R.id.textNextLevel);
			ImageView imageUserLevel=(ImageView)mActivity.findViewById(R.id.imageUserLevel);
			RoundProgressBar roundPro=(RoundProgressBar)mActivity.findViewById(R.id.roundProgress);
			TitleButton buttonMyWants=(TitleButton)mActivity.findViewById(R.id.buttonMyWants);
			TitleButton buttonMyFollowing=(TitleButton)mActivity.findViewById(R.id.buttonMyFollowing);
			TitleButton buttonMyReplyLater=(TitleButton)mActivity.findViewById(R.id.buttonMyReplyLater);
			TitleButton buttonMyVideos=(TitleButton)mActivity.findViewById(R.id.buttonMyVideos);
			
			if(isInit)
			{
				imageProfile.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
				textUserName.setText("");
				textPoints.setText("");
				textLevel.setText("");
				imageUserLevel.setImageResource(R.drawable.user_level_01);
				roundPro.setProgress(0);
				
				buttonMyWants.setTitle(Integer.toString(0));
				buttonMyFollowing.setTitle(Integer.toString(0));
				buttonMyReplyLater.setTitle(Integer.toString(0));
				buttonMyVideos.setTitle(Integer.toString(0));
			}
			else
			{
				Account.ProfileProperty property=Public.getAccount(mActivity).getProperty();
				Account.MySummary summary=Public.getAccount(mActivity).getMySummary();
				textUserName.setText(Public.getAccount(mActivity).getAccountInfo().userName);
				textPoints.setText(mActivity.getString(R.string.text_my_points,property.point));
				textLevel.setText(property.experience+"/"+property.experience_up);
				// Levels 1 to 5 get their own badge; any other level shows the level 1 badge.
				switch (property.level)
				{
					case 1: imageUserLevel.setImageResource(R.drawable.user_level_01);
					break;
					case 2: imageUserLevel.setImageResource(R.drawable.user_level_02);
					break;
					case 3: imageUserLevel.setImageResource(R.drawable.user_level_03);
					break;
					case 4: imageUserLevel.setImageResource(R.drawable.user_level_04);
					break;
					case 5: imageUserLevel.setImageResource(R.drawable.user_level_05);
					break;
					default: imageUserLevel.setImageResource(R.drawable.user_level_01);
					break;
				}
				String photoURL=Public.getAccount(mActivity).getAccountInfo().userPhoto;
				 if(photoURL==null || photoURL.equals(""))
					 photoURL="drawable://2130837707";
				 mImageLoader.displayImage(photoURL, imageProfile);

				
				// Integer percentage, multiplied before dividing: experience 45 of 120 gives
				// 4500/120 = 37. Dividing first would give 0 for any value below experience_up.
				int progressValue=property.experience*100/property.experience_up;
				roundPro.setProgress(progressValue);
				
				buttonMyWants.setTitle(Integer.toString(summary.totalWants));
				buttonMyFollowing.setTitle(Integer.toString(summary.totalFollows));
				buttonMyReplyLater.setTitle(Integer.toString(summary.totalReplyLaters));
				buttonMyVideos.setTitle(Integer.toString(summary.totalShares));
			}
		}
	}
	
	private void setButtonClickListeners()
	{
		TitleButton buttonMyWants=(TitleButton)mActivity.findViewById(R.id.buttonMyWants);
		TitleButton buttonMyFollowing=(TitleButton)mActivity.findViewById(R.id.buttonMyFollowing);
		TitleButton buttonMyReplyLater=(TitleButton)mActivity.findViewById(R.id.buttonMyReplyLater);
		TitleButton buttonMyVideos=(TitleButton)mActivity.findViewById(R.id.buttonMyVideos);
		ImageButton buttonQuestion=(ImageButton)mActivity.findViewById(R.id.buttonQuestion);
		// every list opens MyContainsActivity with request code 1002 and its own contains type
		buttonMyWants.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				//_TAG_TYPE_MY_WANTS
				Intent intent = new Intent(mActivity,MyContainsActivity.class);
				intent.putExtra(MyContainsActivity.INTENT_TAG_MY_CONTAINS_TYPE, 90);
				// Every list button opens the same activity, so the host's onActivityResult sees
				// request code 1002 for each of them, and only the extra tells them apart.
				mActivity.startActivityForResult(intent, 1002);
			}
		});
		buttonMyFollowing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,MyContainsActivity.class);
				intent.putExtra(MyContainsActivity.INTENT_TAG_MY_CONTAINS_TYPE, 40);
				mActivity.startActivityForResult(intent, 1002);
			}
		});
		buttonMyReplyLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,MyContainsActivity.class);
				intent.putExtra(MyContainsActivity.INTENT_TAG_MY_CONTAINS_TYPE, 50);
				mActivity.startActivityForResult(intent, 1002);
			}
		});
		buttonMyVideos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,MyContainsActivity.class);
				intent.putExtra(MyContainsActivity.INTENT_TAG_MY_CONTAINS_TYPE, 190);
				mActivity.startActivityForResult(intent, 1002);
			}
		});
		buttonQuestion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final String URL_QUESTION="http://test.app.example/m/rules?language=";
				// The base address passes through Public.getLocalURL before WebActivity shows it
				// under the point_level_rule title.
				String url=Public.getLocalURL(mActivity,URL_QUESTION);
				WebActivity.load(mActivity,R.string.point_level_rule, url);
			}
		});
	}
	
	public void postMyProfile(PostData.PostResult postResult)
	{
		// A failed request shows a toast and leaves the section as it is. A reply that
		// parseProfile rejects also leaves it unchanged, with no message.
		if(!postResult.returnResult)
		{
			Public.ToastLong(mActivity, mActivity.getString(R.string.error_get_profile_failed));
		}
		else
		{
			if(Public.getAccount(mActivity).parseProfile(postResult.returnStr))
			{
				updateProfileUI(false);
			}
		}
	}
    
	/**
	 * Nothing is cleared unless the positive button is pressed; the negative button only closes
	 * the dialog.
	 */
	public void logout()
	{
		 AlertDialog.Builder alert_box = new AlertDialog.Builder(mActivity);
		 alert_box.setTitle(null);
		 alert_box.setMessage(mActivity.getString(R.string.string_sign_out_confirm));
		 alert_box.setNegativeButton(mActivity.getString(R.string.no),new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int whichButton){
	        	    	//Do nothing 
		           }
		   });
		   alert_box.setPositiveButton(mActivity.getString(R.string.yes),new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int whichButton){
			           // Marks the account logged out and signs out of Facebook, then overwrites
			           // the saved account with blank fields and clears the stored code and alert
			           // setting.
			           Public.getAccount(mActivity).updateLogin(false, "");
			           FacebookUtils.logout();
			           Account.AccountInfo accountInfo=new Account.AccountInfo();
			           accountInfo.accountType=0;
			           accountInfo._id="";
			           accountInfo._email="";
			           accountInfo.userName="";
			           accountInfo.userPhoto="";
	    	    	   	Public.getDataMgr(mActivity).saveAccountInfo(accountInfo);
			    	   	Public.getDataMgr(mActivity).saveUserSecCode("");
			    	   	Public.getDataMgr(mActivity).saveAlertSetting(0);
			    	   //clear Notification Count
			    	   	Public.getNotificationMgr(mActivity).resetNotificationCount();
			    	   	Public.getDataMgr(mActivity).resetCacheData(true);
			    	   	// The want and share lists are reset before the broadcasts below, so
			    	   	// receivers refresh against the reset lists rather than the old user's
			    	   	// data.
			    	   	Public.getWantsMgr(mActivity).initList(true);
			    	   	Public.getSharesMgr(mActivity).initList(true);
			    	   	Public.broadcastOnlyAction(mActivity, "BC_REFRESH_WANT_ADAPTER");
			    	   	Public.broadcastOnlyAction(mActivity, "BC_REFRESH_SHARE_ADAPTER");
			    	   	Public.broadcastOnlyAction(mActivity, "BC_REQUEST_REFRESH_WANT_DATA");
			    	   	Public.broadcastOnlyAction(mActivity, "BC_REQUEST_REFRESH_SHARE_DATA");
			    	    // Last, the main list switches to content type 10 and the sliding menu
			    	    // refreshes, after all the state above has been cleared.
			    	    MainListUtils.switchContentType(10);
			    	    MainListUtils.refreshSlidingMenu();
		           }
		   });
		   alert_box.show();
	}
}
