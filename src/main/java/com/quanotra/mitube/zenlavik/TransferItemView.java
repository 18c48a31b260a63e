/*
 * Binds one row of a transfer list to a TransferItem. The constructor inflates the row layout and
 * caches its child views. update fills the name, thumbnail, type icon, duration and date.
 * updateState sets progress, size, status text, the action button and the row click from the
 * item's numeric state. update also writes into the item, copying temp_date into date and
 * formatting day and time, which updateState later reads to show the date. The owner sets the
 * action button's listener through setItemBtnClickListener, and several views are public fields
 * for outside access.
 */
package com.quanotra.mitube.zenlavik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanotra.mitube.R;
import com.quanotra.mitube.zenlavik.item.TransferItem;

import java.text.SimpleDateFormat;

public class TransferItemView {

    private Context cont;
    public ImageView img_type;
    private ProgressBar bar;
    private View view;
    public ImageView img;
    private Button btn;
    public TextView txt_date;
    private TextView txt_name;
    private TextView txt_state;
    private TextView txt_size;
    public TextView txt_duration;

    public TransferItemView(Context c, ViewGroup p) {
        cont = c;
        init(p);
    }

    public View getView() {
        return view;
    }

    /**
     * With no parent the row is inflated without parent layout params; with a parent, it supplies
     * the params, but attachToRoot false leaves adding the row to the caller.
     */
    private void init(ViewGroup p) {
        if (p == null) {
            view = LayoutInflater.from(cont).inflate(
                    R.layout.fn_adapter_downloaditem, null);
        } else {
            view = LayoutInflater.from(cont).inflate(
                    R.layout.fn_adapter_downloaditem, p, false);
        }

        img = (ImageView) view.findViewById(R.id.fn_adapter_downloaditem_img);
        img_type = (ImageView) view.findViewById(R.id.fn_adapter_downloaditem_img_type);
        txt_name = (TextView) view
                .findViewById(R.id.fn_adapter_downloaditem_txt_name);
        txt_state = (TextView) view
                .findViewById(R.id.fn_adapter_downloaditem_txt_state);
        txt_date = (TextView) view
                .findViewById(R.id.fn_adapter_downloaditem_txt_date);
        txt_size = (TextView) view
                .findViewById(R.id.fn_adapter_downloaditem_txt_size);
        txt_duration = (TextView) view
                .findViewById(R.id.fn_adapter_downloaditem_txt_duration);
        btn = (Button) view.findViewById(R.id.fn_adapter_downloaditem_btn);
        bar = (ProgressBar) view.findViewById(R.id.fn_adapter_downloaditem_bar);
    }

    public void setItemBtnClickListener(OnClickListener l) {
        btn.setOnClickListener(l);
    }

