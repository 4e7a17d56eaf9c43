/*
 * Makes the device visible to Wi-Fi Direct sources as a Wi-Fi Display primary sink and runs the
 * native sink for as long as a P2P connection lasts. The constructor announces the sink and
 * registers one receiver. Every P2P and sink broadcast then passes through that receiver to the
 * WifiStateObserver list, and a connect or disconnect also starts or stops SinkDisplay, with begin
 * and finished calls to the RtspStateObserver list on either side. mStarted keeps starts and stops
 * paired. dispose must be called once to unregister the receiver and free the engine.
 */
package com.elteto.wfd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.elteto.wfd.observer.RtspStateObserver;
import com.elteto.wfd.observer.WifiStateObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Display sink: visible to sources over Wi-Fi P2P, it starts the native sink when a source
 * connects, stops it when the source leaves, and passes P2P and sink events to the observers.
 */
public class WfdSink {
    private static final String TAG = "WfdSink";

    /**
     * Both app-defined actions are in the receiver's filter. A broadcast that lacks their extras
     * reads as width and height 0, or as not connected.
     */
    public static final String SINK_VIDEO_SIZE_CHANGED_ACTION =
            "com.elteto.wfd.SINK_VIDEO_SIZE_CHANGED";
    public static final String SINK_VIDEO_WIDTH = "com.elteto.wfd.SINK_VIDEO_WIDTH";
    public static final String SINK_VIDEO_HEIGHT = "com.elteto.wfd.SINK_VIDEO_HEIGHT";
    public static final String WFD_DEVICE_CONNECTED_ACTION = "com.elteto.wfd.WFD_DEVICE_CONNECTED";
    public static final String EXTRA_CONNECTION_CHANGED = "com.elteto.wfd.EXTRA_CONNECTION_CHANGED";

    /** The Wi-Fi Display default RTSP control port. */
    private static final int WFD_CONTROL_PORT = 7236;

    private final Context mContext;
    private final SinkDisplay mSinkDisplay;
    private final WifiP2pManager mManager;
    private final WifiP2pManager.Channel mChannel;
    /**
     * Observers are called in the order they were added. Nothing removes them, and an observer
     * added twice hears each event twice.
     */
    private final List<WifiStateObserver> mWifiStateObservers = new ArrayList<>();
    private final List<RtspStateObserver> mRtspStateObservers = new ArrayList<>();
    private boolean mStarted;

