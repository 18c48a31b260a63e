/*
 * Wraps one inflated file-list row and fills it from an Item through update. The row shows the
 * name, date and time, sizes, a thumbnail and a selection mark. For videos it also shows the
 * duration and a resolution badge. update sets most widgets on every call, but img_full and
 * img_240p are only ever made visible here, never hidden again.
 */
package com.quanotra.mitube.zenlavik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.R;
import com.quanotra.mitube.zenlavik.item.Item;

public class ItemView {
    private Context cont;
    private View view;
    private ImageView img_divider;
    public ImageView img, img_select, img_type;
    private TextView txt_date, txt_name, txt_time;
    public TextView txt_duration;
    public ImageView img_240p;
    public ImageView img_full;
    public TextView txt_big_size;
    public TextView txt_small_size;
    private final static String STRING_DUAL_CAMERA = "Dual Camera";

    public ItemView(Context cont, ViewGroup parent){
        this.cont = cont;
        init(parent);
    }

    public View getView(){
        return view;
    }

    private void init(ViewGroup parent){
        // Without a parent, the row is inflated with no parent layout params. With one, the
        // parent's params apply, and attachToRoot false leaves adding the row to the caller, as an
        // adapter requires.
        if (parent == null) {
            view = LayoutInflater.from(cont).inflate(R.layout.fn_adapter_fileitem, null);
        } else {
            view = LayoutInflater.from(cont).inflate(R.layout.fn_adapter_fileitem, parent, false);
        }
        img = (ImageView) view.findViewById(R.id.fn_adapter_fileitem_img);
        img_select = (ImageView) view.findViewById(R.id.fn_adapter_fileitem_img_select);
        img_type = (ImageView) view.findViewById(R.id.fn_adapter_fileitem_img_type);
        img_divider = (ImageView) view.findViewById(R.id.fn_adapter_fileitem_img_divider);
        txt_name = (TextView) view.findViewById(R.id.fn_adapter_fileitem_txt_name);
        txt_date = (TextView) view.findViewById(R.id.fn_adapter_fileitem_txt_date);
        txt_time = (TextView) view.findViewById(R.id.fn_adapter_fileitem_txt_time);
        txt_duration = (TextView) view.findViewById(R.id.fn_adapter_fileitem_txt_duration);
        img_240p = (ImageView) view.findViewById(R.id.fn_adapter_fileitem_img_240p);
        img_full = (ImageView) view.findViewById(R.id.fn_adapter_fileitem_img_full);
        txt_big_size = (TextView) view.findViewById(R.id.fn_adapter_fileitem_txt_big_size);
        txt_small_size = (TextView) view.findViewById(R.id.fn_adapter_fileitem_txt_small_size);
    }

    public void update(Item item) {
        txt_name.setText(item.name);

        // Three cases, checked in order: an item with extra filePaths shows the dual camera label,
        // a device file on the ait platform shows no date, and anything else shows its day and
        // time.
        if (!((item.filePaths == null) || (item.filePaths.isEmpty()))) {
            txt_date.setText(STRING_DUAL_CAMERA);
            txt_time.setText("");
        } else if (!isPhonePath(item.path)
                && FNSet.getDevicePlatform().equals("ait")) {
            // device files on this platform show no date or time
            txt_date.setText("");
            txt_time.setText("");
        }else {
            txt_date.setText(item.day);
            txt_time.setText(item.time);
        }

        // Rows directly below a title hide their divider line.
        img_divider.setVisibility((item.isbelowTitle)? View.GONE : View.VISIBLE);
        txt_big_size.setVisibility(View.VISIBLE);
        txt_big_size.setText(item.getSizeFormat(item.size));
        // A negative small_size means there is no second size. Otherwise it is shown as text,
        // which for videos is swapped below for the 240p badge.
        if (item.small_size >= 0) {
            txt_small_size.setVisibility(View.VISIBLE);
            txt_small_size.setText(item.getSizeFormat(item.small_size));
        }

        img_select.setVisibility((item.flag_select)? View.VISIBLE : View.INVISIBLE);
        // Falls back to a stock image icon while no thumbnail bitmap is loaded.
        if(item.imgBitmap == null) {
            img.setImageResource(R.drawable.ic_image);
        } else {
            img.setImageBitmap(item.imgBitmap);
        }

        // Types idr and video count as videos: they get the type icon, the duration unless it is
        // the string -1, and a resolution badge.
        if(item.type != null && (item.type.equals("idr") || item.type.equals("video"))) {
            img_type.setVisibility(View.VISIBLE);
            img_type.setBackgroundResource(R.drawable.list_video_index);
            if (!"-1".equals(item.duration)) {
                txt_duration.setVisibility(View.VISIBLE);
                txt_duration.setText(item.duration);
            }
            // These are substring tests checked in the order 720, 1080, 1296, and the first match
            // wins. A match hides the big size text; for example, 1280x720 gives the HD badge.
            if (item.resolution != null && item.resolution.contains("720")) {
                txt_big_size.setVisibility(View.GONE);
                img_full.setBackgroundResource(R.drawable.index_hd);
                img_full.setVisibility(View.VISIBLE);
            } else if (item.resolution != null && item.resolution.contains("1080")) {
                txt_big_size.setVisibility(View.GONE);
                img_full.setBackgroundResource(R.drawable.index_full_hd);
                img_full.setVisibility(View.VISIBLE);
            } else if (item.resolution != null && item.resolution.contains("1296")) {
                txt_big_size.setVisibility(View.GONE);
                img_full.setBackgroundResource(R.drawable.index_super_hd);
                img_full.setVisibility(View.VISIBLE);
            }

            if (item.small_size >= 0) {
                txt_small_size.setVisibility(View.GONE);
                img_240p.setVisibility(View.VISIBLE);
            }
        } else if(item.type != null && item.type.equals("thumb")) {
            img_type.setVisibility(View.VISIBLE);
            img_type.setBackgroundResource(android.R.drawable.ic_menu_camera);
            txt_duration.setVisibility(View.INVISIBLE);
            // Thumb rows store -1 as the hidden duration text, and other non-video rows store -2.
            txt_duration.setText("-1");
        } else {
            img_type.setVisibility(View.INVISIBLE);
            txt_duration.setVisibility(View.INVISIBLE);
            txt_duration.setText("-2");
        }
    }

    /**
     * Returns true when the path contains any of the three phone folder paths as a substring, and
     * false for a null path. AllConfig's phone paths must be set first, because contains throws on
     * a null argument.
     */
    private boolean isPhonePath(String filePath) {
        boolean rc = false;

        if (null != filePath) {
            String[] phonePaths = new String[]{
                    AllConfig.PATH_PHONE_VIDEO
                    ,AllConfig.PATH_PHONE_EVENT
                    ,AllConfig.PATH_PHONE_PHOTO
            };

            for (int i = 0; i < phonePaths.length; i++) {
                if (filePath.contains(phonePaths[i])) {
                    rc = true;
                    break;
                }
            }
        }
        return rc;
    }
}
