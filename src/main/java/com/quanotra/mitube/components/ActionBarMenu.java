/*
 * Shows a list of ActionBarItem entries in a dropdown popup placed under an anchor view. Callers
 * add entries with addAction and then call show. show rebuilds the list adapter only when entries
 * were added since the last build. A row tap records the row as selectedIndex, closes the popup,
 * and passes the tapped item and its position to the registered OnItemOnClickListener. The adapter
 * reads selectedIndex and mActionItems each time it binds a row, so only the selected row shows
 * its icon.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanotra.mitube.R;

import java.util.ArrayList;

public class ActionBarMenu extends PopupWindow {
    
    /**
     * Starts at 0, so the first entry shows its icon until the user taps another row.
     */
    public int selectedIndex = 0;
    
    protected final int LIST_PADDING = 10;

    private Rect mRect = new Rect();
    
    private final int[] mLocation = new int[2];
    
    private int mScreenWidth;
    
    /**
     * Set by addAction and cleared by populateActions, so the adapter is built at most once per
     * batch of additions.
     */
    private boolean mIsDirty;

    private Context mContext;
    
    private ListView mListView;
    
    private OnItemOnClickListener mItemOnClickListener;
    
    private ArrayList<ActionBarItem> mActionItems = new ArrayList<ActionBarItem>();

    public ActionBarMenu(Context context, int width, int height) {
        mContext = context;
    
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
    
        mScreenWidth = getScreenWidth(mContext);
    
        setWidth(width);
        setHeight(height);
        // Gives the popup a non-null background. PopupWindow relies on this for outside-touch and
        // back-key dismissal.
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(LayoutInflater.from(mContext).inflate(R.layout.comm_actionbar_menu, null));
    
        initUI();
    
    } // End of ActionBarMenu()

    private void initUI() {
        mListView = (ListView) getContentView().findViewById(R.id.titlebarmenu_list);
    
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored before dismissing so the next binding of the list moves the
                // icon to this row.
                selectedIndex = position;
                dismiss();
                if (mItemOnClickListener != null) {
                    mItemOnClickListener.onItemClick(mActionItems.get(position), position);
                }
            }
        });
    }

    /**
     * Records the anchor's on-screen bounds. Its bottom edge becomes the popup's top y in both
     * placements.
     */
    public void show(View anchor, boolean bOnTop) {
        anchor.getLocationOnScreen(mLocation);
    
        mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.getWidth(), mLocation[1] + anchor.getHeight());
    
        // Entries added since the last show are only picked up here, so addAction alone does not
        // refresh a visible list.
        if (mIsDirty) populateActions();

        if (!bOnTop) {
            // With no gravity, x is measured from the screen's left edge. For a 1080 px screen and
            // a 400 px popup, x = 1080 - 10 - 200 = 870.
            showAtLocation(anchor, Gravity.NO_GRAVITY, (mScreenWidth - LIST_PADDING - (getWidth() / 2)), mRect.bottom);
        } else {
            // With centered gravity, x offset 0 places the popup in the horizontal middle, just
            // below the anchor.
            showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mRect.bottom);
        }

    }

    private void populateActions() {
        mIsDirty = false;
    
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = null;
    
                // A row view is styled only when it is first created. Recycled views keep that
                // styling, and only their text and icon are reset below.
                if (convertView == null) {
                    textView = new TextView(mContext);
                    textView.setTextColor(mContext.getResources().getColor(R.color.standard_color_white));
                    textView.setTextSize(16);
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setSingleLine(true);
                    textView.setHeight(mContext.getResources().getDimensionPixelSize(R.dimen.popmenu_item_height));
                    textView.setBackgroundResource(R.drawable.actionbar_menu_item_style);
    
                } else {
                    textView = (TextView) convertView;
                }
    
                ActionBarItem item = mActionItems.get(position);
    
                textView.setText(item.mTitle);
                textView.setCompoundDrawablePadding(10);
    
                // The icon is explicitly cleared on every other row, because recycled views may
                // still carry the icon from an earlier binding.
                if (selectedIndex == position && item.mDrawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
    
                return textView;
            }
    
            @Override
            public long getItemId(int position) {
    
                return position;
            }
    
            @Override
            public Object getItem(int position) {
    
                return mActionItems.get(position);
            }
    
            @Override
            public int getCount() {
    
                return mActionItems.size();
            }
        });
    }

    public void addAction(ActionBarItem action) {
        // Null entries are ignored, so list positions always match non-null items.
        if (action != null) {
            mActionItems.add(action);
            mIsDirty = true;
        }
    }
    
    public ActionBarItem getAction(int index) {
        // Returns null for any out-of-range index instead of throwing.
        if (index < 0 || index >= mActionItems.size())
        return null;
        
        return mActionItems.get(index);
    }
    
    public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
        mItemOnClickListener = onItemOnClickListener;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
        
    }

    public interface OnItemOnClickListener {
        public abstract void onItemClick(ActionBarItem item, int position);
    }
    
} // End of ActionBarMenu
