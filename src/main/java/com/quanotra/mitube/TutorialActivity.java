/*
 * Shows a full-screen, four-page swipeable tutorial built in code, with a row of dot indicators
 * tracking the current page. onCreate attaches the adapter to the ViewPager, then updateViewPages
 * fills the shared mListViews list that the inner adapter reads for its count and pages. A
 * page-change listener repaints the dots through updateIndicate. Back presses are swallowed, so
 * the only way out is the start button on the last page, which finishes the activity.
 */
package com.quanotra.mitube;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {
	
	/**
	 * Page views in display order. The adapter reads this list directly, so it must be filled
	 * before the pager asks for pages and followed by notifyDataSetChanged after any change.
	 */
	private List<View> mListViews = new ArrayList<View>();
	
	private MyPagerAdapter pageAdapter = new MyPagerAdapter();
	private ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The title feature and fullscreen flag are set before setContentView, since Android
		// rejects window feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	
	                              WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.activity_tutorial);
		
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		// The adapter is attached while the list is still empty; updateViewPages later fills it
		// and calls notifyDataSetChanged so the pager picks up the four pages.
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			public void onPageSelected(int arg0) {
				updateIndicate(arg0);
			}

			public void onPageScrollStateChanged(int arg0) {}
		});
		updateViewPages();
		// Paints the first dot full directly so the indicator is right before the user swipes.
		updateIndicate(0);
	}
	
	@Override
	public void onBackPressed() {
		// back is disabled while the tutorial is shown
	}

	/**
	 * Looks up the five dot views on each call and marks only the one whose index equals position
	 * as full; for position 2, dot 2 is full and dots 0, 1, 3 and 4 are empty.
	 */
	private void updateIndicate(int position) {
		// update indicate
        ImageView indicate00 = (ImageView) findViewById(R.id.indicate_00);
        ImageView indicate01  = (ImageView) findViewById(R.id.indicate_01);
        ImageView indicate02  = (ImageView) findViewById(R.id.indicate_02);
        ImageView indicate03  = (ImageView) findViewById(R.id.indicate_03);
        ImageView indicate04  = (ImageView) findViewById(R.id.indicate_04);
        
        indicate00.setImageResource((position==0) ? R.drawable.dot_full : R.drawable.dot_empty);
        indicate01.setImageResource((position==1) ? R.drawable.dot_full : R.drawable.dot_empty);
        indicate02.setImageResource((position==2) ? R.drawable.dot_full : R.drawable.dot_empty);
        indicate03.setImageResource((position==3) ? R.drawable.dot_full : R.drawable.dot_empty);
        indicate04.setImageResource((position==4) ? R.drawable.dot_full : R.drawable.dot_empty);
        // The fifth dot is always hidden, leaving four visible dots to match the four pages built
        // in updateViewPages.
        indicate04.setVisibility(View.GONE);
	}
	
	/**
	 * Serves the inflated views from mListViews as pager pages, using each view itself as the page
	 * key.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the page to the container at index 0 and returns that same view, which
			// isViewFromObject then matches by identity.
			container.addView(mListViews.get(position), 0);
			
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}
		 
		@Override
		public Parcelable saveState() {return null;}
	}
	
	/**
	 * Rebuilds all pages: clears the list, inflates one sub-layout per page and fills it according
	 * to its index, then notifies the adapter and jumps to page 0 without animation.
	 */
	private void updateViewPages() {
		// clear first
		mListViews.clear();
		
		// re-construct.
		LayoutInflater  mInflater = getLayoutInflater();
		
		for (int i = 0; i < 4; i++) {
			View subLayout = mInflater.inflate(R.layout.activity_tutorial_sub, null);
			TextView textWelcome = (TextView)subLayout.findViewById(R.id.textWelcome);
			ImageView image = (ImageView)subLayout.findViewById(R.id.image);
			TextView textTitle = (TextView)subLayout.findViewById(R.id.textTitle);
			TextView textContent = (TextView)subLayout.findViewById(R.id.textContent);
			Button button = (Button)subLayout.findViewById(R.id.buttonStart);
			
			switch (i) {
			case 0: // the welcome page
				textWelcome.setVisibility(View.GONE);
				image.setImageResource(R.drawable.tutorial_1);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(R.string.tutorial_00_welcome);
				textContent.setText(R.string.tutorial_00_content);
				button.setVisibility(View.GONE);
				break;
			case 1: // the introduction
				textWelcome.setVisibility(View.GONE);
				image.setImageResource(R.drawable.tutorial_2);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(R.string.tutorial_01_title);
				textContent.setText(R.string.tutorial_01_content);
				button.setVisibility(View.GONE);
				break;
			case 2:
				textWelcome.setVisibility(View.GONE);
				image.setImageResource(R.drawable.tutorial_4);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(R.string.tutorial_03_title);
				textContent.setText(R.string.tutorial_03_content);
				button.setVisibility(View.GONE);
				break;
			case 3:
				textWelcome.setVisibility(View.GONE);
				image.setImageResource(R.drawable.tutorial_5);
				textTitle.setVisibility(View.VISIBLE);
				textTitle.setText(R.string.tutorial_04_title);
				textContent.setText(R.string.tutorial_04_content);
				// Only the last page shows the start button; pressing it finishes the activity,
				// the sole exit while back is disabled.
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						TutorialActivity.this.finish();
					}
				});
				break;
			}
			
			mListViews.add(subLayout);
		}
		
		// pageAdapter is created at field declaration, so this check always passes here.
		if (pageAdapter != null) {
			pageAdapter.notifyDataSetChanged();	
		}
		
        int count = mListViews.size(); 
        // Guards setCurrentItem against an empty list; with the fixed loop count there are always
        // four pages.
        if (count > 0) {
			viewPager.setCurrentItem(0, false);
        }
	}
}
