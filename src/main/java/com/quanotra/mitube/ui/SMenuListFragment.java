/*
 * Shows a menu list whose rows come from MenuItem records. The fragment inflates smenu_list, and
 * the first updateAdapter call creates the adapter and sets it on the list. That call must come
 * before any row is drawn, because it also fetches the image loader that getView uses. Each later
 * call clears and refills the same adapter, and each row takes its click listener, tag and
 * background from its MenuItem.
 */
package com.quanotra.mitube.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SMenuListFragment extends ListFragment {

	private SampleAdapter adapter;
	private ImageLoader imageLoader = null; // Image Loading Engine


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.smenu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void updateAdapter(Context context, ArrayList<MenuItem> items) {

		// The image loader is fetched on every update, before any row can bind.
		imageLoader = ImgLoaderMgr.getImageLoader(context); // Init ImageLoader

		// The adapter is created once and reused, so later calls only replace its items.
		if(adapter == null) {
			adapter = new SampleAdapter(context);
			setListAdapter(adapter);
		}
		// ArrayAdapter's clear and add already notify by default, so a null or empty list still
		// empties the menu even though the explicit notify is skipped.
		adapter.clear();
		if ((items != null) && (items.size() > 0)) {
			for (MenuItem item : items) {
				adapter.add(item);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A promptCount of 0 hides the badge, iconRes is used only when iconUrl is null or empty and
	 * iconRes is above zero, and active selects the highlight background.
	 */
	public static class MenuItem {
		public String menuText;
		public String iconUrl;
		public String menuSubText;
		public int promptCount;
		public int iconRes;
		public View.OnClickListener listener;
		public int tag;
		public boolean active;
		
		public MenuItem(String menuText, String iconUrl, String menuSubText,
				int promptCount, int iconRes, int tag,
				View.OnClickListener listener, boolean active) {
			this.menuText = menuText;
			this.iconUrl = iconUrl;
			this.menuSubText = menuSubText;
			this.promptCount = promptCount;
			this.iconRes = iconRes;
			this.tag = tag;
			this.listener = listener;
			this.active = active;
		}
		
		/**
		 * Shorter form with no sub text, which hides the subtitle, and a prompt count of zero.
		 */
		public MenuItem(String menuText, String iconUrl, int iconRes, int tag,
				View.OnClickListener listener, boolean active) {
			this(menuText, iconUrl, null, 0, iconRes, tag, listener, active);
		}
		
		public void setMenuSubText(String menuSubText){
			this.menuSubText = menuSubText;
		}
		
		public void setPromptCount(int promptCount){
			this.promptCount = promptCount;
		}
		
	}

	public class SampleAdapter extends ArrayAdapter<MenuItem> {

		public SampleAdapter(Context context) {
			// Resource id 0 does no harm, because getView inflates smenu_row itself and never asks
			// ArrayAdapter for its default view.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.smenu_row, null);
			}
			
			final String menuText = ((MenuItem) getItem(position)).menuText;
			String iconUrl = ((MenuItem) getItem(position)).iconUrl;
			String menuSubText = ((MenuItem) getItem(position)).menuSubText;
			int promptCount = ((MenuItem) getItem(position)).promptCount;
			int iconRes = ((MenuItem) getItem(position)).iconRes;
			int tag = ((MenuItem) getItem(position)).tag;
			
			TextView textRowTitle = (TextView) convertView.findViewById(R.id.row_title);
			ImageView imageRowIcon = (ImageView) convertView.findViewById(R.id.row_icon);
			float fontSize = 0;
			
			// Sets defaults first: icon hidden, left indent and the middle font size. A row with
			// an icon then swaps the indent for vertical header padding.
			imageRowIcon.setVisibility(android.view.View.GONE);
			
			int padding = 0;
			padding = getResources().getDimensionPixelSize(
					R.dimen.smenu_row_padding);
			convertView.setPadding(padding, 0, 0, 0);
			fontSize = getResources().getDimensionPixelSize(
					R.dimen.font_size_middle);
			textRowTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			
			View.OnClickListener listener = ((MenuItem) getItem(position)).listener;
			
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			TextView subTitle = (TextView) convertView.findViewById(R.id.row_sub_title);
			TextView textPrompt = (TextView) convertView.findViewById(R.id.row_text_prompt);
			
			title.setText(menuText);
			if (((iconUrl == null) || iconUrl.equals("")) && iconRes > 0) {
				iconUrl = "drawable://" + iconRes;
			}
			if((iconUrl != null) && ! iconUrl.equals("")) {
				int paddingV = 0;
				icon.setVisibility(android.view.View.VISIBLE);
				paddingV = getResources().getDimensionPixelSize(
						R.dimen.smenu_header_padding);
				convertView.setPadding(0, paddingV, 0, paddingV);
				imageLoader.displayImage(iconUrl, icon);
			}
			if (menuSubText != null) {
				subTitle.setText(menuSubText);
				subTitle.setVisibility(View.VISIBLE);
			} else {
				subTitle.setVisibility(View.GONE);
			}
			// Any non-zero count is shown as text, including a negative one; for example, 3 shows
			// "3".
			if (promptCount == 0) {
				textPrompt.setVisibility(View.GONE);
			}
			else {
				textPrompt.setText("" + promptCount);
				textPrompt.setVisibility(View.VISIBLE);
			}
			
			if (((MenuItem) getItem(position)).active) {
				convertView.setBackgroundColor(getResources().getColor(R.color.sliding_menu_item_active));
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			// The item's int tag is set on the row view, so a listener shared by several rows can
			// read it from the clicked view.
			convertView.setTag(tag);
			convertView.setOnClickListener(listener);
			
			return convertView;
		}
	}
}
