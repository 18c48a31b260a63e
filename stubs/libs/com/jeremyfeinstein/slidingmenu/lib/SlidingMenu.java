// Stand-in for the SlidingMenu library: a small working replacement. The behind view (the menu)
// shows beside the above view (the content), which moves aside; no drag animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Extends FrameLayout here, where the library's SlidingMenu extends RelativeLayout.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final View shadow;
    private int shadowWidth = 0;
    private int behindOffset = 0;
    private float fadeDegree = 0f;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing = false;

    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        shadow = new View(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        applyState();
    }

    /** The frame that holds the menu. */
    public FrameLayout getBehindFrame() {
        return behind;
    }

    /** The frame that holds the activity's content. */
    public FrameLayout getAboveFrame() {
        return above;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        shadow.getLayoutParams().width = shadowWidth;
        shadow.requestLayout();
        applyState();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
        applyState();
    }

    /** How much the content fades while the menu is open (0 to 1). */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        applyState();
    }

    /**
     * Any int is taken here; the library throws IllegalStateException for a mode other than the
     * three constants.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** Turns the swipe gestures on or off; toggle() works either way. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Jumps straight to the open state, where the library's showMenu() animates the slide.
     */
    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    public void showContent() {
        menuShowing = false;
        applyState();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void applyState() {
        float shift = menuShowing ? Math.max(0, getWidth() - behindOffset) : 0;
        behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        above.setTranslationX(shift);
        // The content's alpha fades here, unlike SlidingMenu, where the fade degree darkens the
        // menu behind as it opens.
        above.setAlpha(menuShowing ? 1f - fadeDegree : 1f);
        shadow.setTranslationX(shift - shadowWidth);
        shadow.setVisibility(menuShowing && shadowWidth > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyState();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A touch on the content beside an open menu closes the menu.
                return menuShowing && downX >= above.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                dragging = isSwipe(ev);
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && !dragging) {
            dragging = isSwipe(ev);
        } else if (action == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (dragging) {
                if (dx > 0 && !menuShowing) {
                    showMenu();
                } else if (dx < 0 && menuShowing) {
                    showContent();
                }
            } else if (menuShowing && downX >= above.getTranslationX() && Math.abs(dx) <= touchSlop) {
                showContent();
            }
            dragging = false;
        }
        return true;
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE
                || dx <= touchSlop || dx <= Math.abs(ev.getY() - downY)) {
            return false;
        }
        // In margin mode a closed menu opens only from a swipe that starts at the left edge.
        return menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= 3 * touchSlop;
    }
}
