/*
 * Lets the user write a new text or edit an existing one, limited to 150 weighted units, and posts
 * it to the server, then reacts to the server's feedback broadcast. onCreate reads the mode from
 * the intent as a TextType ordinal, reads the share, want and reply ids, prepares the action bar
 * and editor, and registers RequestResponseReceiver for BC_HTTP_POST_FEEDBACK. The text watcher
 * trims input that goes over the limit, refreshes the remaining-count label and enables the post
 * button only for non-empty text. Posting builds one PostData.PostParam whose type code and id key
 * depend on the mode and on which ids are present, then shows a progress dialog. The receiver
 * later dismisses that dialog and either shows a failure alert or finishes with the result,
 * broadcast or follow-up screen that matches the type code.
 */
package com.quanotra.mitube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.util.HashMap;

 public class EditTextActivity extends BaseActivity {
    private static final String LOG_TAG = "EditTextActivity";
    private MTActionBar actionBar;
    private ProgressDialog postProgressDialog;
    private EditText editContent;
    private TextView remainTextCount;
    /**
     * Ids from the launching intent. startRequestTask sends only the first non-empty one, checking
     * want, then share, then reply.
     */
    private String shareId;
    private String replyId;
    private String wantId;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the post's feedback is received for
     * as long as the screen lives.
     */
    private RequestResponseReceiver requestResponseReceiver;

    /**
     * After each change the watcher detaches itself, so its own deletions do not re-enter it. It
     * then removes characters just before the cursor until the weighted count is within 150 or the
     * cursor reaches the start, reattaches itself, and refreshes the counter and post button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        @Override
        public void afterTextChanged(Editable s) {
            if (editContent != null) {
                editStart = editContent.getSelectionStart();
                editEnd = editContent.getSelectionEnd();

                editContent.removeTextChangedListener(this);

                // Example: with 150 units filled and the cursor at the end, pasting two CJK
                // characters gives 152; the loop deletes the character before the cursor twice and
                // stops at 150. If the cursor is at position 0, the loop ends even when still over
                // the limit.
                while (calculateCount(s.toString()) > 150 && editStart > 0) {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }

                editContent.addTextChangedListener(this);

                showRemainTextCount();

                updatePostButtonState();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    };

    /**
     * Weights each char: codes 1 to 126 count 0.5, all others count 1, and Math.round rounds the
     * sum half up. E.g. "abc" is 1.5 and gives 2; "ab" plus one CJK character is 0.5+0.5+1 = 2.
     * Counting is per UTF-16 unit, so a surrogate pair counts 2.
     */
    private static long calculateCount(CharSequence s) {
        double count = 0.0d;

        for (int i = 0; i < s.length(); i++) {
            int unicode = s.charAt(i);
            if (unicode > 0 && unicode < 0x7f) {
                count = count + 0.5d;
            } else {
                count = count + 1.0d;
            }
        }

        return Math.round(count);
    }

    private void showRemainTextCount() {
        int maxCount = 150;
        int text_total = (int) calculateCount(editContent.getText().toString());
        // Shows 150 minus the weighted count, e.g. 20 ASCII letters count 10 and show 140.
        int leftNum = maxCount - text_total;

        remainTextCount.setText(String.valueOf(leftNum));
    }

    /**
     * Enables posting for any non-empty text, whitespace included, and disables it for empty text.
     */
    private void updatePostButtonState() {
        boolean enable = false;

        if (editContent != null && editContent.getText() != null) {
            String strContent = editContent.getText().toString();

            if (strContent != null && !strContent.isEmpty()) {
                enable = true;
            }
        }

        actionBar.setRightButton3Enable(enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_text);

        // The default 0 is REPLY's ordinal, so a missing extra means reply mode; any index outside
        // the enum also falls back to REPLY.
        int textTypeIdx = getIntent().getIntExtra("INTENT_TAG_EDIT_TEXT_TYPE", 0);

        if (textTypeIdx >= 0 && textTypeIdx < TextType.values().length) {
            inputTextType = TextType.values()[textTypeIdx];
        } else {
            inputTextType = TextType.REPLY;
        }

        // Reply mode reads only the share id and reply index, so wantId stays null and
        // startRequestTask chooses between the share and reply ids; edit mode also reads the want
        // id.
        if (inputTextType.equals(TextType.REPLY)) {
            shareId = getIntent().getStringExtra("INTENT_TAG_SHARE_ID");
            replyId = getIntent()
                    .getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
        } else {
            wantId = getIntent().getStringExtra("INTENT_TAG_WANT_ID");
            shareId = getIntent().getStringExtra("INTENT_TAG_SHARE_ID");
            replyId = getIntent()
                    .getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
        }

        // inputTextType has to be set before this call, because prepareActionbar switches on it to
        // pick the title.
        prepareActionbar();

        prepareEditContent();

        requestResponseReceiver = new RequestResponseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BC_HTTP_POST_FEEDBACK");
        Public.registerAppReceiver(this, requestResponseReceiver, intentFilter);

        // Looked up after prepareEditContent. The watcher is attached only after the initial
        // setText, so it does not call showRemainTextCount before this field is assigned.
        remainTextCount = (TextView) findViewById(R.id.remainTextCount);
        showRemainTextCount();
    }

    private void prepareActionbar() {
        actionBar = (MTActionBar) findViewById(R.id.actionBar);
        // The post action sits on right button 3. It is disabled at the end of this method and
        // only updatePostButtonState, run by the watcher, enables it, so prefilled text must be
        // edited once before it can be posted.
        actionBar.setButtonsVisible(true, false, false, true);

        actionBar.setLeftButton(R.drawable.actionbar_button_style_close,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmExit();
                    }
                }, null);

        actionBar.setRightButton3Action(R.drawable.actionbar_button_style_post,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks connectivity first, so offline taps show a toast and neither send
                        // a request nor open the progress dialog.
                        if (!Utils.isNetworkConnected(EditTextActivity.this)) {
                            PopupScreenUtility.showToastWithTextOnly(
                                    EditTextActivity.this,
                                    getString(R.string.string_no_network));
                            return;
                        }

                        sendRequest();
                    }
                });

        switch (inputTextType) {
        case REPLY:
            actionBar.setCenterTitleAsText(getString(R.string.action_name_reply));
            break;
        case EDIT:
            actionBar.setCenterTitleAsText(getString(R.string.string_edit_text));
            break;
        }

        actionBar.setRightButton3Enable(false);
    }

    private void prepareEditContent() {
        editContent = (EditText) findViewById(R.id.editContent);

        String content = getIntent()
                .getStringExtra("INTENT_TAG_CONTENT");

        // The prefilled content is set before the watcher is attached, so it is neither trimmed
        // nor counted by the watcher; showRemainTextCount in onCreate counts it instead.
        if (editContent != null) {
            editContent.setText(content);
            editContent.addTextChangedListener(textWatcher);

            // Puts the cursor after the prefilled text, so typing and the watcher's trimming both
            // start from the end.
            editContent.setSelection(editContent.length());

            editContent.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isKeyConsumed = false;

                    // Enter hides the soft keyboard if it is active and consumes the key, so this
                    // key event inserts no line break.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) v
                                .getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(
                                    v.getApplicationWindowToken(), 0);
                        }

                        isKeyConsumed = true;
                    }

                    return isKeyConsumed;
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        if (requestResponseReceiver != null) {
            // Pairs with the registration in onCreate; it runs before super.onDestroy.
            unregisterReceiver(requestResponseReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the close button instead of leaving at once.
        confirmExit();
    }

    /**
     * Yes finishes without posting; No only closes the dialog and keeps the text.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(getString(R.string.string_confirm_cancel))
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                            }
                        })
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                EditTextActivity.this.finish();
                            }
                        }).show();
    }

    /**
     * Null or empty text is logged and dropped. Otherwise the post is started and a progress
     * dialog is shown, which stays up until the receiver dismisses it.
     */
    private void sendRequest() {
        if (editContent == null || editContent.getText() == null) {
            Log.e(LOG_TAG, "Can not get text");
            return;
        }

        String strPosted = editContent.getText().toString();

        if (strPosted == null || strPosted.isEmpty()) {
            Log.e(LOG_TAG, "Text is empty");
            return;
        }

        startRequestTask(strPosted);

        updateProgressUI(false, 0, getString(R.string.sending));
    }

    /**
     * Reply mode uses type 2500 when the share id is missing or empty and 2300 otherwise; edit
     * mode uses 2400 and switches the request to PUT. The receiver acts only on these same three
     * codes.
     */
    private void startRequestTask(String str) {
        PostData.PostParam[] postParamList = {new PostData.PostParam()};

        switch (inputTextType) {
        case REPLY:
            if (shareId == null || shareId.isEmpty()) {
                postParamList[0]._t = 2500;
            } else {
                postParamList[0]._t = 2300;
            }
            break;
        case EDIT:
            postParamList[0]._t = 2400;
            break;
        }

        postParamList[0].param = new HashMap<>();

        // Only one id key is sent, chosen in the order want, share, reply; e.g. an edit with both
        // a share id and a reply id sends share_id only.
        if (wantId != null && !wantId.isEmpty()) {
            postParamList[0].param.put("want_id", wantId);
        } else if (shareId != null && !shareId.isEmpty()) {
            postParamList[0].param.put("share_id", shareId);
        } else if (replyId != null && !replyId.isEmpty()) {
            postParamList[0].param.put("reply_id", replyId);
        }

        postParamList[0].param.put("content", str);

        PostData httpPost = new PostData();
        
        if(inputTextType.equals(TextType.EDIT)) {
            httpPost.setHttpRequestType("PUT");
        }

        httpPost.setContext(getApplicationContext());
        httpPost.execute(postParamList);
    }

    /**
     * With bDismiss true it only dismisses. Otherwise the single dialog is created on first use
     * with the given message and progress and made non-cancelable, later calls update it, and it
     * is shown if hidden.
     */
    private void updateProgressUI(boolean bDismiss, int progress, String str) {
        if (bDismiss) {
            if (postProgressDialog != null) {
                postProgressDialog.dismiss();
            }
        } else {
            if (postProgressDialog == null) {
                postProgressDialog = new ProgressDialog(EditTextActivity.this);
                postProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                postProgressDialog.setMessage(str);
                postProgressDialog.setProgress(progress);
                postProgressDialog.setCancelable(false);
                postProgressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelSending();
                            }
                        });
            } else {
                postProgressDialog.setProgress(progress);
                postProgressDialog.setMessage(str);
            }

            if (!postProgressDialog.isShowing()) {
                postProgressDialog.show();
            }
        }
    }

    private void cancelSending() {
        if (postProgressDialog != null) {
            postProgressDialog.dismiss();
        }
    }

    private class RequestResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("BC_HTTP_POST_FEEDBACK")) {
                Bundle b = intent.getExtras();
                if (b != null && !b.isEmpty()) {
                    // Copies the extras into a PostResult. Broadcasts carrying any type other than
                    // the three codes sent by startRequestTask are ignored.
                    PostData.PostResult resultTmp = new PostData.PostResult(0, false, "");
                    resultTmp.postType = b.getInt("SECTION_HTTP_POST_TYPE");
                    resultTmp.returnResult = b.getBoolean("SECTION_HTTP_POST_RESULT");
                    resultTmp.returnStr = b.getString("SECTION_HTTP_POST_DATA");

                    if (resultTmp.postType == 2300 
                            || resultTmp.postType == 2500
                            || resultTmp.postType == 2400 ) {
                        
                        // On failure the progress dialog is dismissed, an alert with an OK button
                        // is shown, and the screen stays open with the text intact so the user can
                        // retry.
                        if (!resultTmp.returnResult) {
                            String strError = getString(R.string.post_failed);

                            updateProgressUI(true, 0, "");

                            new AlertDialog.Builder(context)
                                    .setTitle(null)
                                    .setMessage(strError)
                                    .setNegativeButton(null, null)
                                    .setPositiveButton(
                                            getString(R.string.ok), null).show();

                            cancelSending();
                            return;
                        }

                        updateProgressUI(true, 0, "");

                        // Reply with a share id: the code shows a toast, broadcasts a request to
                        // refresh share data, returns the share id with RESULT_OK and finishes.
                        if (resultTmp.postType == 2300) {
                            Public.ToastLong(context,
                                    getString(R.string.string_reply_successfully));

                            Public.broadcastOnlyAction(context,
                                    "BC_REQUEST_REFRESH_SHARE_DATA");
                            
                            Intent nIntent = new Intent();
                            nIntent.putExtra("INTENT_TAG_SHARE_ID", shareId);
                            EditTextActivity.this.setResult(Activity.RESULT_OK, nIntent);

                            EditTextActivity.this.finish();
                        } else if (resultTmp.postType == 2500){
                            Public.ToastLong(context,
                                    getString(R.string.string_reply_successfully));

                            // Reply without a share id: opens SubReplyListActivity for the reply
                            // index. The refresh broadcast and finish are then posted through a
                            // Handler to run 100 ms after startActivity, not at once.
                            Intent nIntent = new Intent(EditTextActivity.this,
                                    SubReplyListActivity.class);
                            nIntent.putExtra(
                                    "INTENT_TAG_ATTACHMENT_INDEX", replyId);
                            startActivity(nIntent);

                            Handler handler = new Handler();

                            int delayTime = 100;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Public.broadcastOnlyAction(context,
                                            "BC_REFRESH_REPLIES");
                                    EditTextActivity.this.finish();
                                }
                            }, delayTime);
                        } else {
                            // Edit success: a reply id returns the id and the new text as the
                            // result and refreshes replies. Otherwise the want or share row in the
                            // local data manager gets the new text and the matching adapter
                            // broadcast is sent. The screen finishes in every case.
                            Public.ToastLong(context, getString(R.string.string_edit_successfully));

                            if(replyId!=null && !replyId.isEmpty()) {
                                Intent nIntent = new Intent();
                                nIntent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyId);

                                if(editContent!=null) {
                                    nIntent.putExtra("INTENT_TAG_CONTENT", editContent.getText().toString());                                    
                                }
                                
                                EditTextActivity.this.setResult(Activity.RESULT_OK, nIntent);
                                
                                Public.broadcastOnlyAction(context, "BC_REFRESH_REPLIES");
                            } else if (wantId!=null && !wantId.isEmpty()) {
                                //update database
                                Public.getDataMgr(context).updateContent(wantId, String.valueOf(editContent.getText()));
                                
                                Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");
                            } else if (shareId != null && !shareId.isEmpty()) {
                                //update database
                                Public.getDataMgr(context).updateContent(shareId, String.valueOf(editContent.getText()));
                                
                                Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");
                            }
                            
                            EditTextActivity.this.finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers pass the ordinal in INTENT_TAG_EDIT_TEXT_TYPE, so reordering the constants changes
     * what their numbers mean.
     */
    public enum TextType {
        REPLY, EDIT
    };

    /**
     * Set once in onCreate before prepareActionbar or any posting reads it.
     */
    private TextType inputTextType;
}