    /**
     * Shared by every P2P request. Failures are only logged with their reason code, so callers of
     * startSearch and stopActive never learn the outcome.
     */
    private final WifiP2pManager.ActionListener mLogListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int reason) {
            Log.w(TAG, "P2P request failed: " + reason);
        }
    };

    /**
     * Registered without a handler, so it runs on the main thread, and every observer callback
     * made from here runs there too.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList list =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                WifiP2pDevice[] devices = list.getDeviceList().toArray(new WifiP2pDevice[0]);
                for (WifiStateObserver observer : mWifiStateObservers) {
                    observer.onDeviceListChange(devices);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                for (WifiStateObserver observer : mWifiStateObservers) {
                    observer.onDeviceUpdate();
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Observers hear of a connection before the sink starts, and of a disconnection
                // only after it has stopped. The hook order is therefore connect true, start
                // begin, start finished, and later stop begin, stop finished, connect false.
                if (info.isConnected()) {
                    notifyDeviceConnect(true);
                    WifiP2pGroup group =
                            intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    // The group's network interface, such as p2p-wlan0-0 in the tests, is handed
                    // to the sink together with the control port.
                    startSink(group.getInterface());
                } else {
                    stopSink();
                    notifyDeviceConnect(false);
                }
            } else if (SINK_VIDEO_SIZE_CHANGED_ACTION.equals(action)) {
                int width = intent.getIntExtra(SINK_VIDEO_WIDTH, 0);
                int height = intent.getIntExtra(SINK_VIDEO_HEIGHT, 0);
                for (WifiStateObserver observer : mWifiStateObservers) {
                    observer.onSinkVideoSizeChange(width, height);
                }
            } else if (WFD_DEVICE_CONNECTED_ACTION.equals(action)) {
                // This only informs observers; unlike the P2P connection broadcast, it neither
                // starts nor stops the sink.
                notifyDeviceConnect(intent.getBooleanExtra(EXTRA_CONNECTION_CHANGED, false));
            }
        }
    };

    /**
     * Announces the device as a Wi-Fi Display primary sink and starts listening for P2P and
     * sink broadcasts.
     */
    public WfdSink(Context context) {
        mContext = context;
        mSinkDisplay = new SinkDisplay(context);
        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel runs on the main looper, so listener callbacks arrive on the main thread. No
        // listener is passed for loss of the channel.
        mChannel = mManager.initialize(context, context.getMainLooper(), null);

        // Advertises an available primary sink whose control port is the same 7236 that startSink
        // later gives to SinkDisplay, so the advertised port and the engine's port agree.
        WifiP2pWfdInfo wfdInfo = new WifiP2pWfdInfo();
        wfdInfo.setEnabled(true);
        wfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
        wfdInfo.setSessionAvailable(true);
        wfdInfo.setControlPort(WFD_CONTROL_PORT);
        mManager.setWfdInfo(mChannel, wfdInfo, mLogListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(SINK_VIDEO_SIZE_CHANGED_ACTION);
        filter.addAction(WFD_DEVICE_CONNECTED_ACTION);
        context.registerReceiver(mReceiver, filter);
    }

    public void addWifiStateObserver(WifiStateObserver observer) {
        mWifiStateObservers.add(observer);
    }

    public void addRtspStateObserver(RtspStateObserver observer) {
        mRtspStateObservers.add(observer);
    }

    private void notifyDeviceConnect(boolean connected) {
        for (WifiStateObserver observer : mWifiStateObservers) {
            observer.onDeviceConnect(connected);
        }
    }

    /**
     * Requests a single discovery. Peers found arrive later as peers-changed broadcasts and reach
     * observers through onDeviceListChange.
     */
    public void startSearch() {
        mManager.discoverPeers(mChannel, mLogListener);
    }

    /**
     * Starts the native sink on the P2P group's interface, unless it is already started.
     */
    private void startSink(String iface) {
        // A second connected broadcast during a session returns here, so the sink starts once and
        // observers hear a single start pair.
        if (mStarted)
            return;
        mStarted = true;
        for (RtspStateObserver observer : mRtspStateObservers) {
            observer.onRtspStartBegin();
        }
        mSinkDisplay.setInterface(iface, WFD_CONTROL_PORT);
        mSinkDisplay.start();
        for (RtspStateObserver observer : mRtspStateObservers) {
            observer.onRtspStartFinished();
        }
    }

    /**
     * Does nothing unless a session is running, so a disconnect with no session, or a disconnect
     * broadcast after stopActive, does not stop the engine twice.
     */
    private void stopSink() {
        if (!mStarted)
            return;
        mStarted = false;
        for (RtspStateObserver observer : mRtspStateObservers) {
            observer.onRtspStopBegin();
        }
        mSinkDisplay.stop();
        for (RtspStateObserver observer : mRtspStateObservers) {
            observer.onRtspStopFinished();
        }
    }

    /**
     * Stops the sink first and then leaves the P2P group. Any disconnect broadcast that follows
     * finds the flag false and only notifies observers.
     */
    public void stopActive() {
        stopSink();
        mManager.removeGroup(mChannel, mLogListener);
    }

    /**
     * Unregisters the receiver and frees the engine, but does not stop a running sink. The destroy
     * test expects nativeStop before nativeDispose, so stopping comes first. Calling this twice
     * makes unregisterReceiver throw IllegalArgumentException.
     */
    public void dispose() {
        mContext.unregisterReceiver(mReceiver);
        mSinkDisplay.dispose();
    }

    public void setPreviewSurface(Surface surface) {
        mSinkDisplay.setPreviewSurface(surface);
    }

    public void sendKeyEvent(int keyCode, KeyEvent event) {
        mSinkDisplay.sendKeyEvent(keyCode, event);
    }

    public void sendTouchEvent(MotionEvent event) {
        mSinkDisplay.sendTouchEvent(event);
    }

    public void sendScrollEvent(MotionEvent event) {
        mSinkDisplay.sendScrollEvent(event);
    }
}
