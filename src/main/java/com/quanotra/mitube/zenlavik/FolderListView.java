/*
 * Builds the folder list screen: a vertical list of device folder rows, phone folder rows and a
 * transfer row, plus a panel asking the user to connect. Each instance registers itself in the
 * static folderlistview map, under key 1 for the album variant and key 0 otherwise. getView
 * inflates lazily through init, which creates every row object once. FlashScreenView then rebuilds
 * the visible list from the connection state and the variant, and it can be rerun through the
 * Handler. sendHandlerMessage does nothing until getView has run, because the Handler is created
 * in init.
 */
package com.quanotra.mitube.zenlavik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.zenlavik.item.Folder;
import com.quanotra.mitube.zenlavik.item.TransferFolder;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.ui.MainListUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderListView {
    private static final String CLASS = "FolderListView";
    private static final String TAG = "Zenlavik";
    /**
     * Holds at most two screens, key 0 for the main list and key 1 for the album list. A new
     * instance with the same key replaces the old one, and HANDLER_BACK removes key 1.
     */
    public static HashMap<Integer, FolderListView> folderlistview =
            new HashMap<Integer, FolderListView>();
    /**
     * Holds a single transfer row at index 0, which both FlashScreenView and the transfer-hint
     * message read.
     */
    private ArrayList<TransferFolder> list_transferfolder = new ArrayList<TransferFolder>();
    /**
     * Indices are fixed by the order of adds in init: 0 to 3 are device folders in
     * DeviceFolderType order, 4 is phone event, 5 is the album entry, 6 is phone video and 7 is
     * phone photo.
     */
    private ArrayList<Folder> list_folder = new ArrayList<Folder>();

    public final static int HANDLER_FLASH_VIEW = 0;
    public final static int HANDLER_FLASH_TRANSFER_HINT = 1;
    public final static int HANDLER_BACK = 2;

    private Context cont;
    private View view;
    private LinearLayout ll;
    public ImageView img_hint;
    private Button btn_connect;
    public TextView txt_title;
    public TextView txt_hint;
    private RelativeLayout rl;
    private Handler mHandler;
    private String folder_name;
    public MTActionBar actionBar;
    private boolean isAlbum;

    public final static int CONTROL_CLOSE = 0;
    public final static int CONTROL_CONNECT = 1;

    //constructor
    public FolderListView(Context context, String _folder_name, boolean _isAlbum) {
        cont = context;
        folder_name = _folder_name;
        isAlbum = _isAlbum;

        if (isAlbum) {
            folderlistview.put(1, this);
        } else {
            folderlistview.put(0, this);

        }
    }

    public View getView() {
        // The first call inflates the layout and builds the rows; later calls return the same
        // View, so rows are never created twice.
        if (view == null) {
            init();
        }
        return view;
    }

    //init views and some obj
    private void init() {
        view = LayoutInflater.from(cont).inflate(R.layout.fn_device_view, null);
        ll = (LinearLayout) view.findViewById(R.id.fn_device_view_ll);
        txt_title = (TextView) view.findViewById(R.id.fn_device_view_txt_title);
        txt_hint = (TextView) view.findViewById(R.id.fn_device_view_txt_hint);
        img_hint = (ImageView) view.findViewById(R.id.fn_device_view_img_hint);
        btn_connect = (Button) view.findViewById(R.id.fn_device_view_btn_connect);
        rl = (RelativeLayout) view.findViewById(R.id.fn_device_view_connect);

        actionBar = (MTActionBar) view.findViewById(R.id.actionBar);
        // The badge count is read only here and is not refreshed by FlashScreenView.
        actionBar.setPrompt(Public.getNotificationMgr(MainListActivity.wla).getTotalNotificationCount());

        // The no-argument Handler binds to the looper of the thread running init, so init must run
        // on a thread that has one, and messages are handled on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_FLASH_VIEW:
                        FlashScreenView();
                        break;
                    case HANDLER_FLASH_TRANSFER_HINT:
                        Bundle bundle = msg.getData();
                        // A missing bundle or count key gives 0, which hides the badge; a count of
                        // 3 shows the text 3.
                        int count = bundle.getInt("count");
                        TransferFolder transferfolder = list_transferfolder.get(0);
                        if (count > 0) {
                            transferfolder.txt_hint.setVisibility(View.VISIBLE);
                            transferfolder.txt_hint.setText(count + "");
                        } else {
                            transferfolder.txt_hint.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case HANDLER_BACK:
                        // Shows the View in slot 1 of the second-to-last layout_list entry and
                        // then drops the last entry, so at least two entries are required.
                        MainListActivity.wla.setContentView(
                                (View) MainListUtils.layout_list.get(MainListUtils.layout_list.size() - 2)[1]);
                        MainListUtils.layout_list.remove(MainListUtils.layout_list.size() - 1);
                        folderlistview.remove(1);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings so the user can join the device's network.
                cont.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        });

        list_transferfolder.add(new TransferFolder(cont,
                getString(R.string.string_folder_transfer), R.drawable.list_transferring));


        // Device paths are read from AllConfig when the rows are built and can be null then.
        // FlashScreenView reloads them whenever a device is connected.
        list_folder.add(new Folder(cont,
                true,
                AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.VIDEO),
                getString(R.string.string_normal),
                R.drawable.list_video));
        list_folder.add(new Folder(cont,
                true,
                AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.EVENT),
                getString(R.string.string_folder_device_event),
                R.drawable.list_event));
        list_folder.add(new Folder(cont,
                true,
                AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.PARKING),
                getString(R.string.string_folder_device_parking),
                R.drawable.list_parking));
        list_folder.add(new Folder(cont,
                true,
                AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.PHOTO),
                getString(R.string.string_folder_device_photo),
                R.drawable.list_photo));

        // Phone paths come from the static fields set by FileControl and are null if no
        // FileControl has been created yet.
        list_folder.add(new Folder(cont,
                false,
                AllConfig.PATH_PHONE_EVENT,
                getString(R.string.string_folder_phone_event),
                R.drawable.list_phone_event));
        // The album row carries a fixed marker string instead of a filesystem path.
        list_folder.add(new Folder(cont,
                false,
                "view_folder",
                getString(R.string.string_folder_phone_album),
                R.drawable.list_mivue));
        list_folder.add(new Folder(cont,
                false,
                AllConfig.PATH_PHONE_VIDEO,
                getString(R.string.string_folder_phone_video),
                R.drawable.list_phone_video));
        list_folder.add(new Folder(cont,
                false,
                AllConfig.PATH_PHONE_PHOTO,
                getString(R.string.string_folder_device_photo),
                R.drawable.list_phone_photo)) ;


        FlashScreenView();
    }


    //flash transfer screen
    private synchronized void FlashScreenView() {
        ll.removeAllViews();

        actionBar.setButtonsVisible(true, false, false, false);
        if (!isAlbum) {
            actionBar.setLeftButton(R.drawable.actionbar_style_sliding_menu, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainListActivity.wla.toggle();
                }
            }, null);

            // One specific package name shows the app name as the title, and every other package
            // shows the model name held in FNSet.
            if (!cont.getPackageName().equals("com.hella.hellasmartvision")) {
                // according to device message to set title of actionBar
                actionBar.updateTitleText(FNSet.model_name);
            } else {
                actionBar.updateTitleText(getString(R.string.app_name));
            }

            // The transfer row appears only when the stored DownloadList setting is non-empty, and
            // a tall spacer follows it.
            if (!FNSet.settings.getString("DownloadList", "").equals("")) {
                ll.addView(list_transferfolder.get(0).getView());
                addDivider(cont, true);
            }

            // 1: device connected
            if (FNSet.state_now == 1) {
                // the device rows open the folders that the connected camera reported
                for (AllConfig.DeviceFolderType type : AllConfig.DeviceFolderType.values()) {
                    list_folder.get(type.ordinal()).folder_path = AllConfig.getDeviceFolderPath(type);
                }
                //view list
                ll.addView(list_folder.get(0).getView());
                addDivider(cont, false);
                ll.addView(list_folder.get(1).getView());
                addDivider(cont, false);
                ll.addView(list_folder.get(2).getView());
                addDivider(cont, false);
                ll.addView(list_folder.get(3).getView());
                // The tall spacer here separates the four device rows from the two phone rows
                // below.
                addDivider(cont, true);
                ll.addView(list_folder.get(4).getView());
                addDivider(cont, false);
                ll.addView(list_folder.get(5).getView());
                addDivider(cont, false);
                //device state
                showConnect(CONTROL_CLOSE);
            } else {

                //view list
                ll.addView(list_folder.get(4).getView());
                // With no device connected, only rows 4 and 5 (phone event and album) are shown,
                // and the connect panel is revealed.
                addDivider(cont, false);
                ll.addView(list_folder.get(5).getView());
                addDivider(cont, false);
                //device state
                showConnect(CONTROL_CONNECT);
            }
        } else {
            actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FolderListView.this.sendHandlerMessage(HANDLER_BACK, null);
                }
            }, null);

            actionBar.updateTitleText(folder_name);

            // The album variant shows only the phone video and photo rows, indices 6 and 7, behind
            // a back button that posts HANDLER_BACK.
            ll.addView(list_folder.get(6).getView());
            addDivider(cont, false);
            ll.addView(list_folder.get(7).getView());
            addDivider(cont, false);

            showConnect(CONTROL_CLOSE);
        }
        // Sends message code 5 to FNSet after every rebuild.
        FNSet.sendHandlerMessage(5);
    }

    /**
     * true adds a 40-pixel blank spacer between groups and false adds a 1-pixel line in the
     * separator colour. Heights are raw pixels, not density-scaled.
     */
    public void addDivider(Context cont, boolean flag) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView img_divider = new ImageView(cont);
        if (flag) {
            lp.height = 40;
        } else {
            lp.height = 1;
            img_divider.setBackgroundResource(R.color.setting_separate_color);
        }

        ll.addView(img_divider, lp);
    }

    public void showConnect(int state) {
        switch (state) {
            case CONTROL_CLOSE:
                img_hint.setVisibility(View.INVISIBLE);
                btn_connect.setVisibility(View.GONE);
                txt_title.setVisibility(View.INVISIBLE);
                txt_hint.setVisibility(View.INVISIBLE);
                // The panel's height goes to 0 so it takes no space, and back to WRAP_CONTENT for
                // CONTROL_CONNECT.
                rl.getLayoutParams().height = 0;
                break;
            case CONTROL_CONNECT:
                img_hint.setVisibility(View.VISIBLE);
                btn_connect.setVisibility(View.VISIBLE);
                txt_title.setVisibility(View.VISIBLE);
                txt_title.setText(getString(R.string.string_device_no_device_msg));
                txt_hint.setVisibility(View.VISIBLE);
                txt_hint.setText(getString(R.string.string_device_hint));
                rl.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                break;
            // Any other state value leaves the panel as it is.
            default:
                break;
        }
    }

    private String getString(int resId) {
        // Strings are resolved through the activity in MainListActivity.wla rather than through
        // cont.
        return MainListActivity.wla.getString(resId);
    }

    public void sendHandlerMessage(int what, Bundle bundle) {
        // The message is dropped when init has not yet created the Handler.
        if (mHandler != null) {
            Message m = new Message();
            m.what = what;
            // A null bundle is accepted, because getData in the handler then returns an empty
            // Bundle.
            m.setData(bundle);
            mHandler.sendMessage(m);
        }
    }
}
