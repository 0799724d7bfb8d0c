/*
 * Shows the splash screen while the app gets ready, and opens MainActivity once two flags are both
 * true. The first flag, mSplashDelayExpired, is set by a delayed runnable posted on every resume.
 * The second, mIsTasksDone, is set at the end of a chain that runs once per creation: clear the
 * app-updates directory, ask PoliceApiManager for an application update, bootstrap the settings
 * managers, read the operator list, pick a billing SIM, optionally query Google IAB subscriptions,
 * then start and bind PlaylistMusicPlayerService. The operator list comes from
 * SharedPreferencesManager when offline, or from QueenApiManager's cached config when online. The
 * update dialog can divert to a browser, the app store or a download, and refusing a forced update
 * finishes the activity.
 */
package com.quaravex.mmplaylistapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.police.PoliceApiManager;
import com.quaravex.mmplaylistapp.apis.police.models.AppInformation;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.apis.queen.responses.QueenConfigResponse;
import com.quaravex.mmplaylistapp.data.SimInfo;
import com.quaravex.mmplaylistapp.managers.ConnectionManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerService;
import com.quaravex.mmplaylistapp.subscriptions.google.IabHelper;
import com.quaravex.mmplaylistapp.subscriptions.google.IabResult;
import com.quaravex.mmplaylistapp.subscriptions.google.Inventory;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;
import com.quaravex.mmplaylistapp.update.download.DownloadTask;
import com.quaravex.mmplaylistapp.update.download.IDownloadTaskCallback;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SplashActivity extends TopsActivity {

    //region Private properties

    private Activity mActivity;

    /**
     * Created while the activity is constructed on the main thread, so the splash runnable runs on
     * the main thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set only when an update is found; the dialog listener and the failure paths read it, and
     * they are reached only after it is set.
     */
    private AppInformation mAppUpdateInformation;

    /**
     * Kept so onDestroy can unsubscribe a pending update check.
     */
    private Subscription mCheckForUpdatesSubscription;

    /**
     * Both flags must be true before moveToMainIfReady leaves the splash; whichever becomes true
     * last triggers the move.
     */
    private boolean mSplashDelayExpired;
    private boolean mIsTasksDone;

    /** Callback to handle delay to show the splash screen. */
    private final Runnable mSplashDelayExpiredRunnable =
            new Runnable() {
                @Override
                public void run() {
                    mLogger.debug("mSplashDelayExpiredRunnable");
                    // If the start-up tasks have already finished, the move to MainActivity
                    // happens here; otherwise the service connection triggers it later.
                    mSplashDelayExpired = true;
                    moveToMainIfReady();
                }
            };

    /* ********************************************************************************** */
    // region  Queen Config

    private Subscription mQueenConfigSubscription;

    // endregion Queen config

    //region Billing

    private SimInfo mBillingSimInfo;
    private IabHelper mIabHelper;

    //endregion

    //endregion

    //region Constructors & creation methods

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    //endregion Constructors & creation methods

    /* ********************************************************************************** */
    //region Super class methods

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);

        // Kept for showConnectivityDialog, which needs the activity as its base context.
        mActivity = this;

        setContentView(R.layout.activity_splash);

        // The update check and boot chain start from onCreate, so they run once per creation; the
        // splash delay restarts on every resume.
        prepareCheckForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause removes the pending runnable, so the full delay counts from the latest resume.
        // For example, with a 2000 ms delay, pausing at 1500 ms and resuming posts a fresh 2000 ms
        // wait.
        startSplashDelay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // Back has been pressed.
                // Removes the pending splash runnable before the default back handling, so the
                // runnable cannot open MainActivity afterwards.
                cancelSplashDelay();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the runnable from firing while the activity is not in the foreground; onResume
        // posts it again.
        cancelSplashDelay();
    }

    @Override
    protected void onDestroy() {
        if (mQueenConfigSubscription != null) {
            // Stops the config callback from starting billing and the service after the activity
            // is destroyed.
            mQueenConfigSubscription.unsubscribe();
        }
        // An update check answering after destroy would show its dialog on a finished activity.
        if (mCheckForUpdatesSubscription != null) {
            mCheckForUpdatesSubscription.unsubscribe();
        }

        super.onDestroy();
    }

    //endregion Super class methods

    /* ********************************************************************************** */
    //region Splash

    private void startSplashDelay() {
        // The delay length comes from an integer resource rather than a constant.
        int splashDelayMilliseconds = getInteger(R.integer.splash_screenDelayMilliseconds);
        mHandler.postDelayed(mSplashDelayExpiredRunnable, splashDelayMilliseconds);
    }

    private void cancelSplashDelay() {
        // Only removes a post that is still pending; if the runnable already ran,
        // mSplashDelayExpired stays true.
        mHandler.removeCallbacks(mSplashDelayExpiredRunnable);
    }

    //endregion Splash

    //region Check for updates

    private void prepareCheckForUpdates() {
        // The update check starts from onNext or onError, so it runs even when removing the
        // directory fails; onCompleted does nothing on its own.
        IoUtils.removeAppUpdatesDirectory(mLogger, this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLogger.error("removeAppUpdatesDirectory: error = " + e.toString());
                        checkForUpdates();
                    }

                    @Override
                    public void onNext(Void v) {
                        mLogger.debug("removeAppUpdatesDirectory");
                        checkForUpdates();
                    }
                });
    }

    private void checkForUpdates() {
        // The request runs on the IO scheduler and results come back on the main thread, because
        // they can show dialogs and start services.
        mCheckForUpdatesSubscription = PoliceApiManager.getInstance().checkForApplicationUpdate()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<AppInformation>() {
                            @Override
                            public void onCompleted() {
                                mLogger.debug("checkForUpdates");
                            }

                            @Override
                            public void onError(Throwable e) {
                                mLogger.error("checkForUpdates: error = " + e.toString());
                                onCheckForUpdatesDone();
                            }

                            @Override
                            public void onNext(AppInformation appInformation) {
                                // A null AppInformation means there is no update, and boot
                                // continues straight away.
                                if (appInformation == null) {
                                    mLogger.info("checkForUpdates: no update found");
                                    onCheckForUpdatesDone();
                                } else {
                                    // Stored for CheckUpdateDialogListener and for the failure
                                    // paths, which all read it later.
                                    mAppUpdateInformation = appInformation;
                                    mLogger.info("checkForUpdates: update available, version = "
                                          + mAppUpdateInformation.getVersionName()
                                          + "(" + mAppUpdateInformation.getVersionCode() + ")"
                                          + ", force update: "
                                          + mAppUpdateInformation.isForceUpdate());
                                    showApplicationUpdateDialog();
                                }
                            }
                        });
    }

    private void showApplicationUpdateDialog() {
        CheckUpdateDialogListener listener = new CheckUpdateDialogListener();

        // Both dialogs are non-cancelable, so the user must press a button. They differ only in
        // title and message; what refusing does is decided later by onUpdateFailedOrCancelled.
        if (mAppUpdateInformation.isForceUpdate()) {
            new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(R.string.splashActivity_forceUpdateDialog_title)
                    .setMessage(R.string.splashActivity_forceUpdateDialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.splashActivity_forceUpdateDialog_button_update, listener)
                    .setNegativeButton(R.string.splashActivity_no, listener)
                    .show();
        } else {
            new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(R.string.splashActivity_updateDialog_title)
                    .setMessage(R.string.splashActivity_updateDialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.splashActivity_forceUpdateDialog_button_update, listener)
                    .setNegativeButton(R.string.splashActivity_no, listener)
                    .show();
        }
    }

    private void openUpdateSiteInBrowser() {
        // Finishing first ends the splash, so it never goes on to MainActivity after sending the
        // user to the update page.
        finish();
        AndroidUtils.openLinkInBrowser(this, mLogger, mAppUpdateInformation.getUrl());
    }

    private void openAppInAppStore() {
        finish();
        AndroidUtils.openAppStore(this, mLogger);
    }

    private void downloadUpdate() {
        // Only a failure callback is supplied, and a failed download falls back through
        // onUpdateFailedOrCancelled.
        DownloadTask downloadTask = new DownloadTask(this, mLogger, mDownloadReadyCallback);
        downloadTask.execute(mAppUpdateInformation.getUrl(), "app_updates");
    }

    private void onUpdateFailedOrCancelled() {
        // Refusing or failing a forced update closes the activity; for an optional update, boot
        // continues as if no update existed.
        if (mAppUpdateInformation.isForceUpdate()) {
            onForceUpdateDenied();
        } else {
            onCheckForUpdatesDone();
        }
    }

    private void onForceUpdateDenied() {
        finish();
    }

    private void onCheckForUpdatesDone() {
        mLogger.debug("");

        // Settings managers are bootstrapped before the operator lookup, on both the online and
        // the offline paths.
        mSettingsManager.bootstrapManagers();

         // Offline, the operator list comes from SharedPreferencesManager. Online, it comes from
         // the Queen config request.
         if (!ConnectionManager.getInstance().isOnline()) {
             final SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
             sharedPreferencesManager
                     .loadLifecycleApiOperator()
                     .take(1)
                     .subscribe(new Observer<ArrayList<QueenConfigResponse.LifecycleApiOperator>>() {
                         @Override
                         public void onCompleted() {
                             mLogger.debug("SplashActivity onCheckForUpdatesDone");
                         }

                         @Override
                         public void onError(Throwable e) {
                             // Only logs the error; nothing further is started on this path.
                             mLogger.error("SplashActivity  onCheckForUpdatesDone: error = " + e.toString());
                         }

                         @Override
                         public void onNext(ArrayList<QueenConfigResponse.LifecycleApiOperator> lifecycleApiOperator) {
                             mLogger.debug("SplashActivity onCheckForUpdatesDone -> onNext: lifecycleApiOperators = " + lifecycleApiOperator);
                             // A non-null list goes to billing. A null list shows the connectivity
                             // dialog when app_has_anthrax_operator_configuration is true.
                             // Otherwise the null list also goes to billing, where
                             // determineBillingSimInfo treats it as empty, so no SIM can match.
                             if (lifecycleApiOperator != null) {
                                 setupBilling(lifecycleApiOperator);
                             } else if (getBoolean(R.bool.app_has_anthrax_operator_configuration)) {
                                 showConnectivityDialog();
                             } else {
                                 setupBilling(lifecycleApiOperator);
                             }
                         }
                     });
        } else {
             // Kept so onDestroy can unsubscribe.
             mQueenConfigSubscription = QueenApiManager.getInstance()
                     .getConfigCachingObservable()
                     .filter(new Func1<QueenConfigResponse, Boolean>() {
                         @Override
                         public Boolean call(QueenConfigResponse queenConfigResponse) {
                             // Drops config items whose state is not READY, so billing waits until
                             // a ready config arrives.
                             return queenConfigResponse.getState() == ApiResponseObject.STATE.READY;
                         }
                     })
                     .subscribe(new Observer<QueenConfigResponse>() {
                         @Override
                         public void onCompleted() {
                             mLogger.debug("SplashActivity mQueenConfigSubscription");
                         }

                         @Override
                         public void onError(Throwable e) {
                             mLogger.debug("SplashActivity mQueenConfigSubscription onError, error = " + e.toString());
                         }

                         @Override
                         public void onNext(QueenConfigResponse queenConfigResponse) {
                             mLogger.debug("SplashActivity mQueenConfigSubscription onNext, config = "
                                     + queenConfigResponse.toString());
                             setupBilling(queenConfigResponse.getLifecycleApiOperator());
                         }
                     });
        }
    }

    private void setupBilling(ArrayList<QueenConfigResponse.LifecycleApiOperator> lifecycleApiOperators) {

        /*
         * The IAB subscription is checked only when Google billing is enabled and the
         * current SIM matches an operator from the configuration; otherwise the check is skipped.
         */

        mLogger.info("TOPS_BILLING", "start");

        // Stays false unless Google billing is enabled and a configured operator matches the
        // current SIM.
        boolean doCheckIab = false;

        if (getBoolean(R.bool.google_billing_enabled)) {
            // Sets mBillingSimInfo only when a match is found; otherwise it keeps its earlier
            // value, which is null on first use.
            determineBillingSimInfo(lifecycleApiOperators);
            mLogger.debug("TOPS_BILLING", "IAB enabled, billing SIM info = " + (mBillingSimInfo == null ? "null" : mBillingSimInfo.toSimOperator()) + ", checking subscription");
            doCheckIab = mBillingSimInfo != null;
        } else {
            mLogger.debug("TOPS_BILLING", "IAB not enabled");
        }

        // Without an IAB check, billing is set up directly with mBillingSimInfo, which may be
        // null.
        if (!doCheckIab) {
            mLogger.info("TOPS_BILLING", "no IAB and carrier billing together, skip checking subscription");
            onNoIabPurchaseOrFailure();
        } else {
            mLogger.info("TOPS_BILLING", "no IAB and carrier billing together, skip checking subscription");
            checkIabSubscriptionExists();
        }
    }

    private void determineBillingSimInfo(ArrayList<QueenConfigResponse.LifecycleApiOperator> lifecycleApiOperators) {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The operator is matched only when the SIM is ready; otherwise mBillingSimInfo is left
        // unchanged.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {

            // N.B. Queen must return at least one operator configuration, otherwise there's
            // no way the SIM we are currently using would be found in here
            if (lifecycleApiOperators == null) {
                // Replacing null with an empty list makes the loop run zero times instead of
                // throwing.
                lifecycleApiOperators = new ArrayList<>();
            }

            String currentSimSimOperator = tm.getSimOperator();
            // The first configured operator whose SimInfo.toSimOperator() equals the SIM's
            // operator string wins, and the loop breaks.
            for (QueenConfigResponse.LifecycleApiOperator configOperator : lifecycleApiOperators) {
                SimInfo simInfo = new SimInfo(configOperator.getMcc(), configOperator.getMnc());
                if (currentSimSimOperator.equals(simInfo.toSimOperator())) {
                    mBillingSimInfo = simInfo;
                    break;
                }
            }
        } else {
            mLogger.info("TOPS_BILLING", "SIM card not available");
        }
    }

    private void checkIabSubscriptionExists() {

        String iabPublicKey = getString(R.string.google_billing_licence_key);
        // The public key is read from a string resource. Setup runs asynchronously and continues
        // in mIabSetupFinishedListener.
        mIabHelper = new IabHelper(this, iabPublicKey);
        mLogger.debug("TOPS_BILLING", "setup IAB");
        mIabHelper.startSetup(mIabSetupFinishedListener);
    }

    private void queryPurchases() {
        // Called only after a successful setup; the result arrives in
        // mQueryInventoryFinishedListener.
        mIabHelper.queryInventoryAsync(false, mQueryInventoryFinishedListener);
    }

    private void onNoIabPurchaseOrFailure() {
        // With no IAB purchase, or after any IAB failure, the settings get the billing SIM info,
        // which may be null.
        mSettingsManager.setupBilling(mBillingSimInfo);
        startAppComponents();
    }

    private void onHasIabPurchase() {
        // An existing IAB subscription sets up billing with no SIM info.
        mSettingsManager.setupBilling(null);
        startAppComponents();
    }

    private void startAppComponents() {
        mLogger.info("starting app components...");
        // Order matters: bootstrap completes, then the service is started, then bound. Starting it
        // first keeps it running after the unbind in onServiceConnected.
        mSettingsManager.completeBootstrap();
        startMusicPlayerService();
        doBindMusicPlayerService();
    }

    //endregion

    //region Events to other components

    private void startMusicPlayerService() {
        startService(new Intent(this, PlaylistMusicPlayerService.class));
    }

    //endregion Events to other components

    /* ********************************************************************************** */
    //region Music player service

    /** Binds to the service for playing music in background. */
    private void doBindMusicPlayerService() {
        // BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // mMusicPlayerConnection.onServiceConnected.
        bindService(new Intent(this, PlaylistMusicPlayerService.class),
                mMusicPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindPlaylistMusicPlayerService() {
        unbindService(mMusicPlayerConnection);
    }

    private ServiceConnection mMusicPlayerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLogger.debug("mMusicPlayerConnection");
            // The binder is the service's own binder class, so the service object
            // can be taken from it directly.
            PlaylistMusicPlayerService playlistAudioPlayer =
              ((PlaylistMusicPlayerService.PlaylistMusicPlayerBinder) service).getService();

            // Save the music player in the shared settings.
            mSettingsManager.setMusicPlayer(playlistAudioPlayer);

            // Detach our existing connection.
            doUnbindPlaylistMusicPlayerService();

            mSettingsManager.setAppComponentsStarted(true);
            // If the splash delay has not yet expired, this call does nothing and the delay
            // runnable performs the move later.
            mIsTasksDone = true;
            moveToMainIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; the reference stored in the settings manager is left as it is.
            mLogger.debug("");
        }
    };

    //endregion Music player service

    /* ********************************************************************************** */
    //region Main

    private void moveToMainIfReady() {
        mLogger.info("mIsTasksDone = " + mIsTasksDone
                + ", mSplashDelayExpired = " + mSplashDelayExpired);
        // For example, with a 2000 ms delay: if tasks finish at 800 ms, the runnable moves at 2000
        // ms; if they finish at 3000 ms, the service callback moves at 3000 ms.
        if (mIsTasksDone && mSplashDelayExpired) {
            // Finish the current for not turning back to this page again.
            finish();

            // Open the main activity.
            startActivity(MainActivity.createIntent(SplashActivity.this).setData(getIntent().getData()));
        }
    }

    //endregion Main

    //region Listeners

    private IDownloadTaskCallback mDownloadReadyCallback = new IDownloadTaskCallback() {

        @Override
        public void onDownloadFailed() {
            // Same outcome as pressing the negative button in the update dialog.
            onUpdateFailedOrCancelled();
        }
    };

    private IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener =
            new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup is treated as having no purchase, so boot continues with SIM
                    // billing.
                    if (result.isFailure()) {
                        // Oh noes, there was a problem.
                        mLogger.debug("TOPS_BILLING", "IAB setup failed, result = " + result);
                        onNoIabPurchaseOrFailure();
                    } else {
                        mLogger.debug("TOPS_BILLING", "IAB setup done, query purchases...");
                        queryPurchases();
                    }
                }
            };

    private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query is treated the same as having no purchase.
            if (result.isFailure()) {
                mLogger.debug("TOPS_BILLING", "IAB query purchases failed, result = " + result);
                onNoIabPurchaseOrFailure();
            } else {
                // Only purchases of type "subs" count. Any one of them routes to onHasIabPurchase;
                // only the first is logged.
                List<Purchase> subscriptions = inventory.getAllPurchases("subs");
                if (subscriptions.isEmpty()) {
                    mLogger.debug("TOPS_BILLING", "no IAB subscriptions");
                    onNoIabPurchaseOrFailure();
                } else {
                    mLogger.debug("TOPS_BILLING", "found IAB subscriptions, first = " + subscriptions.get(0).getOriginalJson());
                    onHasIabPurchase();
                }
            }
        }
    };

    private class CheckConnectivityDialogListener
            implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the negative button is handled. It finishes the activity and then ends the
            // process with System.exit(0).
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    SplashActivity.this.finish();
                    System.exit(0);
                    break;
            }
        }
    }

    private class CheckUpdateDialogListener
            implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Positive acts according to the update URL type, and negative falls back through
            // onUpdateFailedOrCancelled.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Update now
                    switch (mAppUpdateInformation.getUrlType()) {
                        case LINK:
                            openUpdateSiteInBrowser();
                            break;
                        case APP_STORE:
                            openAppInAppStore();
                            break;
                        case BINARY_DOWNLOAD:
                            downloadUpdate();
                            break;
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel.
                    dialog.cancel();
                    onUpdateFailedOrCancelled();
                    break;
            }
        }
    }

    //endregion Listeners

    private void showConnectivityDialog() {
        CheckConnectivityDialogListener listener = new CheckConnectivityDialogListener();
            // Wrapped in the DeviceDefault dialog theme. It is non-cancelable and has only a
            // negative button, so the only way out is closing the app.
            new android.app.AlertDialog.Builder(new ContextThemeWrapper(mActivity,android.R.style.Theme_DeviceDefault_Dialog))
                    .setTitle(getString(R.string.splashActivity_connectionDialog_title))
                    .setMessage(getString(R.string.splashActivity_connectionDialog_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.splashActivity_connectionDialog_button_cancle), listener)
                    .show();
    }
}
