/*
 * Binds want records to list rows, where each record is a key-to-value map whose keys are the tag
 * constants declared below. getView fills a recycled row, hides parts whose values are missing,
 * and on every bind rebinds click handlers that open detail, reply, map, image and media screens
 * or send a follow request for that row's want id. Reply and follow counts and map coordinates are
 * read from the wants manager by want id, not from the row map. Each notifyDataSetChanged starts a
 * short background wait, then posts a message to cacheHandler, which reports to the
 * OnLoadedListener on the handler's thread.
 */
package com.quanotra.mitube.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.LocMapActivity;
import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.MediaPlayActivity;
import com.quanotra.mitube.MediaSelectActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.ShowImageActivity;
import com.quanotra.mitube.WantDetailActivity;
import com.quanotra.mitube.WantReplyActivity;
import com.quanotra.mitube.components.ListImageButton;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.FacebookUtils;
import com.quanotra.mitube.objects.ListMap;
import com.quanotra.mitube.objects.Want;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class WantsListAdapter extends BaseAdapter {
    /**
     * Message code that cacheHandler turns into an onLoaded callback; LoadingFinishThread is the
     * only sender.
     */
    private static final int _CACHE_DATA = 101;
    public static final String _TAG_WANT_ID = "_TAG_WANT_ID";                 // string
    public static final String _TAG_ACTOR_PICTURE = "_TAG_ACTOR_PICTURE";     // string
    public static final String _TAG_USERNAME = "_TAG_USERNAME";               // string
    public static final String _TAG_ACTOR_LEVEL = "_TAG_ACTOR_LEVEL";         // resource id
    public static final String _TAG_POST_TIME = "_TAG_POST_TIME";             // string
    public static final String _TAG_EDIT_COUNT = "_TAG_EDIT_COUNT";           // integer
    public static final String _TAG_OCCURRED_TIME = "_TAG_OCCURRED_TIME";     // string
    public static final String _TAG_WANT_CONTENT = "_TAG_WANT_CONTENT";       // string
    public static final String _TAG_ADDRESS = "_TAG_ADDRESS";                 // string
    public static final String _TAG_WANT_PICTURE = "_TAG_WANT_PICTURE";       // string
    public static final String _TAG_REPLY_COUNT = "_TAG_REPLY_COUNT";
    public static final String _TAG_FOLLOW_COUNT = "_TAG_FOLLOW_COUNT";

    public static final String _TAG_WANT_PICTURE_LINK = "_TAG_WANT_PICTURE_LINK";

    public static final String _TAG_STATUS_FOLLOWING = "_TAG_STATUS_FOLLOWING"; // Boolean


    public static final String _TAG_STATUS_REPORTING = "_TAG_STATUS_REPORTING";   // Boolean
    public static final String _TAG_STATUS_REPLY_LATER = "_TAG_STATUS_REPLY_LATER"; // Boolean

    /**
     * Prefix for a reply picture URL key, completed by a one-based slot number, e.g. index 0 gives
     * "_TAG_REPLY_IMAGE_1".
     */
    public static final String _TAG_REPLY_IMAGE_ = "_TAG_REPLY_IMAGE_";           // string
    /**
     * Suffix added to a reply picture key to get that slot's media type key, e.g.
     * "_TAG_REPLY_IMAGE_1_MEDIA".
     */
    public static final String _TAG_REPLY_IMAGE_MEDIA_T = "_MEDIA";              // string
    public static final String _TAG_REPLY_ATTACHMENT_ID_ = "_TAG_REPLY_ATTACHMENT_ID_";
    public static final String _TAG_REPLY_MEDIA_LINK_ = "_TAG_REPLY_MEDIA_LINK_";  // string

    /**
     * The adapter's own ListMap instance; updateAdapterData clears and refills this instance,
     * never the one passed to the constructor.
     */
    private ListMap listMap = new ListMap();
    private LayoutInflater mInflater;
    private Context context;
    private OnLoadedListener onLoadedListener;
    public ImageLoader imageLoader;
    private int layoutID;

    public WantsListAdapter(Context context, ListMap listMap, int layoutID) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Fills the adapter's own map with the caller's entries instead of keeping the caller's
        // object as the data source.
        this.listMap.addAll(listMap);
        this.layoutID = layoutID;
        this.imageLoader = ImgLoaderMgr.getImageLoader(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Lets attached views refresh first, then schedules the delayed onLoaded callback, so each
        // data change produces one onLoaded about 100 ms later.
        super.notifyDataSetChanged();

        loadingFinish();
    }

    /**
     * Replaces all rows with the wants manager's data for the given sort style and refreshes the
     * list.
     */
    public void updateAdapterData(int sortStyle) {
        listMap.clear();
        listMap.addAll(Public.getWantsMgr(context).getAdapterData(sortStyle));

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listMap == null ? 0 : listMap.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Built with no Looper argument, so it is tied to the looper of the thread that creates the
     * adapter. handleMessage, and so onLoaded, runs on that thread even though the message is sent
     * from a worker thread.
     */
    private Handler cacheHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case _CACHE_DATA:
                    onLoaded();
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rtView = null;

        // show a loading view when the record is not available
        if (listMap == null || position >= listMap.size() || listMap.get(position) == null) {
            Log.d("WantsListAdapter", " position is " + position + ", size is " + listMap.size());
            rtView = Public.getLoadingView(context);
            return rtView;
        }

        final Map<String, Object> map = listMap.get(position);

        ViewHolder holder;
        // Row views are recycled: lookups run only when a row is inflated, and the ViewHolder
        // stored as the tag is reused afterwards. Because of this, every field and listener below
        // is set on each bind so no state carries over from an earlier row.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(layoutID, null);
            holder.textWantId = (TextView) convertView.findViewById(R.id.textWantId);
            holder.imgActorPicture = (ImageView) convertView.findViewById(R.id.imageActorPicture);
            holder.textActorName = (TextView) convertView.findViewById(R.id.textActorName);
            holder.imgActorLevel = (ImageView) convertView.findViewById(R.id.imageActorLevel);
            holder.textPostTime = (TextView) convertView.findViewById(R.id.textPostTime);
            holder.textOccurredTime = (TextView) convertView.findViewById(R.id.textOccurredTime);
            holder.textContent = (TextView) convertView.findViewById(R.id.textContent);
            holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
            holder.imgAttachment = (ImageView) convertView.findViewById(R.id.imageAttachment);

            holder.btnReplyNow = (ListImageButton) convertView.findViewById(R.id.buttonReplyNow);
            holder.btnShare = (ListImageButton) convertView.findViewById(R.id.buttonShare);
            holder.btnFollow = (ListImageButton) convertView.findViewById(R.id.buttonFollow);
            holder.btnMore = (ListImageButton) convertView.findViewById(R.id.buttonMore);
            holder.btnShareToFacebook = (ListImageButton) convertView.findViewById(R.id.buttonShareToFacebook);

            holder.textReplyCount = (TextView) convertView.findViewById(R.id.textReplyCount);
            holder.imgReplyPic1 = (MTMediaView) convertView.findViewById(R.id.imageReplyPicture1);
            holder.imgReplyPic2 = (MTMediaView) convertView.findViewById(R.id.imageReplyPicture2);
            holder.imgReplyPic3 = (MTMediaView) convertView.findViewById(R.id.imageReplyPicture3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Unboxing into boolean fields means the map must hold a non-null Boolean under each
        // status key; a missing value throws a NullPointerException here.
        holder.statusFollowing = (Boolean)map.get(_TAG_STATUS_FOLLOWING);
        holder.statusReplyLater = (Boolean)map.get(_TAG_STATUS_REPLY_LATER);
        holder.statusReporting = (Boolean)map.get(_TAG_STATUS_REPORTING);

        updateTextView(holder.textWantId, map, _TAG_WANT_ID);

        String urlPic = (String)map.get(_TAG_ACTOR_PICTURE);
        // An absent or empty avatar URL falls back to a fixed drawable URI that the image loader
        // can resolve.
        if (urlPic == null || urlPic.equals("")) {  // default avatar image
            urlPic = "drawable://2130837707";
        }
        imageLoader.displayImage(urlPic, holder.imgActorPicture);

        updateTextView(holder.textActorName, map, _TAG_USERNAME);

        // The map must hold a non-null Integer resource id under _TAG_ACTOR_LEVEL, since it is
        // unboxed directly.
        holder.imgActorLevel.setImageResource((Integer)map.get(_TAG_ACTOR_LEVEL));

        updatePostTime(holder.textPostTime, map);
        updateTextView(holder.textOccurredTime, map, _TAG_OCCURRED_TIME);
        updateTextView(holder.textContent, map, _TAG_WANT_CONTENT);

        holder.textContent.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get want ID in map
                // Start WantDetailActivity
                Intent intent = new Intent(context, WantDetailActivity.class);
                // SINGLE_TOP means that if the detail screen is already on top, it receives the
                // new intent instead of being stacked again.
                intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                String wantID = (String)map.get(_TAG_WANT_ID);
                intent.putExtra("INTENT_TAG_WANT_ID", wantID);
                context.startActivity(intent);
            }
        });

        updateTextView(holder.textAddress, map, _TAG_ADDRESS);

        updateImage(holder.imgAttachment, map, _TAG_WANT_PICTURE);

        final String wantId = (String)map.get(_TAG_WANT_ID);

        // The layout may omit the reply count view, so this summary is built only when the view
        // exists.
        if (holder.textReplyCount != null) {
            Want want = Public.getWantsMgr(context).data(wantId);
            if (want != null) {
                String strReply = "";

                // A plural string is used only for counts above 1, so 0 and 1 both use the
                // singular form. Example: 2 replies and 1 follow gives the replies text formatted
                // with 2 followed directly by the follow text formatted with 1, with no separator.
                strReply = context.getString(want._replyCount > 1 ?
                        R.string.string_summary_replies :
                        R.string.string_summary_replier, want._replyCount);
                strReply += context.getString(want._followCount > 1 ?
                        R.string.string_summary_follows :
                        R.string.string_summary_follow, want._followCount);

                holder.textReplyCount.setText(strReply);
            } else {
                holder.textReplyCount.setText("");
            }
        }
        // Slots 0 to 2 map to reply media keys suffixed 1 to 3.
        updateAttachmentMedia(holder.imgReplyPic1, map, 0);
        updateAttachmentMedia(holder.imgReplyPic2, map, 1);
        updateAttachmentMedia(holder.imgReplyPic3, map, 2);

        holder.btnReplyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing unless the user is logged in; checkLoginAndHint handles the prompt.
                if (!Public.getAccount(context).checkLoginAndHint(context)) return;
                MediaSelectActivity.select(context,
                    new MediaSelectActivity.OnSelectedListener() {
                    @Override
                    public void onSelected(int selectedmediaMode, Object selectedMedia) {
                        // Mode 100 passes the selected media as a String. Modes 101 to 103 pass it
                        // as a Uri, mode 104 passes a null Uri, and any other mode is ignored.
                        switch (selectedmediaMode) {
                            case 100:
                                WantReplyActivity.wantReply(context, wantId, selectedmediaMode, (String) selectedMedia);
                                break;
                            case 101:
                                WantReplyActivity.wantReply(context, wantId, selectedmediaMode, (Uri) selectedMedia);
                                break;
                            case 102:
                                WantReplyActivity.wantReply(context, wantId, selectedmediaMode, (Uri) selectedMedia);
                                break;
                            case 103:
                                WantReplyActivity.wantReply(context, wantId, selectedmediaMode, (Uri) selectedMedia);
                                break;
                            case 104:
                                WantReplyActivity.wantReply(context, wantId, selectedmediaMode, (Uri) null);
                                break;
                            default:
                                break;
                        }
                    }
                }, true, true, true, true, true);
            }
        });

        // The checked state comes only from the map on each bind. The click itself just sends the
        // follow request and does not change the button here.
        holder.btnFollow.setChecked(holder.statusFollowing);
        holder.btnFollow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Public.getAccount(context).checkLoginAndHint( context ))
                    return;
                HttpDataExchangeLite.sendFollowRequestToServer(context, wantId);
            }
        });

        holder.btnMore.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreButtonClicked(wantId);
            }
        });
        holder.btnShareToFacebook.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! Public.getAccount(context).checkLoginAndHint( context ))
                    return;
                // The want is looked up at click time, not at bind time, so the share link
                // reflects the manager's current data.
                Want want = Public.getWantsMgr(context).data(wantId);
                if (want == null) {
                    PopupScreenUtility.showToastWithTextOnly(context, context.getString(R.string.string_invalid_user_info));
                    return;
                }
                String urlString = want._followUrl;
                FacebookUtils.sendMessageWithDialog(MainListActivity.wla, urlString);
            }
        });
        // On address click
        holder.textAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get want ID in map, then get want data from wantsMgr
                callShowMap(wantId);
            }
        });

        holder.imgAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A want whose picture is a captured map opens the map instead of the image
                // viewer. Otherwise the viewer starts only when the row has a non-empty picture
                // URL.
                if (!Public.getWantsMgr(context).isCapturedMapPicture(wantId)) {
                    Intent intent = new Intent(context, ShowImageActivity.class);
                    String imageUrl = (String)map.get(_TAG_WANT_PICTURE);
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        intent.putExtra("INTENT_TAG_IMAGE_URL", imageUrl);
                        context.startActivity(intent);
                    }
                }
                else
                    callShowMap(wantId);
            }
        });
        Log.d("WantsListAdapter", "want id " + map.get(_TAG_WANT_ID) + ", content is " + map.get(_TAG_WANT_CONTENT));
        rtView = convertView;

        return rtView;
    }

    /**
     * Opens the map screen at the want's stored location, or shows a long toast when the location
     * service check fails. Nothing opens if the wants manager has no want for the id.
     */
    private void callShowMap(String wantId) {
        if (!Public.playServiceIsAvailable(context)) {
            Public.ToastLong(context, context.getString(R.string.error_lost_google_play_service));
            // No Google Play service on this device, map is not available

        } else {
            Want want = Public.getWantsMgr(context).data(wantId);
            if (want == null) {
                Log.d("WantsListAdapter", "Failed to get want data");
                return;
            }
            // Coordinates are stored as strings in millionths of a degree, e.g. "25033000" becomes
            // 25.033. parseDouble throws on null or non-numeric text, and nothing here catches it.
            Double latitude = Double.parseDouble(want._address._latitude) / 1000000.0;
            Double longitude = Double.parseDouble(want._address._longitude) / 1000000.0;
            LocMapActivity.startLocMapActivity(context, 2, latitude, longitude);
        }
    }

    /**
     * Integers are shown as decimal text, Strings as they are, and any other type counts as empty.
     * Empty text hides the view with GONE, so it takes no layout space, and non-empty text makes
     * it visible again on recycled rows.
     */
    private void updateTextView(TextView textView, Map<String, Object> map, String key) {
        String text = "";

        Object value = map.get(key);
        if (value != null) {
            if (value instanceof Integer) {
                text = Integer.toString((Integer)value);
            } else if (value instanceof String) {
                text = (String)value;
            }
        }

        if (text != null && !text.isEmpty()) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike updateTextView, this never hides the view, and it shows an empty string when both
     * values are absent. Example: post time "3h" with edit count 2 gives "3h - " followed by the
     * edited string; an edit count of 0 or a missing count adds nothing.
     */
    private void updatePostTime(TextView textView, Map<String, Object> map) {
        String text = "";

        Object value = map.get(_TAG_POST_TIME);
        if (value != null && value instanceof String) {
            text += (String)value;
        }

        value = map.get(_TAG_EDIT_COUNT);
        if (value != null && value instanceof Integer) {
            if (((Integer)value).intValue() > 0) {
                text += " - " + context.getString(R.string.string_edited);
            }
        }

        textView.setText(text);
    }

    private void updateImage(ImageView imgView, Map<String, Object> map, String key) {
        // The value must be a String or null; any other type fails the cast.
        String urlPic = (String)map.get(key);

        final boolean showImg = (urlPic != null && !urlPic.equals(""));

        imgView.setVisibility(showImg == true ? View.VISIBLE : View.GONE);

        if (showImg == true) {
            imageLoader.displayImage(urlPic, imgView);
        }
    }
    // index: 0-2(1-3) for reply images
    private void updateAttachmentMedia(MTMediaView mediaView, final Map<String, Object> map, final int index) {
        // Builds this slot's keys from the one-based number, e.g. index 2 reads
        // "_TAG_REPLY_IMAGE_3" and "_TAG_REPLY_IMAGE_3_MEDIA".
        String image = _TAG_REPLY_IMAGE_ + Integer.toString(index+1);
        String _link = _TAG_REPLY_MEDIA_LINK_ + Integer.toString(index+1);
        String _media = (String)map.get(image+_TAG_REPLY_IMAGE_MEDIA_T);
        MTMediaView.MediaType mt;
        String urlPic = null;
        // A missing media type counts as a photo, and any value other than "photo" is shown as a
        // video.
        if (_media == null)
            _media = "photo"; // default to photo
        if (_media.equals("photo")) {
            mt = MTMediaView.MediaType.mtPhoto;
        }
        else {
            mt = MTMediaView.MediaType.mtVideo;

        }
        urlPic = (String)map.get(image);
        final boolean showImage = (urlPic != null && !urlPic.equals(""));
        if (showImage) {
            mediaView.setVisibility(View.VISIBLE);

            // The image is loaded into the view that setMediaType returns for the chosen type, not
            // into mediaView directly.
            imageLoader.displayImage(urlPic, mediaView.setMediaType(mt, true));
            // setup callback
            mediaView.setOnMediaClickListener(new MTMediaView.OnMediaClickListener() {
                @Override
                public void onMediaClick() {
                    // The want id is read from the captured map at click time. The player then
                    // gets that id plus the zero-based slot index.
                    String wantId = (String)map.get(_TAG_WANT_ID);
                    if (wantId == null || wantId.equals(""))
                        return;
                    Intent intent = new Intent(context, MediaPlayActivity.class);
                    intent.putExtra("INTENT_TAG_WANT_ID", wantId);
                    intent.putExtra("INTENT_TAG_REPLY_MEDIA_INDEX", index);
                    context.startActivity(intent);
                }
            });
        } else {
            // Clearing the listener keeps a recycled hidden slot from opening the previous row's
            // media.
            mediaView.setOnMediaClickListener(null);
            mediaView.setVisibility(View.GONE);
        }

    }

    private void onMoreButtonClicked(String wantID) {
        // The want is checked before login, so a missing want shows the invalid-data toast even to
        // a logged-out user, which differs from the share button's order.
        Want want = Public.getWantsMgr(context).data(wantID);
        if (want == null) {
            PopupScreenUtility.showToastWithTextOnly(context, context.getString(R.string.string_invalid_user_info));
            return;
        }

        if (!Public.getAccount(context).checkLoginAndHint( context ))
            return;

        PopupScreenUtility.showMoreMenuForWant(context, want);
    }

    /**
     * Caches a row's child views as the row's tag. The status fields hold the values copied from
     * the map on the latest bind.
     */
    public static class ViewHolder {
        public TextView textWantId;
        public ImageView imgActorPicture;
        public TextView textActorName;
        public ImageView imgActorLevel;
        public TextView textContent;
        public TextView textAddress;
        public TextView textOccurredTime;
        public TextView textPostTime;
        public ImageView imgAttachment;

        public ListImageButton btnReplyNow;
        public ListImageButton btnShare;
        public ListImageButton btnFollow;
        public ListImageButton btnMore;
        public ListImageButton btnShareToFacebook;

        TextView textReplyCount;
        MTMediaView imgReplyPic1;
        MTMediaView imgReplyPic2;
        MTMediaView imgReplyPic3;

        public boolean statusFollowing;
        public boolean statusReplyLater;
        public boolean statusReporting;
    }

    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    public void onLoaded() {
        if (onLoadedListener != null) {
            onLoadedListener.onLoaded();
        }
    }

    /**
     * Each call starts a new thread, so rapid data changes queue one onLoaded callback per change.
     */
    private void loadingFinish() {
        LoadingFinishThread lft = new LoadingFinishThread();
        Thread t = new Thread(lft);
        t.start();
    }

    private class LoadingFinishThread implements Runnable {

        @Override
        public void run() {
            // A freshly started thread is not interrupted here, so the check passes. An interrupt
            // during the sleep restores the interrupt flag and still lets the message be sent.
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    // Delays the callback about 100 ms after the data change so the list has time
                    // to redraw before listeners are told loading finished.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                android.os.Message message = new android.os.Message();
                message.what = _CACHE_DATA;
                // Sends the message to cacheHandler, which is how the callback gets from this
                // worker thread to the looper thread that created the adapter.
                cacheHandler.sendMessage(message);
            }
        }
    }

    /**
     * Called once per data change, after the delay, on the thread that created the adapter.
     */
    public interface OnLoadedListener {
        void onLoaded();
    }
}
