/*
 * Provides an image button whose image and background follow two flags: whether it is checked and
 * whether it is being pressed. The four image/background pairs come from XML attributes. Each
 * touch event picks one pair through updateStyleByStatus. setChecked switches between the checked
 * and unchecked pairs. Clicks are delivered from the touch listener on finger release, not through
 * the normal view click path.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.quanotra.mitube.R;

public class ListImageButton extends ImageButton {
 
    private Context context;
    
    private View.OnClickListener clickListener = null;
    
    private int src = 0;
    private int background = 0;
    private int clickSrc = 0;
    private int clickBackground = 0;
    
    private boolean checked = false;
    private int checkedSrc = 0;
    private int checkedBackground = 0;
    private int checkedClickSrc = 0;
    private int checkedClickBackground = 0;
    
    public ListImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // The inflated view is used only for its edit-mode check, so touch handling is skipped in
        // layout previews.
        View view = inflater.inflate(R.layout.comm_list_image_button, null);
        setAttrs(attrs);
        if (!view.isInEditMode()){
            prepareTouchEvent();
        }
        
    }
    
    private void setAttrs(AttributeSet attrs) {
        
        // Attributes are read by position, 0 through 8, so their order in the ListImageButton
        // styleable must match these indices. A missing attribute yields resource id 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListImageButton);
        
        if (a!=null) {
            src = a.getResourceId(0, 0);
            background = a.getResourceId(1, 0);
            clickSrc = a.getResourceId(2, 0);
            clickBackground = a.getResourceId(3, 0);
            
            checked = a.getBoolean(4, false);
            checkedSrc = a.getResourceId(5, 0);
            checkedBackground = a.getResourceId(6, 0);
            checkedClickSrc = a.getResourceId(7, 0);
            checkedClickBackground = a.getResourceId(8, 0);
            
            a.recycle();
            
            // Applies the resting style as soon as the attributes are read.
            updateStyleByStatus(false);
        }
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is kept here instead of being passed to the superclass, so it only fires
        // from the ACTION_UP branch below.
        this.clickListener = listener;
    }
    
    private void prepareTouchEvent() {
        
        setOnTouchListener(new OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                
                    case MotionEvent.ACTION_DOWN:
                        updateStyleByStatus(true);
                        break;
    
                    case MotionEvent.ACTION_CANCEL:
                        updateStyleByStatus(false);
                        break;
                    
                    case MotionEvent.ACTION_UP:
                        updateStyleByStatus(false);
                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the view's own touch handling continue after the style
                // change.
                return false;
            }
        });
    }
    
    private void updateStyleByStatus(boolean isClick) {
        
        // Which pair is used depends on both flags. For example, checked and pressed uses the
        // checked-click pair, and unchecked and resting uses src and background.
        int bg = 0;
        int img = 0;
        
        if (checked) {
            bg = isClick ? checkedClickBackground : checkedBackground;
            img = isClick ? checkedClickSrc : checkedSrc;
        }else {
            bg = isClick ? clickBackground : background;
            img = isClick ? clickSrc : src;
        }
        
        setBackgroundResource(bg);
        setImageResource(img);
    }
    
    public void setChecked(boolean v) {
        // The style is reapplied at once so the new state shows without waiting for a touch.
        checked = v;
        updateStyleByStatus(false);
    }
}
