/*
 * A custom top bar that inflates its layout into itself. It offers setters for a left button (text
 * or image-only), a text right button, three image buttons on the right, a centred title that can
 * act as a drop-down, a numeric badge and a loading animation. The constructor looks up every
 * child view, applies the styled background colour and hides the buttons. Outside the layout
 * editor it also shows the app name as the title with the badge hidden. setButtonsVisible stores
 * the right-button flags, and showLoading applies them only when loading is off, so loading hides
 * those buttons and ending it restores the stored choice.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanotra.mitube.R;

public class MTActionBar extends RelativeLayout {
	private Context context;
	private View actionBar;
	
	/**
	 * Its background must be an AnimationDrawable, because showLoading casts it and starts or
	 * stops it through the drawable's visibility.
	 */
	private View animationLoading;

	private Button leftButton;
	private ImageButton leftButtonOnlyImage;
	private Button rightButton;
	private RelativeLayout layoutTitle;
	private TextView textTitle;
	private TextView textPrompt;
	private ImageView imageDropDown;
	
	private ImageButton rightButton1;
	private ImageButton rightButton2;
	private ImageButton rightButton3;

	/**
	 * Remembered visibility flags, written by setButtonsVisible; showLoading reapplies the three
	 * right-button flags whenever loading is off.
	 */
	private boolean leftButtonVisible;
	private boolean right1ButtonVisible;
	private boolean right2ButtonVisible;
	private boolean right3ButtonVisible;
	
	private boolean isLoading = false;

	public MTActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the layout's views directly under the bar, so lookups on
		// actionBar and on this reach the same children.
		this.actionBar = inflater.inflate(R.layout.comm_actionbar, this);
		
		this.animationLoading = this.actionBar.findViewById(R.id.animationLoading);

		this.leftButton = (Button) this.actionBar.findViewById(R.id.buttonLeft);
		this.leftButtonOnlyImage = (ImageButton) this.actionBar
				.findViewById(R.id.buttonLeftOnlyImage);
		this.rightButton = (Button) this.actionBar
				.findViewById(R.id.buttonRight);
		this.rightButton1 = (ImageButton) this.actionBar
				.findViewById(R.id.buttonRight1);
		this.rightButton2 = (ImageButton) this.actionBar
				.findViewById(R.id.buttonRight2);
		this.rightButton3 = (ImageButton) this.actionBar
				.findViewById(R.id.buttonRight3);
		this.layoutTitle = (RelativeLayout) this.actionBar
				.findViewById(R.id.layoutTitle);
		this.textTitle = (TextView) this.actionBar
				.findViewById(R.id.textTitle);
		this.textPrompt = (TextView) this.actionBar
				.findViewById(R.id.textPrompt);
		this.imageDropDown = (ImageView) this.actionBar
				.findViewById(R.id.imageDropDown);

		// Must run after every lookup above, because setButtonsVisible and showLoading dereference
		// those views.
		setAttrs(attrs);
		setButtonsVisible(false, false, false, false);
		
		// isInEditMode is true in the layout editor preview, where resource lookups are skipped.
		// At runtime the title starts as the app name and setPrompt(0) hides the badge.
		if (!actionBar.isInEditMode()) {
			setCenterTitleAsText(getResources().getString(R.string.app_name));
			setPrompt(0);
		}
		
	}

	/**
	 * Reads index 0 of the MTActionBar styleable as the background colour, defaulting to
	 * actionbar_background, and paints the inner layoutActionBar rather than this view.
	 */
	private void setAttrs(AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MTActionBar);
		if (a != null) {
			int barBackgroundColor = a.getColor(0,
					getResources().getColor(R.color.actionbar_background));
			a.recycle();

			RelativeLayout layoutActionBar = (RelativeLayout) findViewById(R.id.layoutActionBar);
			layoutActionBar.setBackgroundColor(barBackgroundColor);
		}
	}
	
	/**
	 * Redirects background changes to the inner layoutActionBar, so a resource set on this bar
	 * from outside lands on the inflated layout and not on the RelativeLayout itself.
	 */
	@Override
	public void setBackgroundResource(int resourceId) {
		RelativeLayout layoutActionBar = (RelativeLayout) findViewById(R.id.layoutActionBar);
		layoutActionBar.setBackgroundResource(resourceId);
	}

	/**
	 * Badge count: zero or negative hides it, 1 to 99 shows the number, and anything above 99
	 * shows an ellipsis; for example 5 shows "5" and 150 shows "...".
	 */
	public void setPrompt(int n) {
		if (n <= 0) {
			textPrompt.setVisibility(View.GONE);
		} else {
			String text = (n > 99) ? "..." : Integer.toString(n);
			textPrompt.setText(text);
			textPrompt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null or empty text selects the image-only button, shows layoutTitle with a left-aligned
	 * title and replaces the title with the given text. Non-empty text puts the drawable left of
	 * the text and hides the whole title area. An id of 0 or less gives no drawable.
	 */
	public void setLeftButton(int imageResourceId, OnClickListener listener,
			String text) {
		boolean isOnlyImage = (text == null) || text.equals("");
		Drawable drawable = imageResourceId > 0 ? getResources().getDrawable(
				imageResourceId) : null;
		if (isOnlyImage) {
			leftButtonOnlyImage.setVisibility(View.VISIBLE);
			leftButtonOnlyImage.setImageDrawable(drawable);
			leftButtonOnlyImage.setOnClickListener(listener);
			leftButton.setVisibility(View.GONE);
			layoutTitle.setVisibility(VISIBLE);
			imageDropDown.setVisibility(View.GONE);
			textTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textTitle.setText(text);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
					null, null);
			leftButton.setText(text);
			leftButton.setOnClickListener(listener);
			leftButtonOnlyImage.setVisibility(View.GONE);
			layoutTitle.setVisibility(View.GONE);
		}
		// The badge shares the left listener only if it is already visible, so setPrompt must come
		// before setLeftButton for the badge to be clickable.
		if (textPrompt.getVisibility() == VISIBLE) {
			textPrompt.setOnClickListener(listener);
		}
	}

	public void setRightButton(int imageResourceId, OnClickListener listener,
			String text) {
		rightButton.setVisibility(View.VISIBLE);
		// Here the resource id becomes the button background, not a compound drawable as on the
		// left button.
		rightButton.setBackgroundResource(imageResourceId);
		rightButton.setText(text);
		rightButton.setOnClickListener(listener);
	}

	public void setCenterTitleAsText(String text) {
		imageDropDown.setVisibility(View.GONE);
		textTitle.setVisibility(View.VISIBLE);
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setText(text);
	}

	/**
	 * The title text and the drop-down arrow get the same listener, so a tap on either one fires
	 * it.
	 */
	public void setCenterTitleAsButton(String text, OnClickListener listener) {
		imageDropDown.setVisibility(View.VISIBLE);
		textTitle.setVisibility(View.VISIBLE);
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setText(text);
		textTitle.setOnClickListener(listener);
		imageDropDown.setOnClickListener(listener);
	}

	/**
	 * Changes only the text, and only while the title is visible; gravity, arrow and listener keep
	 * whatever the last title setter gave them.
	 */
	public void updateTitleText(String text) {
		if (textTitle.getVisibility() == View.VISIBLE) {
			textTitle.setText(text);
		}
	}

	public void updateLeftButtonText(String text) {
		if (leftButton.getVisibility() == View.VISIBLE) {
			leftButton.setText(text);
		}
	}

	/**
	 * Stores the flags and hides both left buttons and the text right button. Calling
	 * showLoading(false) then sets each right image button from its flag and stops any loading
	 * animation, so calling this during loading ends it.
	 */
	public void setButtonsVisible(boolean left, boolean right1, boolean right2,
			boolean right3) {
		leftButtonVisible = left;
		right1ButtonVisible = right1;
		right2ButtonVisible = right2;
		right3ButtonVisible = right3;
		leftButton.setVisibility(View.GONE);
		leftButtonOnlyImage.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);

		showLoading(false);
	}

	public void showLoading(boolean loading) {
		isLoading = loading;
		// While loading, the right image buttons are hidden whatever their stored flags say.
		if (isLoading()) {
			rightButton1.setVisibility(View.GONE);
			rightButton2.setVisibility(View.GONE);
			rightButton3.setVisibility(View.GONE);
		}
		
		AnimationDrawable animation = (AnimationDrawable) animationLoading.getBackground();
		if (loading) {
			animationLoading.setVisibility(VISIBLE);
			// setVisible(true, true) on an AnimationDrawable restarts it from the first frame; the
			// isRunning check avoids restarting one that is already playing.
			if (!animation.isRunning()) {
				animation.setVisible(true, true);
			}
		} else {
			if (animation.isRunning()) {
				animation.setVisible(false, false);
			}
			animationLoading.setVisibility(View.GONE);
		}
		
		// Restores each right image button from its flag; for example, flags (false, true, false)
		// leave only rightButton2 shown.
		if (!isLoading()) {
			rightButton1.setVisibility(right1ButtonVisible ? View.VISIBLE : View.GONE);
			rightButton2.setVisibility(right2ButtonVisible ? View.VISIBLE : View.GONE);
			rightButton3.setVisibility(right3ButtonVisible ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Sets only the image and the listener; visibility comes from setButtonsVisible, showLoading
	 * or the per-button visibility setters.
	 */
	public void setRightButton1Action(int imageResourceId,
			OnClickListener listener) {
		rightButton1.setImageResource(imageResourceId);
		rightButton1.setOnClickListener(listener);
	}

	public void setRightButton2Action(int imageResourceId,
			OnClickListener listener) {
		rightButton2.setImageResource(imageResourceId);
		rightButton2.setOnClickListener(listener);
	}

	public void setRightButton3Action(int imageResourceId,
			OnClickListener listener) {
		rightButton3.setImageResource(imageResourceId);
		rightButton3.setOnClickListener(listener);
	}
	
	/**
	 * Bypasses right3ButtonVisible, so the next showLoading call resets this button from that
	 * flag.
	 */
	public void setRightButton3Visible(boolean isVisible) {
		rightButton3.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	public void setRightButton3Enable(boolean isEnable){
		rightButton3.setEnabled(isEnable);
	}
	
	public void setRightButton3ImageResource(int resId){
		rightButton3.setImageResource(resId);
	}
	
	/**
	 * Bypasses right2ButtonVisible, so the next showLoading call resets this button from that
	 * flag.
	 */
	public void setRightButton2Visible(boolean isVisible) {
		rightButton2.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	public void setRightButton2ImageResource(int resId){
		rightButton2.setImageResource(resId);
	}
}
