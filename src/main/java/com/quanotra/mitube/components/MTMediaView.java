/*
 * A box that shows one image, with an overlay flag for videos, and forwards taps to an
 * OnMediaClickListener. The constructor inflates the layout into this view, starts as mtNull and
 * wires one click handler to both images. setMediaType switches the flag and the scale mode, and
 * returns the inner ImageView for the caller to load an image into. Taps are ignored while the
 * type is mtNull.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanotra.mitube.R;

public class MTMediaView extends RelativeLayout {
	private Context context;
	private View view;
	private ImageView imgMedia;
	private ImageView imgVideoFlag;
	
	public enum MediaType {
		mtNull, mtPhoto, mtVideo,
	};
	
	private MediaType mediaType;
	
	private OnMediaClickListener onMediaClickListener = null;
	
	public void setOnMediaClickListener(OnMediaClickListener mediaClickListener) {
		this.onMediaClickListener = mediaClickListener;
	}

	public MTMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		this.mediaType = MediaType.mtNull;
		
		initLayoutInflater();
	}
	
	private void initLayoutInflater() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = inflater.inflate(R.layout.comm_media_view, this);

		this.imgMedia = (ImageView) this.view.findViewById(R.id.imageMedia);
		this.imgVideoFlag = (ImageView) this.view.findViewById(R.id.imageVideoFlag);
		
		this.setMediaType(MediaType.mtNull, true);
		this.setOnClickListener();
	}
	
	/**
	 * A null type becomes mtNull, which paints a black background that no other branch changes.
	 * fitFull true crops the image to fill the view; false fits the whole image inside.
	 */
	public ImageView setMediaType(MediaType mt, boolean fitFull) {
		this.mediaType = (mt == null) ? MediaType.mtNull : mt;
		this.imgVideoFlag.setVisibility((this.mediaType == MediaType.mtVideo) ? View.VISIBLE : View.GONE);
	
		if (this.mediaType == MediaType.mtNull) {
			imgMedia.setBackgroundColor(context.getResources().getColor(R.color.standard_color_black));
		}
		
		imgMedia.setScaleType(fitFull ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
		
		return imgMedia;
	}
	
	/**
	 * One listener serves both images, so a tap on the video flag acts like a tap on the media.
	 */
	private void setOnClickListener() {
		OnClickListener clickListener= new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mediaType != MediaType.mtNull) {
					onMediaClick();
				}
			}
		};
		imgMedia.setOnClickListener(clickListener);
		imgVideoFlag.setOnClickListener(clickListener);
	}
	
	//
	// interface: onMediaClickListener
	//
	public interface OnMediaClickListener {
		public void onMediaClick();
	}	
	/**
	 * Public, so callers can fire the same callback; it does nothing when no listener is set.
	 */
	public void onMediaClick() {
		if (onMediaClickListener != null) {
			onMediaClickListener.onMediaClick();
		}
	}
}
