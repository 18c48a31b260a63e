/*
 * Resizes views designed for a reference screen so they fit the current display. The constructor
 * turns display metrics into two ratios, one for the screen's short side and one for its long
 * side, whatever the orientation; the mode then picks which ratio every later scaling uses. Single
 * views are scaled as they are looked up, or a whole tree is walked with fitAllView. Each pass
 * multiplies the view's current values, so scaling the same view twice applies the ratio twice.
 */
package com.zenlavik.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FNLayoutUtil
{
	/**
	 * Mode values: scale by the short-side ratio, or by the long-side ratio.
	 */
	public static final int BASE_WIDTH = 0;
	public static final int BASE_HEIGHT = 1;
	
	private double shortSideScale;
	private double longSideScale;
	
	//The activity that holds the layout
	private Activity activity;
	//A value that specifies which scale mode is used
	private int mode;
	
	/**
	 * Create a {@code FNLayoutUtil} object.
	 *
	 * @param activity the activity that holds the layout
	 * @param baseWidth the base width in pixel
	 * @param baseHeight the base height in pixel
	 * @param mode the scaling mode used to scale all views
	 */
	public FNLayoutUtil(Activity activity, int baseWidth, int baseHeight, int mode)
	{
		this.activity = activity;
		this.mode = mode;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The shorter screen side is always matched to baseWidth; a 1920x1080 landscape screen
		// with base 720x1280 gives 1080/720 = 1.5 and 1920/1280 = 1.5, the same as in portrait.
		if (metrics.widthPixels < metrics.heightPixels)
		{
			shortSideScale = (double)(metrics.widthPixels) / (double)baseWidth;
			longSideScale = (double)(metrics.heightPixels) / (double)baseHeight;
		}
		else
		{
			shortSideScale = (double)(metrics.heightPixels) / (double)baseWidth;
			longSideScale = (double)(metrics.widthPixels) / (double)baseHeight;
		}
	}
	
	public View findViewById(int id)
	{
		return scaleLayout(activity.findViewById(id));
	}

	public View findViewById(View parent, int id)
	{
		return scaleLayout(parent.findViewById(id));
	}
	
	/**
	 * Scales a group before recursing into its children, so every view in the subtree, the parent
	 * included, is resized once.
	 */
	public void fitAllView(View parent)
	{
		if (parent instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup)parent;
			scaleLayout(viewGroup);
			for (int i = 0; i < viewGroup.getChildCount(); i++)
				fitAllView(viewGroup.getChildAt(i));
		}
		else
			scaleLayout(parent);
	}
	
	/**
	 * A mode other than the two constants returns the view unchanged.
	 */
	private View scaleLayout(View view)
	{
		if (mode == BASE_WIDTH)
		{
			ViewGroup.MarginLayoutParams layoutParams = null;
			// The cast fails for parents whose params lack margins; the exception is swallowed so
			// padding, translation and text size are still scaled.
			try
			{
				layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			}
			catch(Exception e) {}
			if (layoutParams != null)
			{
				// Only positive sizes are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep
				// their meaning.
				if (layoutParams.width > 0)
					layoutParams.width = roundScaled(layoutParams.width * shortSideScale);
				if (layoutParams.height > 0)
					layoutParams.height = roundScaled(layoutParams.height * shortSideScale);
				
				layoutParams.topMargin =    roundScaled(layoutParams.topMargin *    shortSideScale);
				layoutParams.bottomMargin = roundScaled(layoutParams.bottomMargin * shortSideScale);
				layoutParams.leftMargin =   roundScaled(layoutParams.leftMargin *   shortSideScale);
				layoutParams.rightMargin =  roundScaled(layoutParams.rightMargin *  shortSideScale);
				
				view.setLayoutParams(layoutParams);
			}
	        
			view.setTranslationX(roundScaled(view.getTranslationX() * shortSideScale));
			view.setTranslationY(roundScaled(view.getTranslationY() * shortSideScale));
			
			view.setPadding(
					roundScaled(view.getPaddingLeft() *   shortSideScale),
					roundScaled(view.getPaddingTop() *    shortSideScale),
					roundScaled(view.getPaddingRight() *  shortSideScale),
					roundScaled(view.getPaddingBottom() * shortSideScale));

			// getTextSize is in pixels, so the result is set in px units; 30 px at ratio 1.5
			// becomes 45 px.
			if (view instanceof TextView)
				((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(((TextView)view).getTextSize() * shortSideScale));
		}
		else if (mode == BASE_HEIGHT)
		{
			ViewGroup.MarginLayoutParams layoutParams = null;
			try
			{
				layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			}
			catch(Exception e) {}
			if (layoutParams != null)
			{
				if (layoutParams.width > 0)
					layoutParams.width = roundScaled(layoutParams.width * longSideScale);
				if (layoutParams.height > 0)
					layoutParams.height = roundScaled(layoutParams.height * longSideScale);
				
				layoutParams.topMargin =    roundScaled(layoutParams.topMargin *    longSideScale);
				layoutParams.bottomMargin = roundScaled(layoutParams.bottomMargin * longSideScale);
				layoutParams.leftMargin =   roundScaled(layoutParams.leftMargin *   longSideScale);
				layoutParams.rightMargin =  roundScaled(layoutParams.rightMargin *  longSideScale);
				
				view.setLayoutParams(layoutParams);
			}
	        
			view.setTranslationX(roundScaled(view.getTranslationX() * longSideScale));
			view.setTranslationY(roundScaled(view.getTranslationY() * longSideScale));
			
			view.setPadding(
					roundScaled(view.getPaddingLeft() *   longSideScale),
					roundScaled(view.getPaddingTop() *    longSideScale),
					roundScaled(view.getPaddingRight() *  longSideScale),
					roundScaled(view.getPaddingBottom() * longSideScale));

			if (view instanceof TextView)
				((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(((TextView)view).getTextSize() * longSideScale));
		}
		
		return view;
	}
	
	/**
	 * Truncates toward zero but never turns a nonzero value into zero: 0.4 gives 1, -0.4 gives -1,
	 * 2.9 gives 2.
	 */
	private int roundScaled(double value)
	{
		if (value == 0)
			return 0;
		else if (value > 0 && value < 1)
			return 1;
		else if (value < 0 && value > -1)
			return -1;
		return (int)value;
	}
}
