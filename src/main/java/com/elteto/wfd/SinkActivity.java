/*
 * Shows the sink's status line and video surface by filling in the hooks its base class invokes.
 * When Wi-Fi is on it starts a search, peer, connection and size events update the text or the
 * surface, and the surface, once created, becomes the sink's preview output.
 */
package com.elteto.wfd;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

/**
 * The launcher activity: shows the source's video and the sink's status.
 */
public class SinkActivity extends SinkActivityBase implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;
    private TextView mStatusView;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sink);
        mSurfaceView = findViewById(R.id.surface);
        mStatusView = findViewById(R.id.status);
        // Registering the callback is what makes surfaceCreated run, and that is the only place a
        // surface is handed to the sink.
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onWifiEnabled() {
        mStatusView.setText(R.string.searching);
        startSearch();
    }

    @Override
    protected void onWifiDisabled() {
        mStatusView.setText(R.string.wifi_off);
    }

    @Override
    protected void handleDeviceChangeOnUiThread(WifiP2pDevice[] devices) {
        StringBuilder names = new StringBuilder();
        // Each name is prefixed with a newline, so one peer named Phone gives a newline followed
        // by Phone, and an empty array gives an empty list.
        for (WifiP2pDevice device : devices) {
            names.append('\n').append(device.deviceName);
        }
        mStatusView.setText(getString(R.string.devices, names));
    }

    @Override
    protected void handleSinkConnectOnUiThread(boolean connected) {
        mStatusView.setText(connected ? R.string.connected : R.string.disconnected);
    }

    @Override
    protected void handleSinkVideoSizeChangeOnUiThread(int width, int height) {
        // Sizes the surface's buffer to the decoded video, for example 640 by 480; the view's own
        // laid-out size stays the same.
        mSurfaceView.getHolder().setFixedSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        getWfdSink().setPreviewSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
