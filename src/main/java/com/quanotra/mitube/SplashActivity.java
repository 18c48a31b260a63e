/*
 * Shows a full-screen splash screen and then opens MainListActivity. When social features are off,
 * it simply waits SPLASH_DISPLAY_LENGTH and moves on. When they are on, it first sets up the
 * shared managers and account held by Public, then tries an automatic login if the network is up.
 * Each HTTP step then reports back through the "BC_HTTP_POST_FEEDBACK" broadcast, and the inner
 * receiver moves the flow along. Post type 100 (login) leads to a profile request, 300 (profile)
 * starts the GCM subscribe or unsubscribe task, and 1900 or 2000 finally opens the main list.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.data.AppDataWants;
import com.quanotra.mitube.data.DataManager;
import com.quanotra.mitube.data.Replies;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.interfaces.http.GcmSubscribe;
import com.quanotra.mitube.interfaces.http.GcmUnSubscribe;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.ui.MainListUtils;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends BaseActivity {
    MTActionBar actionBar;

    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started first so that failures in the setup below are reported.
        Fabric.with(this, new Crashlytics());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        actionBar = (MTActionBar) findViewById(R.id.actionBar);

        if (actionBar != null) {
            // Only the left button is shown, and it uses the loading drawable as a busy indicator
            // with no action attached.
            actionBar.setButtonsVisible(true, false, false, false);

            actionBar.setLeftButton(R.drawable.comm_loading, null, null);
        }

        boolean enableSocial = MainListUtils.enableSocial();
        boolean doAutoLogin = false;

        if (!enableSocial) {
            startMainActivity();
        } else {
            // The receiver is registered before automaticLogin runs, so the login feedback
            // broadcast cannot arrive before anyone is listening. It is only created in this
            // branch, which is why onDestroy checks the same flag before unregistering.
            myBroadcastReceiver = new MyBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BC_HTTP_POST_FEEDBACK");
            Public.registerAppReceiver(this, myBroadcastReceiver, intentFilter);

            // These managers and the account are stored on Public before any later call reads them
            // back, for example getDataMgr in startSubscribeTask.
            Public.setDataMgr(this, DataManager.newData(getApplicationContext()));
            Public.setWantsMgr(this, new AppDataWants(getApplicationContext()));
            Public.setReplies(this, new Replies(getApplicationContext()));

            Public.initCacheFolder();

            Public.setAccount(this, new Account(getApplicationContext()));

            // When automaticLogin returns true, the main list is opened later by the receiver.
            // Without a network, or when no login is started, it opens right away.
            if (Utils.isNetWorkAvailable()) {
                if (Public.getAccount(this).automaticLogin(getApplicationContext()))
                    doAutoLogin = true;
            }

            if (!doAutoLogin) {
                startMainActivity();
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (MainListUtils.enableSocial()) {
            unregisterReceiver(myBroadcastReceiver);
        }
        super.onDestroy();
    }

    public void startSubscribeTask() {
        // Alerts count as enabled only if setting 1 is stored as 1 and the account is logged in.
        // Otherwise the device is unsubscribed.
        boolean enableAlert = Public.getDataMgr(this).loadAlertSetting(1) == 1;
        enableAlert = enableAlert && Public.getAccount(this).isLogin();

        // The application context is passed as the task's single parameter, so the task does not
        // hold on to this activity.
        Context context[] = {getApplicationContext()};

        if (enableAlert) {
            GcmSubscribe gcmSubscribe = new GcmSubscribe();
            gcmSubscribe.execute(context);
        } else {
            GcmUnSubscribe gcmUnSubscribe = new GcmUnSubscribe();
            gcmUnSubscribe.execute(context);
        }
    }

    /**
     * Delay in milliseconds before the main list opens.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1000;

    private void startMainActivity() {
        // The Handler is created on the calling thread, which is the main thread from both
        // onCreate and onReceive. Calling finish after starting the next activity takes the splash
        // screen off the back stack.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainListActivity.class);
                intent.putExtra("INTENT_WANT_TYPE", 10);
                startActivity(intent);
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals("BC_HTTP_POST_FEEDBACK")) {
                Bundle bundle = intent.getExtras();
                if (bundle == null || bundle.isEmpty())
                    return;

                // These starting values are overwritten below. A missing key gives 0, false or
                // null, so a missing type fails the type check and is ignored.
                PostData.PostResult result = new PostData.PostResult(0, false, "");

                result.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
                result.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
                result.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");

                if (result.postType == 100
                        || result.postType == 300
                        || result.postType == 1900
                        || result.postType == 2000) {

                    switch (result.postType) {
                        case 100:
                            // A failed login picks its message by error-code prefix. For example,
                            // a reply starting "EM0013" shows R.string.EM0013, while any other
                            // reply shows the unknown-error text with the raw reply appended. The
                            // main list opens either way.
                            if (!result.returnResult) {
                                String errorStr;
                                // A null reply is treated as empty so that startsWith cannot
                                // throw.
                                if (result.returnStr == null)
                                    result.returnStr = "";

                                if (result.returnStr.startsWith("EM0011")) {
                                    errorStr = getString(R.string.error_failed_login);
                                } else if (result.returnStr.startsWith("EM0013")) {
                                    errorStr = getString(R.string.EM0013);
                                } else {
                                    errorStr = getString(R.string.upload_media_unknown_error);
                                    errorStr += result.returnStr;
                                }

                                Public.ToastLong(SplashActivity.this, errorStr);
                                startMainActivity();
                                break;
                            }
                            // parse access token
                            String accToken = Public.getAccount(SplashActivity.this).parseAuthStr(result.returnStr);
                            // An empty token means the reply could not be parsed, so it is handled
                            // like an unknown error.
                            if (accToken.equals("")) {
                                String errorStr = getString(R.string.upload_media_unknown_error);
                                errorStr += result.returnStr;

                                Public.ToastLong(SplashActivity.this, errorStr);
                                startMainActivity();
                                break;
                            }

                            // The main list does not open here; the splash screen stays until the
                            // profile reply (type 300) and the later steps arrive.
                            Public.getAccount(SplashActivity.this).updateLogin(true, accToken);
                            Public.getAccount(SplashActivity.this).getMyProfile(getApplicationContext());
                            // the profile result comes back as post type 300
                            break;
                        case 300:
                            // If the profile fails, the account is marked logged out, but the
                            // subscribe step still runs; with no login it chooses to unsubscribe.
                            if (!result.returnResult
                                    || !Public.getAccount(SplashActivity.this).parseProfile(result.returnStr)) {
                                Public.getAccount(SplashActivity.this).updateLogin(false, "");
                                Public.ToastLong(SplashActivity.this, getString(R.string.error_get_profile_failed));
                            }
                            startSubscribeTask();
                            break;
                        // Types 1900 and 2000 are the last step, so both open the main list.
                        case 1900:
                        case 2000:
                            startMainActivity();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
