/*
 * Stand-in for the device's Wi-Fi P2P service. Robolectric's ShadowWifiP2pManager lacks the calls
 * below; each answers success to its listener, and peer discoveries are counted.
 */
package com.elteto.stubs;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {
    public final AtomicInteger discoveries = new AtomicInteger();

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        discoveries.incrementAndGet();
        listener.onSuccess();
    }

    @Implementation
    protected void setWfdInfo(Channel channel, WifiP2pWfdInfo wfdInfo, ActionListener listener) {
        listener.onSuccess();
    }
}
