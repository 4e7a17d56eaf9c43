/*
 * Base for listeners that WfdSink's receiver calls on the main thread for peer-list, this-device,
 * connection and video-size broadcasts; subclasses override only what they need.
 */
package com.elteto.wfd.observer;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Receives the Wi-Fi P2P and sink events of a WfdSink. Each callback does nothing by default.
 */
public abstract class WifiStateObserver {
    protected final String mName;

    public WifiStateObserver(String name) {
        mName = name;
    }

    public void onDeviceListChange(WifiP2pDevice[] devices) {

    }

    public void onDeviceConnect(boolean connected) {

    }

    public void onSinkVideoSizeChange(int width, int height) {

    }

    public void onDeviceUpdate() {

    }
}
