/*
 * Builds one tappable folder row and decides where a tap leads. The constructor stores the folder
 * data, and init inflates the shared folder-item layout, sets the icon and name, hides the count
 * and hint, and attaches the click handler. The handler opens a FolderListView for the
 * "view_folder" sentinel path and a FileListView for any other path. Each new screen is added to
 * MainListUtils.layout_list with its tag before it becomes the activity content. Storage
 * permission, active downloads and FileListView.can_enter decide whether a screen opens at all.
 */
package com.quanotra.mitube.zenlavik.item;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.zenlavik.FileListView;
import com.quanotra.mitube.zenlavik.FolderListView;
import com.quanotra.mitube.ui.MainListUtils;

public class Folder {

    private Context cont;
    private View view;

    private ImageView img;
    private TextView txt_name;
    private TextView txt_count;
    private TextView txt_hint;

    /**
     * Marks a folder on the connected device rather than on the phone; device folders skip the
     * storage-permission check but are blocked while any download is counted.
     */
    public boolean isDevice;
    /**
     * Either a real folder path or the literal "view_folder"; the sentinel switches the click to
     * the folder-list screen, which receives folder_name instead of a path.
     */
    public String folder_path;
    public String folder_name;
    private int img_res;

    public Folder(Context cont, boolean isDevice, String folder_path, String folder_name, int img_res) {
        this.cont = cont;
        this.isDevice = isDevice;
        this.folder_path = folder_path;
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
        // GONE removes the count from the layout entirely, while INVISIBLE keeps the hint's space
        // reserved.
        txt_count.setVisibility(View.GONE);
        txt_hint.setVisibility(View.INVISIBLE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (folder_path.equals("view_folder")) {
                    if (MainListActivity.hasStoragePermission) {
                        View layout_view = new FolderListView(cont, folder_name, true).getView();
                        MainListUtils.layout_list.add(new Object[]{"FolderListView", layout_view});
                        MainListActivity.wla.setContentView(layout_view);
                    } else {
                        // Permission is asked only while the activity is not finishing; otherwise
                        // the tap does nothing.
                        if (!MainListActivity.wla.isFinishing()) {
                            MainListActivity.wla.checkPermission(true);
                        }
                    }
                } else {
                    // TransferFolder.count_download is a static counter, and any nonzero value
                    // blocks entering device folders. The message then goes into the shared
                    // FNSet.dialog slot after any dialog already held there is dismissed.
                    if (isDevice && TransferFolder.count_download != 0) {
                        if (FNSet.dialog != null) {
                            FNSet.dialog.dismiss();
                            FNSet.dialog = null;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(cont)
                                .setMessage(cont.getString(R.string.string_access_folder_message))
                                .setPositiveButton(cont.getString(R.string.ok), null);
                        FNSet.dialog = builder.show();
                    } else if (isDevice || MainListActivity.hasStoragePermission) {
                        // can_enter is a static gate on FileListView; when it is false the tap
                        // only shows a busy toast and no screen is pushed.
                        if (FileListView.can_enter) {
                            View layout_view = new FileListView(cont, isDevice, folder_path, folder_name).getView();
                            MainListUtils.layout_list.add(new Object[]{"FileListView", layout_view});
                            MainListActivity.wla.setContentView(layout_view);
                        } else {
                            Toast.makeText(cont, cont.getString(R.string.string_toast_busy), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!MainListActivity.wla.isFinishing()) {
                            MainListActivity.wla.checkPermission(true);
                        }
                    }
                }
            }
        });
    }
}
