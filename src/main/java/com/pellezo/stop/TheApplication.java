/*
 * Sets up process-wide state once. onCreate stores the static instance, initializes the toast and
 * app helpers, installs a quiet default event bus, opens the writable "ignore-db" database and
 * keeps one DAO session, then starts the ads SDK. Activities reach the ignore table through
 * getInstance().getDaoSession(), which gives a usable session only after onCreate has run.
 */
package com.pellezo.stop;

import android.app.Application;

import com.pellezo.stop.bean.DaoMaster;
import com.pellezo.stop.bean.DaoSession;
import com.pellezo.stop.utils.AppInit;
import com.pellezo.stop.utils.IgnoreDbHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.hjq.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public class TheApplication extends Application {
    private static TheApplication instance;

    public static TheApplication getInstance() {
        return instance;
    }

    private DaoSession daoSession;

    /**
     * installDefaultEventBus must run before the first EventBus.getDefault() call, or the library
     * rejects it. Running it here comes before any activity registers. With every flag false,
     * missing subscribers and subscriber exceptions are neither logged nor rethrown.
     */
    private void initEventBus() {
        // build the EventBus
        EventBus.builder().logNoSubscriberMessages(false)
                .logSubscriberExceptions(false)
                .throwSubscriberException(false)
                .sendNoSubscriberEvent(false)
                .installDefaultEventBus();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ToastUtils.init(this);
        AppInit.init(this);
        initEventBus();

        DatabaseOpenHelper helper = new IgnoreDbHelper(this, "ignore-db", null);

        Database db = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The initialization status is ignored and nothing waits for the SDK to finish.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

}