    /**
     * Reads the item's fields without null checks, apart from sourceType and imgBitmap; a null
     * bitmap falls back to the placeholder image.
     */
    public void update(TransferItem item) {
        txt_name.setText(item.name);
        if (item.imgBitmap == null) {
            img.setImageResource(R.drawable.ic_image);
        } else {
            img.setImageBitmap(item.imgBitmap);
        }
        // Only sourceType "idr" or "video" shows the video marker and the duration; a duration of
        // "-1" shows as empty text, and duration must not be null here.
        if (item.sourceType != null && (item.sourceType.equals("idr") || item.sourceType.equals("video"))) {
            img_type.setVisibility(View.VISIBLE);
            img_type.setBackgroundResource(R.drawable.list_video_index);
            txt_duration.setVisibility(View.VISIBLE);
            if (item.duration.equals("-1")) {
                txt_duration.setText("");
            } else {
                txt_duration.setText(item.duration);
            }
            // Runs once per item, since after date is copied from temp_date the date == 0 test
            // fails on later calls. date is formatted as epoch milliseconds in the default time
            // zone, and day and time are joined with a full-width space. The date is not shown in
            // states 6 and 2, where updateState also hides it.
            if (item.temp_date != -99 && item.date == 0) {
                item.date=item.temp_date;
                item.day = new SimpleDateFormat("yyyy/MM/dd").format(item.date);
                item.time = new SimpleDateFormat("HH:mm").format(item.date);
                if (item.state != 6 && item.state != 2) {
                    txt_date.setText(item.day + "　" + item.time);
                    txt_date.setVisibility(View.VISIBLE);
                }
            }
        }  else if (item.sourceType != null && item.sourceType.equals("thumb")){
            img_type.setVisibility(View.VISIBLE);

            img_type.setBackgroundResource(android.R.drawable.ic_menu_camera);
            // Thumbnails hide the duration but still set its text to "-1", which can be read
            // through the public field.
            txt_duration.setVisibility(View.INVISIBLE);
            txt_duration.setText("-1");
            if (item.temp_date != -99 && item.date == 0) {
                item.date=item.temp_date;
                item.day = new SimpleDateFormat("yyyy/MM/dd").format(item.date);
                item.time = new SimpleDateFormat("HH:mm").format(item.date);
                if (item.state != 6 && item.state != 2) {
                    txt_date.setText(item.day + "　" + item.time);
                    txt_date.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Any other or null sourceType hides the type icon and the duration and leaves the
            // item's date fields untouched.
            img_type.setVisibility(View.INVISIBLE);
            txt_duration.setVisibility(View.INVISIBLE);
            txt_duration.setText("-2");
        }

    }

    /**
     * A null item is ignored. Progress and size are pushed first for every state, even where the
     * bar or the size text is then hidden.
     */
    public void updateState(final TransferItem item) {
        if (item == null) {
            return;
        }
        if (view != null) {
            updateProgress(item.progress);
            updateSizeView(item.sizeNow);

            // States 2 and 6 show the progress bar and hide the date, and only 2 also shows the
            // size. All other handled states hide the bar and show the date once update has set
            // one. State 3 gets the arrow button, 4 and 8 the reload button, and 7 hides the
            // button; the rest get the delete button. An unknown state leaves the views as they
            // were.
            switch (item.state) {
                case 1:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_wait_download));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_delete);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    bar.setVisibility(View.VISIBLE);
                    txt_date.setVisibility(View.GONE);
                    txt_state.setText(getString(R.string.string_transfer_downloading));
                    txt_size.setVisibility(View.VISIBLE);
                    btn.setBackgroundResource(R.drawable.list_delete);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_downloaded));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_arrow);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_downloaded_yet));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_reload);
                    btn.setVisibility(View.VISIBLE);
                    break;

                case 5:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_wait_upload));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_delete);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    bar.setVisibility(View.VISIBLE);
                    txt_date.setVisibility(View.GONE);
                    txt_state.setText(getString(R.string.string_transfer_uploading));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_delete);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_uploaded));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setVisibility(View.INVISIBLE);
                    break;
                case 8:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_uploaded_yet));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_reload);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_share_message));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_delete);
                    btn.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    bar.setVisibility(View.INVISIBLE);
                    if (item.date != 0) {
                        txt_date.setText(item.day + "　" + item.time);
                        txt_date.setVisibility(View.VISIBLE);
                    }
                    txt_state.setText(getString(R.string.string_transfer_not_exist));
                    txt_size.setVisibility(View.INVISIBLE);
                    btn.setBackgroundResource(R.drawable.list_delete);
                    btn.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Only downloaded items react to a click on the row.
            if (item.state == 3) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        item.itemSelected();
                    }
                });
            } else {
                // Clearing matters when a row view is reused for an item in another state, so a
                // stale listener cannot fire.
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * The value goes straight to the bar; nothing happens before a view exists.
     */
    public void updateProgress(int progressPercent) {
        if (view != null) {
            bar.setProgress(progressPercent);
        }
    }

    public void updateSizeView(long size_byte) {
        // Integer division to KB comes first: 512000 bytes gives 500 KB, and 2560000 gives 2500,
        // shown as 2500/1024, or "2.4 MB". The division truncates toward zero, so only sizes of
        // -1024 bytes or less give the empty text.
        long size = size_byte / 1024;
        if (view != null) {
            String size_s;
            if (size < 0) {
                size_s = "";
            } else if (size < 1000) {
                size_s = size + " KB";
            } else {
                size_s = String.format("%.1f MB", ((double) size / 1024));
            }

            txt_size.setText(size_s);
        }
    }

    /**
     * Resolves strings through the Context passed to the constructor.
     */
    private String getString(int resId) {
        return cont.getString(resId);
    }
}
