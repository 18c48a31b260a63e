/*
 * A ListView with pull-down-to-refresh in a header and load-more in a footer. onScroll records the
 * first visible index. Once setOnRefreshListener has enabled it, onTouchEvent drives a header
 * state machine from the finger's vertical travel and resizes the header through negative top
 * padding. The footer keeps its own state in _mPullState: a drag while the last row is visible
 * arms it, and either a settled scroll or a tap on the footer calls loadMoreData, which asks the
 * OnLoadMoreDataListener for the next page. onRefreshComplete and changeFooterViewState reset the
 * two state machines after the caller's work finishes.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotra.mitube.R;

import junit.framework.Assert;

public class MTListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Shared state codes. The header moves between DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and
	 * REFRESHING; the footer's _mPullState uses DONE, RELEASE_To_REFRESH and LOADING.
	 */
	private final static int RELEASE_To_REFRESH = 0;  

    private final static int PULL_To_REFRESH = 1;  

    private final static int REFRESHING = 2;  

    private final static int DONE = 3;  

    private final static int LOADING = 4;  
    

    // 实际的padding的距离与界面上偏移距离的比例  
    private final static int RATIO = 3;  

    private LinearLayout headView;  

    private TextView tipsTextView;  

    /**
     * Each MTListView has its own footer view, and its click listener points at that list.
     */
    private View _viewFooter = null;

    /**
     * The footer's own arrow and tip, taken from a second inflation of the header layout, so they
     * are separate from the header's arrowImageView and tipsTextView.
     */
    private ImageView _arrowImageView;

    private TextView _tipsTextView;
    
    private ImageView arrowImageView;  

    // 用于保证startY的值在一个完整的touch事件中只被记录一次  
    private boolean isRecorded;  

    /**
     * Natural height of the header: a top padding of minus this value hides the header fully, and
     * 0 shows it fully.
     */
    private int headContentHeight;  

    /**
     * Finger Y when the gesture was first seen with the top row visible; every pull distance is
     * measured from here.
     */
    private int startY;  

    private int firstItemIndex;  

    /**
     * Header state, changed only by the touch handler and onRefreshComplete.
     */
    private int state;  

    /**
     * Set on moving into RELEASE_To_REFRESH, so that falling back to PULL_To_REFRESH plays
     * reverseAnimation; changeHeaderViewByState clears it.
     */
    private boolean isBack;  

    private OnRefreshListener refreshListener;  

    /**
     * Becomes true only in setOnRefreshListener; while false, onTouchEvent skips all header and
     * footer tracking.
     */
    private boolean isRefreshable; 

	private RotateAnimation animation;  
    private RotateAnimation reverseAnimation;  
    
    private boolean _isFooterViewEnabled;
    
    private OnLoadMoreDataListener _loadMoreListener = null;
    /**
     * Set by changeFooterViewState; decides whether an armed footer loads when scrolling settles
     * or just returns to DONE.
     */
    private boolean _hasMoreData;
    /**
     * Blocks overlapping load requests. It is set in loadMoreData and cleared when the listener
     * returns false or by changeFooterViewState.
     */
    private boolean _isLoadingNext = false;
    private int _mLastMotionY;  
    /**
     * Footer state, kept apart from the header's state.
     */
    private int _mPullState = DONE;
	
    public MTListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);  
    }  

    private void init(Context context) {
    	
    	this._isFooterViewEnabled = true;
    	
    	//header view
        LayoutInflater inflater = LayoutInflater.from(context);  

        // Inflated with no parent, so the header may have no layout params yet; measureView
        // supplies defaults in that case.
        headView = (LinearLayout) inflater.inflate(R.layout.mtlistview_header, null);  

        arrowImageView = (ImageView) headView  
                .findViewById(R.id.head_arrowImageView);  
        arrowImageView.setMinimumWidth(70);  
        arrowImageView.setMinimumHeight(50);  
        tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);  

        // Measuring before layout gives the height needed to hide the header with negative padding
        // straight away.
        measureView(headView);  
        headContentHeight = headView.getMeasuredHeight();  

        headView.setPadding(0, -1 * headContentHeight, 0, 0);  

        headView.invalidate();  

        // The header is added with no data and is not selectable.
        addHeaderView(headView, null, false);  
        
        setOnScrollListener(this);  

        // Turns the arrow about its centre from 0 to -180 degrees in 250 ms and keeps the end
        // pose; reverseAnimation turns it back in 200 ms.
        animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
        animation.setInterpolator(new LinearInterpolator());  
        animation.setDuration(250);  
        animation.setFillAfter(true);  

        reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
        reverseAnimation.setInterpolator(new LinearInterpolator());  
        reverseAnimation.setDuration(200);  
        reverseAnimation.setFillAfter(true);
		
        this.state = DONE;
        this.isRefreshable = false;
		this._hasMoreData = false;
		
		// The footer reuses the header layout, so its arrow and tip views have the same ids as the
		// header's.
		this._viewFooter = inflater.inflate(R.layout.mtlistview_header, null);
        this._arrowImageView = (ImageView) _viewFooter
                .findViewById(R.id.head_arrowImageView);  
        _arrowImageView.setMinimumWidth(70);  
        _arrowImageView.setMinimumHeight(50);  
        this._tipsTextView = (TextView) _viewFooter.findViewById(R.id.head_tipsTextView);  

		//footer view
		
		this._viewFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("MainListUtils", "Click footer bar");
				// The footer text is updated only when loadMoreData passed the request on, that is
				// when a listener is set and no load is running.
				if(MTListView.this.loadMoreData()) {
					MTListView.this.changeFootViewByState();
				}
			}
		});
		// The footer starts as plain "more" text with no arrow.
		this._arrowImageView.setVisibility(ImageView.GONE);
		this._tipsTextView.setVisibility(TextView.VISIBLE);
		this._tipsTextView.setText(context.getString(R.string.string_more));
		
    }
    
    @Override  
    public void onScroll(AbsListView view, int firstVisibleItem,  
            int visibleItemCount, int totalItemCount) {  
        // A value of 0 means the header row is the first visible position, which onTouchEvent
        // requires before it records startY.
        this.firstItemIndex = firstVisibleItem;  
    }  

    @Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) { 
		// Loads only when a drag has armed the footer. With no more data the footer returns to
		// DONE; otherwise it is set to LOADING, and loadMoreData drops it to DONE if the listener
		// returns false.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && _mPullState == RELEASE_To_REFRESH) {
			_mLastMotionY = 0;
			if (_hasMoreData) {
				_mPullState = LOADING;
				loadMoreData();
			} else {
				_mPullState = DONE;
			}
			changeFootViewByState();
			Log.i("onScrollStateChanged", "state changed to LOADING");
		}
	     
    }
    
    

    @Override  
    public boolean onTouchEvent(MotionEvent event) {
    	// junit's Assert throws if the event is null.
    	Assert.assertNotNull(event);

    	if(this.isRefreshable) {
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            // Records the start once per gesture, and only when the list is at its top.
            if (firstItemIndex == 0 && !isRecorded) {  
                isRecorded = true;  
                startY = (int) event.getY();  
            }  

            break;  

        case MotionEvent.ACTION_UP: 
        	// A release in PULL_To_REFRESH snaps the header back, and a release in
        	// RELEASE_To_REFRESH starts refreshing and calls the listener. While REFRESHING,
        	// releases change nothing until onRefreshComplete.
        	if(state != REFRESHING && state != LOADING) {
        		if (state == PULL_To_REFRESH) {  
	                state = DONE;  
	                changeHeaderViewByState();  
	            }  
	  
	            if (state == RELEASE_To_REFRESH) {  
	                state = REFRESHING;  
	                changeHeaderViewByState();  
	                onRefresh();  
	            }

        	}
            

            // Cleared for each gesture, so the next touch records a fresh startY.
            isRecorded = false;  
            isBack = false;  

            break;  

        case MotionEvent.ACTION_MOVE: 
        	final int y = (int) event.getY();
        	// the list is scrolled to its last item: arm the footer
        	if(_isFooterViewEnabled && _mPullState == DONE && this.getLastVisiblePosition() == getCount() - 1) {
    			// ListView's getCount includes header and footer rows, so this is true when the
    			// final row is on screen; the footer is armed only from DONE.
    			this._mLastMotionY = y;
    			_mPullState = RELEASE_To_REFRESH;
    			changeFootViewByState();
    			Log.i("onTouch", "state changed to RELEASE_To_REFRESH");
    		}

            // A move can also record the start when the gesture began lower down and the list
            // reached its top during the drag.
            if (!isRecorded && firstItemIndex == 0) {  
                isRecorded = true;  
                startY = y;  
            }  

            if (state != REFRESHING && isRecorded && state != LOADING) {  
                // 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动  
                if (state == RELEASE_To_REFRESH) {  

                    setSelection(0);  

                    // 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步  
                    if (((y - startY) / RATIO < headContentHeight)  
                            && (y - startY) > 0) {  
                        // For example, with headContentHeight 60 a drag of 150 px gives 150 / 3 =
                        // 50, below 60, so the state falls back to PULL_To_REFRESH.
                        state = PULL_To_REFRESH;  
                        changeHeaderViewByState();  
                    }  
                    // 一下子推到顶了  
                    else if (y - startY <= 0) {  
                        state = DONE;  
                        changeHeaderViewByState();  
                    } 
                } 
                
                // 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态  
                if (state == PULL_To_REFRESH) {  

                    setSelection(0);  

                    // 下拉到可以进入RELEASE_TO_REFRESH的状态  
                    if ((y - startY) / RATIO >= headContentHeight) {  
                        // Crossing needs a drag of RATIO times the header height; with a 60 px
                        // header that is 180 px (180 / 3 = 60).
                        state = RELEASE_To_REFRESH;  
                        isBack = true;  
                        changeHeaderViewByState();  
                    }
                    //up to timeline top
                    else if (y - startY <= 0) {  
                        state = DONE;  
                        changeHeaderViewByState();  
                    }  
                }  
  
                // DONE状态下  
                if (state == DONE) {  
                    // Any downward move from the recorded start begins a pull.
                    if (y - startY > 0) {  
                        state = PULL_To_REFRESH;  
                        changeHeaderViewByState();  
                    }  
                } 

                // 更新headView的size  
                if (state == PULL_To_REFRESH) {  
                    // Top padding grows by one third of the drag; with a 60 px header and a 90 px
                    // drag it is -60 + 30 = -30, so half the header shows.
                    headView.setPadding(0, -1 * headContentHeight  
                            + (y - startY) / RATIO, 0, 0);  
  
                }  
                // 更新headView的paddingTop  
                if (state == RELEASE_To_REFRESH) {  
                    // Same formula past the threshold, where padding turns positive; for example a
                    // 240 px drag gives 80 - 60 = 20 px of space above the header.
                    headView.setPadding(0, (y - startY) / RATIO  
                            - headContentHeight, 0, 0);  
                }  
            }
            break;  
        }
        
    	}

        // The event is always passed on, so normal list scrolling keeps working during a pull.
        return super.onTouchEvent(event);  
    }  

    /**
     * Makes the header's arrow, tip text and padding match state; it is called after every header
     * state change.
     */
    private void changeHeaderViewByState() {  
        switch (state) {  
        case RELEASE_To_REFRESH:  
            arrowImageView.setVisibility(View.VISIBLE);  
            tipsTextView.setVisibility(View.VISIBLE); 

            arrowImageView.clearAnimation();  
            arrowImageView.startAnimation(animation);//toup

            tipsTextView.setText(getResources().getString(  
                    R.string.release_to_refresh));
            break;  

        case PULL_To_REFRESH:
            tipsTextView.setVisibility(View.VISIBLE);  
            arrowImageView.clearAnimation();  
            arrowImageView.setVisibility(View.VISIBLE);  

            // 是由RELEASE_To_REFRESH状态转变来的  
            if (isBack) { 
		    	isBack = false;
                arrowImageView.clearAnimation();  
                arrowImageView.startAnimation(reverseAnimation);//todown

                tipsTextView.setText(getResources().getString(  
                        R.string.pull_down_to_refresh));  
            } else { 
                tipsTextView.setText(getResources().getString(  
                        R.string.pull_down_to_refresh));  
            }  
            break;  

        // Padding 0 keeps the whole header visible while the refresh runs.
        case REFRESHING:  

            headView.setPadding(0, 0, 0, 0);  

            arrowImageView.clearAnimation();  
            arrowImageView.setVisibility(View.GONE);  
            tipsTextView.setText(getResources().getString(R.string.loading));  
            break;  
        // Hides the header again and resets the arrow image.
        case DONE:  
            headView.setPadding(0, -1 * headContentHeight, 0, 0);  

           arrowImageView.clearAnimation();  
            arrowImageView.setImageResource(R.drawable.refresh_down);  
            tipsTextView.setText(getResources().getString(  
                    R.string.pull_down_to_refresh));  
            break;  
        }  
    }  
    
    
  
    /**
     * A listener enables touch tracking, including the footer arming in ACTION_MOVE.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {  
        this.refreshListener = refreshListener;  
        isRefreshable = true;  
    }  

    public interface OnRefreshListener {  
        public void onRefresh();  
    }  

    /**
     * Until this is called after a refresh, state stays REFRESHING and touch handling ignores new
     * pulls.
     */
    public void onRefreshComplete() {  
        state = DONE;  
        changeHeaderViewByState();  
    }  

    private void onRefresh() {  
        if (refreshListener != null) {  
            refreshListener.onRefresh();  
        }
    }  

    // 此处是“估计”headView的width以及height  
    private void measureView(View child) {
        // With no params, the view is measured as match-parent width and wrap-content height. A
        // zero-size width spec and an UNSPECIFIED height for non-positive heights let it report
        // its natural height.
        ViewGroup.LayoutParams p = child.getLayoutParams();  
        if (p == null) {  
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);  
        }  
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);  
        int lpHeight = p.height;  
        int childHeightSpec;  
        if (lpHeight > 0) {  
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,  
                    MeasureSpec.EXACTLY);
        } else {  
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,  
                    MeasureSpec.UNSPECIFIED);  
        }  

        child.measure(childWidthSpec, childHeightSpec);
    } 
    
    
    
    
	/**
	 * Accepts only a BaseAdapter and passes it straight to ListView.
	 */
	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}
    
	//footer
	private void changeFootViewByState() {
		// Footer counterpart of changeHeaderViewByState; PULL_To_REFRESH and REFRESHING have no
		// case and leave the footer as it is.
		switch (this._mPullState) {
		case RELEASE_To_REFRESH:
			this._arrowImageView.setVisibility(View.VISIBLE);
			this._tipsTextView.setVisibility(View.VISIBLE); 

			this._arrowImageView.clearAnimation();  
			this._arrowImageView.startAnimation(reverseAnimation);

			this._tipsTextView.setText(getResources().getString(  
                    R.string.release_to_refresh));
			break;
		case DONE:
			this._arrowImageView.clearAnimation();
			this._arrowImageView.setImageResource(R.drawable.refresh_down);
			this._arrowImageView.setVisibility(View.GONE);
			this._tipsTextView.setText(getContext().getString(R.string.string_more));
			break;
	        
		case LOADING:
			this._arrowImageView.clearAnimation();  
			this._arrowImageView.setVisibility(View.GONE);  
			this._tipsTextView.setText(getResources().getString(R.string.loading));  
            break;
		
		}
		
	}
	
    public interface OnLoadMoreDataListener {
        public boolean onLoadMoreData();
    } 
    
    public void setOnLoadMoreDataListener(OnLoadMoreDataListener loadMoreListener) {
        _loadMoreListener = loadMoreListener;
    }
    
    /**
     * Returns true whenever the request reached the listener, even if the listener returned false;
     * in that case the guard and state are reset at once. When it returns true, the guard stays
     * set and the footer stays LOADING until changeFooterViewState.
     */
    public boolean loadMoreData() {
    	if(_loadMoreListener != null && !_isLoadingNext) {
    		_isLoadingNext = true;
    		if(_mPullState != LOADING)_mPullState = LOADING;
			if(!_loadMoreListener.onLoadMoreData()) {
				_isLoadingNext = false;
				_mPullState = DONE;
			}			
    		return true;
    	}
    	
		return false;
	}
    
    /**
     * Called after a page loads. It removes the footer and adds it back only when isShown is true,
     * resets the text, clears the load guard and sets DONE. For example, false on the last page
     * drops the footer, and later settled scrolls stay at DONE.
     */
    public void changeFooterViewState(boolean isShown) {
    	removeFooterView(_viewFooter);
    	// If the footer layout has no textViewMore view, the text reset is skipped.
    	TextView moreByFooter = (TextView) _viewFooter.findViewById(R.id.textViewMore);
		if (moreByFooter != null)
		{
			moreByFooter.setText(getContext().getString(R.string.string_more));
		}
    	if(isShown && getFooterViewsCount() == 0) {
    		addFooterView(_viewFooter);
    	} 
    	this._hasMoreData = isShown;
    	_mPullState = DONE;
    	_isLoadingNext = false;
    	this.changeFootViewByState();
    }
    
    /**
     * When disabled, drags no longer arm the footer, but a tap on it still loads.
     */
    public void set_isFooterViewEnabled(boolean isFooterViewEnabled) {
		this._isFooterViewEnabled = isFooterViewEnabled;
	}
}
