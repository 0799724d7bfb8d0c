/*
 * Tracks device connectivity in a single shared ConnectionInfo and publishes it through a
 * BehaviorSubject. Once register has attached the broadcast receiver, each connectivity change
 * re-reads the active network and updates the connection type and network on that same object. It
 * then emits the object again, so subscribers always receive the same mutable instance. init must
 * run first, because isOnline(), getImsi and the logging in emitConnectionInfo use the stored
 * application context and logger.
 */
package com.quaravex.mmplaylistapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.data.ConnectionInfo;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class ConnectionManager
{
    private static ConnectionManager instance = new ConnectionManager();
    private Context mAppContext;
    private final ConnectionInfo mConnectionInfo = new ConnectionInfo();
    /**
     * Seeded with the initial ConnectionInfo, so a subscriber gets a value immediately, even
     * before any broadcast arrives.
     */
    private final BehaviorSubject<ConnectionInfo> mConnectionInfoSubject = BehaviorSubject.create(mConnectionInfo);
    private IAndroidLogger mLogger;
    private ConnectionManager()
    {
    }

    public static ConnectionManager getInstance()
    {
        return instance;
    }

    public void init(Context appContext, IAndroidLogger logger)
    {
        // Stores the application context rather than the given one, so no shorter-lived context is
        // held.
        mAppContext = appContext.getApplicationContext();
        mLogger = logger;
    }

    public ConnectionInfo getConnectionInfo()
    {
        return mConnectionInfo;
    }

    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            fastCheckConnectivity(context);
        }
    };

    public Observable<ConnectionInfo> getConnectionInfoSubject()
    {
        return mConnectionInfoSubject;
    }

    public void register(Context context)
    {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Must be paired with unregister on the same context.
        context.registerReceiver(networkStateReceiver, intentFilter);
    }

    private void fastCheckConnectivity(Context context)
    {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        if (isOnline(activeNetwork))
        {
            emitOnline(activeNetwork);
        }
        else
        {
            emitOffline(activeNetwork);
        }
    }

    private boolean isOnline(NetworkInfo activeNetwork)
    {
        // A network that is still connecting already counts as online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public boolean isOnline()
    {
        return isOnline(getActiveNetwork(mAppContext));
    }

    public void unregister(Context context)
    {
        try
        {
            // Throws if the receiver was never registered with this context; that case is only
            // logged.
            context.unregisterReceiver(networkStateReceiver);
        }
        catch (Exception e)
        {
            mLogger.warning("couldn't unregister network state receiver");
        }
    }

    private NetworkInfo getActiveNetwork(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which isOnline treats as offline.
        return cm.getActiveNetworkInfo();
    }

    private void emitOnline(NetworkInfo activeNetwork)
    {
        // Any connected type other than Wi-Fi is reported as MOBILE.
        boolean isWifi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        if (isWifi)
        {
            mConnectionInfo.setConnectionType(ConnectionInfo.ConnectionType.WIFI);
        }
        else
        {
            mConnectionInfo.setConnectionType(ConnectionInfo.ConnectionType.MOBILE);
        }
        mConnectionInfo.setActiveAndroidNetwork(activeNetwork);
        emitConnectionInfo();
    }

    private void emitOffline(NetworkInfo activeNetwork)
    {
        mConnectionInfo.setConnectionType(ConnectionInfo.ConnectionType.NONE);
        mConnectionInfo.setActiveAndroidNetwork(activeNetwork);
        emitConnectionInfo();
    }

    private void emitConnectionInfo()
    {
        mLogger.debug("ConnectivityStatusProvider emitConnectionInfo mConnectionInfo = " + mConnectionInfo.toString());
        mConnectionInfoSubject.onNext(mConnectionInfo);
    }

    public String getImsi()
    {
        TelephonyManager manager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the READ_PHONE_STATE permission, and can return null, for example when no SIM is
        // present.
        return manager.getSubscriberId();
    }
}
