/*
 * Builds the folder-style row that opens the transfer screen, reusing the folder-item layout with
 * the icon and name shown and the count and hint hidden. A tap opens a TransferView for
 * folder_name when storage permission is held, adding it to MainListUtils.layout_list first, and
 * otherwise requests permission.
 */
package com.quanotra.mitube.zenlavik.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.zenlavik.TransferView;
import com.quanotra.mitube.ui.MainListUtils;

public class TransferFolder {

    private Context cont;
    private View view;

    private ImageView img;
    private TextView txt_name;
    private TextView txt_count;
    /**
     * Public and INVISIBLE after init; this class never changes it again.
     */
    public TextView txt_hint;

    public String folder_name;
    private int img_res;

    /**
     * A static counter shared by every instance and read by Folder, where any nonzero value blocks
     * opening device folders; nothing in this class changes it.
     */
    public static int count_download = 0;

    public TransferFolder(Context cont, String folder_name, int img_res) {
        this.cont = cont;
        this.folder_name = folder_name;
        this.img_res = img_res;

        init();
    }

    public View getView() {
        return view;
    }

    private void init() {
        view = LayoutInflater.from(cont).inflate(R.layout.fn_adapter_folderitem, null);
        img = view.findViewById(R.id.fn_adapter_folderitem_img);
        txt_name = view.findViewById(R.id.fn_adapter_folderitem_txt_name);
        txt_count = view.findViewById(R.id.fn_adapter_folderitem_txt_count);
        txt_hint = view.findViewById(R.id.fn_adapter_folderitem_txt_hint);

        img.setBackgroundResource(img_res);
        txt_name.setText(folder_name);
        txt_count.setVisibility(View.GONE);
        txt_hint.setVisibility(View.INVISIBLE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainListActivity.hasStoragePermission) {
                    // Unlike Folder, this path has no download or busy gate, only the
                    // storage-permission check.
                    View layout_view = new TransferView(cont, folder_name).getView();
                    MainListUtils.layout_list.add(new Object[]{"TransferView", layout_view});
                    MainListActivity.wla.setContentView(layout_view);
                } else {
                    // The permission request is skipped while the activity is finishing, and the
                    // tap then does nothing.
                    if (!MainListActivity.wla.isFinishing()) {
                        MainListActivity.wla.checkPermission(true);
                    }
                }

            }
        });
    }
}
