/*
 * A compound view that inflates a layout with a title button and a text button, then styles both
 * from XML attributes. The constructor looks up both buttons, applies the attributes, and, outside
 * the layout editor, sends touches on the text button to the title button. Click listeners attach
 * to the title button, so the pair share one listener.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanotra.mitube.R;

public class TitleButton extends RelativeLayout	{

	private Context context;
	private Button buttonTitle;
	private Button buttonText;
	
	public TitleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View parentView = mInflater.inflate(R.layout.comm_title_button, this);
		
		this.buttonTitle = (Button) parentView.findViewById(R.id.title);
		this.buttonText = (Button) parentView.findViewById(R.id.text);
		
		setAttrs(attrs);
		
		// Edit mode is the layout preview, where the touch forwarding is not wired up.
		if(!parentView.isInEditMode())
			setClickStyle();
	}
	
	private void setAttrs(AttributeSet attrs)	{
		TypedArray array = context.obtainStyledAttributes(attrs, 
				R.styleable.TitleButton);
		if(array != null)	{
			// indices into the R.styleable.TitleButton attribute array
			int iconTitleId = array.getResourceId(1, 0);
			int iconTextId = array.getResourceId(2, 0);
			String strTitle = array.getString(3);
			if(strTitle == null)
				strTitle = "";
			String strText = array.getString(4);
			if(strText == null)
				strText = "";
			
			boolean verticle = array.getBoolean(0, false);
			int titleColor = array.getColor(5, 
					getResources().getColor(R.color.standard_color_black));
			int textColor = array.getColor(6,
					getResources().getColor(R.color.standard_color_gray));
			
			// getDimension returns pixels and setTextSize reads sp, so dividing by density turns
			// the value back. With density 2 and no attribute, the default is 32 px, which becomes
			// 16.
			float scale = getResources().getDisplayMetrics().density;
			float fontSize = array.getDimension(7,
					16f*scale);
			fontSize /= scale;
			float textFontSize = array.getDimension(8, 
					16f*scale);
			textFontSize /= scale;
			
			// The dimension resource is used as the padding when the attribute is absent.
			int padding = getResources().getDimensionPixelSize(R.dimen.title_button_padding);
			padding = array.getDimensionPixelSize(9, padding);

			array.recycle();
			// Vertical puts the title at the top and the text at the bottom, padded on those outer
			// edges. Otherwise the title sits left and the text right, padded on the sides.
			if(verticle)	{
				buttonTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				buttonText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				
				buttonTitle.setPadding(0, padding, 0, 0);
				buttonText.setPadding(0, 0, 0, padding);
			}
			else	{
				buttonTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				buttonText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				
				buttonTitle.setPadding(padding, 0, 0, 0);
				buttonText.setPadding(0, 0, padding, 0);
			}
			buttonTitle.setTextSize(fontSize);
			buttonText.setTextSize(textFontSize);
			buttonTitle.setTextColor(titleColor);
			buttonText.setTextColor(textColor);
			
			// A resource id of 0 means the attribute was unset, so no icon is drawn.
			if(iconTitleId > 0)	{
				Drawable iconTitle = getResources().getDrawable(iconTitleId);
				buttonTitle.setCompoundDrawablesWithIntrinsicBounds(iconTitle, null, null, null);
			}
			setTitle(strTitle);
			
			if(iconTextId > 0)	{
				Drawable iconText = getResources().getDrawable(iconTextId);
				buttonText.setCompoundDrawablesWithIntrinsicBounds(null, null, iconText, null);
			}
			setText(strText);
		}
	}
	
	// forward touches on the text button to the title button so both act as one
	private void setClickStyle()	{
		OnTouchListener listener = new OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent e)	{
				return buttonTitle.onTouchEvent(e);
			}
		};
		buttonText.setOnTouchListener(listener);
		
	}
	
	/**
	 * This overrides the layout's own method, so the listener lands on the title button rather
	 * than on this view.
	 */
	public void setOnClickListener(OnClickListener listener)	{
		buttonTitle.setOnClickListener(listener);
	}
	
	public void setTitle(String title)	{
		buttonTitle.setText(title);
	}
	
	public void setText(String text)	{
		buttonText.setText(text);
	}
}
