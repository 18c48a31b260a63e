/*
 * Shows the list of queued transfers saved in shared preferences as one row per item, and keeps
 * those rows current from messages posted to a main-thread Handler. getView inflates the layout
 * lazily and starts a background load that rebuilds TransferItem objects from preference records.
 * The load hands its names back through the Handler, which redraws the rows. Other code then
 * pushes thumbnail, state and progress updates by name through sendHandlerMessage. The static
 * instance map, the static name list and FNSet's shared item map are shared with other screens,
 * and sendHandlerMessage does nothing until getView has run.
 */
package com.quanotra.mitube.zenlavik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.zenlavik.item.TransferItem;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.ui.MainListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TransferView
{
    private static final String TAG = "Zenlavik";
    private static final String CLASS = "TransferView";

    /**
     * Message codes for mHandler. HANDLER_FLASH_VIEW (0) also serves as the key under which the
     * current instance is stored in transferview.
     */
    public static final int HANDLER_FLASH_VIEW = 0, HANDLER_UPDATE_ITEM = 1, HANDLER_BACK = 2, HANDLER_DIALOG_NOT_EXIST = 3, HANDLER_UPDATE_ITEM_STATE = 4, HANDLER_UPDATE_ITEM_PROGRESS = 5;
    /**
     * Holds the most recently constructed instance under key HANDLER_FLASH_VIEW, so other classes
     * and dialog callbacks can reach it. HANDLER_BACK removes it.
     */
    public static HashMap<Integer, TransferView> transferview = new HashMap<Integer, TransferView>();
    /**
     * Ordered names of the rows to display, shared by every instance. It is filled on the main
     * thread from the background load and drives freshList.
     */
    public static ArrayList<String> list = new ArrayList<String>();

    public MTActionBar actionBar;
    private Context cont;
    private String folder_name;
    private View view;
    /**
     * Set by HANDLER_BACK so that the background load and an in-progress thumbnail pass stop early
     * once the screen is left.
     */
    private boolean stop_load = false;
    private LinearLayout listLayout;
    /**
     * Row views keyed by item name, so handler updates that carry only a name can find their row.
     * It is rebuilt whenever freshList runs.
     */
    private HashMap<String, TransferItemView> transferItemViewList = new HashMap<String, TransferItemView>();
    private Button btn_clear;//fn_upload_view_btn_clear

    private Handler mHandler;

    /**
     * Registering in transferview here means the newest instance replaces any earlier one as the
     * target of static lookups.
     */
    public TransferView(Context context, String name)
    {
        cont = context;
        folder_name = name;
        transferview.put(HANDLER_FLASH_VIEW, this);
    }


    /**
     * Builds the UI on the first call only. Later calls return the same view, and the Handler
     * exists only after this first call.
     */
    public View getView()
    {
        if(view == null)
        {
            init();
        }
        return view;
    }

    private void init()
    {
        view = LayoutInflater.from(cont).inflate(R.layout.fn_upload_view, null);
        actionBar = (MTActionBar) view.findViewById(R.id.actionBar);
        listLayout = (LinearLayout) view.findViewById(R.id.fn_upload_view_lv);
        btn_clear = (Button) view.findViewById(R.id.fn_upload_view_btn_clear);

        // Shows the total notification count from the main activity's notification manager as the
        // action bar prompt.
        actionBar.setPrompt(Public.getNotificationMgr(MainListActivity.wla).getTotalNotificationCount());

        // Handler created here, on the thread running init, so all row updates, dialogs and list
        // mutations are serialized through its queue.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // getData never returns null, so messages sent with a null bundle still read
                // defaults such as "-99" for the name and find no item.
                final Bundle bundle = msg.getData();
                TransferItem transferitem;
                switch(msg.what)
                {
                    // Returns to the previous screen by showing the second-to-last saved layout
                    // and dropping the last one. The instance is then unregistered so static
                    // callers stop targeting it.
                    case HANDLER_BACK://返回鍵
                        stop_load = true;
                        try
                        {
                            MainListActivity.wla.setContentView((View) MainListUtils.layout_list.get(MainListUtils.layout_list.size() - 2)[1]);
                            MainListUtils.layout_list.remove(MainListUtils.layout_list.size() - 1);
                        }
                        catch(ArrayIndexOutOfBoundsException e)
                        {
                            Log.e(TAG, e.toString());
                            e.printStackTrace();
                        }

                        transferview.remove(HANDLER_FLASH_VIEW);
                        break;
                    case HANDLER_FLASH_VIEW://刷新畫面
                        // Rebuilds the rows from the current list. The loading indicator turned on
                        // inside FlashScreenView is switched off only on this path, not on the
                        // direct call from init.
                        FlashScreenView();
                        actionBar.showLoading(false);
                        break;
                    case HANDLER_UPDATE_ITEM://更新影片項目
                        // Items are looked up by the name in the bundle. Unknown names are
                        // ignored, and so is the row update when the row no longer exists.
                        transferitem = FNSet.list_transferitem.get(bundle.getString("name", "-99"));
                        if(transferitem != null)
                        {
                            transferitem.imgBitmap = (Bitmap) bundle.getParcelable("bitmap");
                            transferitem.sourceType = bundle.getString("type", "other");
                            // Duration is filled only while still unknown (null or "-1") and only
                            // when the message carries a real value. For example, 125 seconds
                            // becomes "02:05" through format_time.
                            if((transferitem.duration == null || transferitem.duration.equals("-1")) && bundle.getInt("duration") != -1)
                                transferitem.duration = format_time(bundle.getInt("duration"));
                            transferitem.temp_date = bundle.getLong("date", -99);
                            TransferItemView transferItemView = transferItemViewList.get(transferitem.name);
                            if(transferItemView != null)
                            {
                                transferItemView.update(transferitem);
                            }
                        }
                        break;
                    case HANDLER_UPDATE_ITEM_STATE:
                        transferitem = FNSet.list_transferitem.get(bundle.getString("name", "-99"));
                        if(transferitem != null)
                        {
                            TransferItemView transferItemView = transferItemViewList.get(transferitem.name);
                            if(transferItemView != null)
                            {
                                transferItemView.updateState(transferitem);
                            }
                        }
                        break;
                    case HANDLER_UPDATE_ITEM_PROGRESS:
                        transferitem = FNSet.list_transferitem.get(bundle.getString("name", "-99"));
                        if(transferitem != null)
                        {
                            TransferItemView transferItemView = transferItemViewList.get(transferitem.name);
                            if(transferItemView != null)
                            {
                                // Progress messages carry only the name. The progress and current
                                // size are read from the shared TransferItem, which the sender is
                                // expected to have updated first.
                                transferItemView.updateProgress(transferitem.progress);
                                transferItemView.updateSizeView(transferitem.sizeNow);
                            }
                        }
                        break;
                    // Reports whether an item's source is missing. A missing source marks the item
                    // with state 10 and asks the user whether to drop it. Otherwise the item is
                    // set to state 1 and the transfer check restarts.
                    case HANDLER_DIALOG_NOT_EXIST:
                        final String name = bundle.getString("name");
                        if(bundle.getBoolean("notExist"))
                        {
                            if(FNSet.list_transferitem.get(name) != null)
                            {
                                FNSet.list_transferitem.get(name).setState(10);
                            }
                            // Only one FNSet dialog is kept open at a time. Any earlier one is
                            // dismissed before this one is shown and stored.
                            if(FNSet.dialog != null)
                            {
                                FNSet.dialog.dismiss();
                                FNSet.dialog = null;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(cont)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.string_dialog_not_exist_msg))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Confirming removes the item everywhere it is
                                            // tracked: the stored list, its "transfer_" record,
                                            // the shared item map and the displayed list. Then the
                                            // current view is redrawn.
                                            FNSet.edit.putString("DownloadList", FNSet.downloadListWithout(name));
                                            FNSet.edit.remove("transfer_" + name);
                                            FNSet.edit.commit();
                                            FNSet.list_transferitem.remove(name);
                                            TransferView.list.remove(name);
                                            if(TransferView.transferview.get(TransferView.HANDLER_FLASH_VIEW) != null)
                                                TransferView.transferview.get(TransferView.HANDLER_FLASH_VIEW).sendHandlerMessage(TransferView.HANDLER_FLASH_VIEW, null);
                                            // When the last item is gone, the folder list is told
                                            // to refresh and the transfer screen closes itself.
                                            if(FNSet.list_transferitem.size() == 0)
                                            {
                                                if(FolderListView.folderlistview.get(0) != null)
                                                {
                                                    FolderListView.folderlistview.get(0).sendHandlerMessage(0, null);
                                                }
                                                if(TransferView.transferview.get(TransferView.HANDLER_FLASH_VIEW) != null)
                                                {
                                                    TransferView.transferview.get(TransferView.HANDLER_FLASH_VIEW).sendHandlerMessage(TransferView.HANDLER_BACK, null);
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null);
                            FNSet.dialog = builder.show();
                        }
                        else
                        {
                            if(FNSet.list_transferitem.get(name) != null)
                            {
                                FNSet.list_transferitem.get(name).setState(1);
                            }
                            FNSet.startCheckTransfer(cont, false);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };


        btn_clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The stored list is one string joined by the same separator character used for
                // splitting here. An empty string yields no names, because splitting "" would give
                // one empty entry.
                String list_download = FNSet.settings.getString("DownloadList","");
                String[] download;
                if(!list_download.equals(""))
                    download = list_download.split("　");
                else
                    download = new String[0];
                // Deletes every per-item record, then the list itself, and commits them together
                // before clearing the in-memory state.
                for(String download_name : download)
                    FNSet.edit.remove("transfer_"+download_name);
                FNSet.edit.remove("DownloadList");
                FNSet.edit.commit();
                FNSet.list_transferitem.clear();
                FNSet.clearDownloadList(true);
                // Stops the upload service and clears the current upload name, so no transfer
                // continues after the list is wiped.
                cont.stopService(new Intent(cont, YoutubeUpload.class));
                FNSet.name_upload = null;
                if(FolderListView.folderlistview.get(0) != null)
                    FolderListView.folderlistview.get(0).sendHandlerMessage(0, null);
                sendHandlerMessage(TransferView.HANDLER_BACK, null);
                FNSet.checkStartRecord();
            }
        });

        // Starting from an empty list makes the first FlashScreenView only set up the action bar.
        // The rows appear once LoadScreenView's results arrive.
        list.clear();
        FlashScreenView();
        LoadScreenView();
    }

    /**
     * Reads the stored list on a worker thread so preference parsing stays off the UI thread. The
     * shared list is changed only on the Handler's thread.
     */
    private synchronized void LoadScreenView()
    {
        list.clear();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<String> loaded = new ArrayList<String>();
                String list_download = FNSet.settings.getString("DownloadList","");
                String[] download;
                if(!list_download.equals(""))
                    download = list_download.split("　");
                else
                    download = new String[0];
                for(String download_name : download)
                {
                    // Checked per item, so leaving the screen abandons the rest of the load and
                    // skips the refresh messages below.
                    if(stop_load)
                        return;

                    // Items already in FNSet's map are reused as they are. Only missing ones are
                    // rebuilt from their "transfer_" record.
                    TransferItem transferitem = FNSet.list_transferitem.get(download_name);
                    if(transferitem == null)
                    {
                        String[] data = FNSet.settings.getString("transfer_" + download_name, "　").split("　");
                        // A six-field record uses the constructor that also takes the sixth value.
                        // Any other record is passed to the five-field constructor.
                        if(data.length == 6)
                        {
                            FNSet.list_transferitem.put(download_name, new TransferItem(cont, download_name, Long.parseLong(data[0]),
                                                                                                                data[1],
                                                                                                                data[2],
                                                                                                                Integer.valueOf(data[3]),
                                                                                                                Boolean.valueOf(data[4]),
                                                                                                                data[5]));
                        }
                        else
                        {
                            FNSet.list_transferitem.put(download_name, new TransferItem(cont, download_name, Long.parseLong(data[0]),
                                                                                                                data[1],
                                                                                                                data[2],
                                                                                                                Integer.valueOf(data[3]),
                                                                                                                Boolean.valueOf(data[4])));
                        }
                    }
                    loaded.add(download_name);
                }
                // Posting the list update before sending HANDLER_FLASH_VIEW on the same Handler
                // queues them in that order, so the redraw sees the loaded names.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run(){ list.addAll(loaded); }
                });
                sendHandlerMessage(HANDLER_FLASH_VIEW, null);
                if(FolderListView.folderlistview.get(0) != null)
                    FolderListView.folderlistview.get(0).sendHandlerMessage(0, null);
            }
        }).start();
    }

    /**
     * Runs on the Handler's thread or from init. It rebuilds the rows, then posts a
     * HANDLER_UPDATE_ITEM for each item that has both a thumbnail file and a thumbnail record.
     */
    private synchronized void FlashScreenView()
    {
        actionBar.setButtonsVisible(true, false, false, false);
        actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener()
        {
            @Override
            public void onClick(View v){ sendHandlerMessage(TransferView.HANDLER_BACK, null);}
        }, null);
        actionBar.updateTitleText(folder_name);
        actionBar.showLoading(true);

        if(list.size()!=0)
        {
            freshList();
            // Iterates over a copy so that changes to the shared list during the pass do not
            // disturb the loop.
            ArrayList<String> tempList = new ArrayList<String>(list);
            for(String download_name : tempList)
            {
                if(stop_load)
                    return;

                File thumb = new File(AllConfig.PATH_PHONE_CATCH + "/" + download_name + ".cache");
                String[] sa_thumb = FNSet.settings.getString("thm_" + download_name + ".cache", "　").split("　");
                // Only records with at least five fields are used: name, bitmap path, duration,
                // type and date, in that order.
                if (sa_thumb.length > 4)
                {
                    if(thumb.exists())
                    {
                        int duration = -1;
                        TransferItem item = FNSet.list_transferitem.get(download_name);
                        if(item!= null)
                            duration = FNSet.getDurationOfVideo(item.path_phone);
                        Bundle b = new Bundle();
                        // The row name comes from the record's first field with ".cache" removed,
                        // not from the loop variable.
                        b.putString("name", sa_thumb[0].replace(".cache",""));
                        b.putParcelable("bitmap", BitmapFactory.decodeFile(sa_thumb[1]));
                        if(duration <= 0)
                            duration = Integer.parseInt(sa_thumb[2]);
                        b.putInt("duration", duration);
                        b.putString("type", sa_thumb[3]);
                        b.putLong("date", Long.parseLong(sa_thumb[4]));
                        sendHandlerMessage(HANDLER_UPDATE_ITEM, b);
                    }
                }
            }
            // Starts the transfer check only when there is at least one row.
            FNSet.startCheckTransfer(cont, false);
        }
        FNSet.sendHandlerMessage(5);
    }

    /**
     * Clears and rebuilds every row from list, in list order. Each row's button forwards to its
     * item, and a 1-pixel divider goes before every row except the first.
     */
    private void freshList()
    {
        if(listLayout != null)
        {
            listLayout.removeAllViews();
            transferItemViewList.clear();
            for(int i=0; i<list.size(); i++)
            {
                TransferItemView transferItemView = new TransferItemView(cont, null);
                final TransferItem transferItem = FNSet.list_transferitem.get(list.get(i));
                transferItemView.setItemBtnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        transferItem.itemBtnSelected();
                    }
                });
                transferItemView.update(transferItem);
                transferItemView.updateState(transferItem);
                if(i>0)
                {
                    View divider = new View(cont);
                    divider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(cont.getResources().getColor(R.color.setting_separate_color));
                    listLayout.addView(divider);
                }
                listLayout.addView(transferItemView.getView());
                // Rows are registered under the item's own name, which is the key
                // HANDLER_UPDATE_ITEM and the other update messages look up.
                transferItemViewList.put(transferItem.name, transferItemView);
            }
        }
    }

    /**
     * Queues the message on the main-thread Handler, so it is safe to call from worker threads.
     * Before getView has run, the message is silently dropped.
     */
    public void sendHandlerMessage(int type, Bundle bundle)
    {
        if(mHandler != null)
        {
            Message m = new Message();
            m.what = type;
            m.setData(bundle);
            mHandler.sendMessage(m);
        }
    }

    private String getString(int res_id) { return MainListActivity.wla.getString(res_id); }

    /**
     * Splits whole seconds into minutes and seconds with two-digit padding. For example, 59 gives
     * "00:59" and 3600 gives "60:00", because minutes do not roll over into hours.
     */
    private String format_time(int time){
        int min = time/60;
        int sec = time%60;
        return String.format("%02d:%02d", min, sec);
    }
}
