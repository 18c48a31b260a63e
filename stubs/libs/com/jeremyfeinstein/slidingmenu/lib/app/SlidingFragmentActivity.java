// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a FragmentActivity whose
// content view sits in a SlidingMenu, with the behind view as its menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean attached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    // The menu becomes the window's content on first use, so that window features can still be
    // requested after onCreate.
    private void attach() {
        if (!attached) {
            attached = true;
            super.setContentView(slidingMenu);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        attach();
        slidingMenu.getAboveFrame().removeAllViews();
        getLayoutInflater().inflate(layoutResID, slidingMenu.getAboveFrame(), true);
    }

    @Override
    public void setContentView(View view) {
        attach();
        slidingMenu.getAboveFrame().removeAllViews();
        slidingMenu.getAboveFrame().addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindContentView(int layoutResID) {
        attach();
        slidingMenu.getBehindFrame().removeAllViews();
        getLayoutInflater().inflate(layoutResID, slidingMenu.getBehindFrame(), true);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }
}
