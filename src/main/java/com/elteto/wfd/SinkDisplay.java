/*
 * Java side of the native "fsl_wfd" library for a Wi-Fi Display sink. The static block loads the
 * library and calls native_init once per class load, and each instance calls native_setup when it
 * is built. Most public methods forward to native calls: surface, interface, start, stop, latency
 * and disposal. User input is turned into UIBC event codes before it is sent. Native code calls
 * back into onVideoSizeChanged and onConnectionEvent, which send broadcasts to all users using
 * action and extra names from WfdSink.
 */
package com.elteto.wfd;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

public class SinkDisplay {
    private static final String TAG = "SinkDisplay";

    /**
     * Status codes that native code passes to onConnectionEvent.
     */
    private static final int CONNECTION_FAILED = 16;

    private static final int CONNECTION_SUCCESS = 17;

    // UIBC event types passed to native code
    private static final int UIBC_SPEC_KEY_DOWN = 3;

    private static final int UIBC_SPEC_KEY_UP = 4;
    private static final int UIBC_SPEC_VSCROLL = 6;

    private static final int UIBC_SPEC_HSCROLL = 7;

    /**
     * Move events less than this many milliseconds after the last sent move are dropped.
     */
    private static final int UIBC_MOVEEVENT_MIN_TIME_GAP = 1;
    /**
     * Uptime of the last sent move; it starts at 0 so the first move is always sent.
     */
    private long mLastSendMoveTime;

    static {
        System.loadLibrary("fsl_wfd");
        native_init();
    }

    private Context mContext;

    private int mNativeContext;

    private int mNativeSurfaceTexture;

    public SinkDisplay(Context context) {
        this.mContext = context;
        native_setup();

        mLastSendMoveTime = 0;
    }

    private static final native void native_init();

    private native final void native_setup();

    public native void nativeSetSurface(Surface surface);

    /**
     * The returned success flag is discarded by setInterface.
     */
    public native boolean nativeSetInterface(String localInterface, int xid);

    public native boolean nativeStart();

    public native void nativeStop();

    public void stopRtp() {
        nativeStopRtp();
    }

    public native void nativeStopRtp();

    public native void nativeDispose();

    /**
     * Passes the display surface to native code; null is ignored.
     * @param surface Surface for display
     */
    public void setPreviewSurface(Surface surface) {
        if(surface != null)
            nativeSetSurface(surface);
    }

    /**
     * Start wfd sink.
     */
    public void start() {
        nativeStart();
    }

    /**
     * Stop wfd sink.
     */
    public void stop() {
        nativeStop();
    }

    public void dispose() {
        nativeDispose();
    }

    /**
     * Set stream latency for video playback
     * @param msec latency in milliseconds
     */
    public void setLatency(int msec) {
        nativeAdjustStreamLatency(msec);
    }

    private native void nativeAdjustStreamLatency(int msec);

    private native void nativeSendTouchEvent(int action, float x, float y);

    private native void nativeSendKeyEvent(int action, int keycode);

    private native void nativeSendScrollEvent(int direct, int unicode,
            int touch_x, int touch_y, int param1);

    public void sendTouchEvent(MotionEvent evt) {
        int action = evt.getAction();
        // Mouse hover has no button pressed, but it is sent as a plain move so the sink gets
        // pointer motion.
        if (action == MotionEvent.ACTION_HOVER_MOVE)
            action = MotionEvent.ACTION_MOVE;

        if (action == MotionEvent.ACTION_MOVE) {
            long now = SystemClock.uptimeMillis();

            // With a 1 ms gap, a move at uptime 1000 after one sent at 1000 gives 0 < 1 and is
            // dropped. One at 1001 is sent and becomes the new reference. Other actions are never
            // throttled and do not reset the timer.
            if ((now - mLastSendMoveTime) < UIBC_MOVEEVENT_MIN_TIME_GAP) {
                Log.i(TAG, "send touch event too fast "
                        + (now - mLastSendMoveTime) + "ms");
                return;
            } else {
                mLastSendMoveTime = now;
            }

        }

        // Raw coordinates are screen-based, not relative to the view that got the event.
        float x = evt.getRawX();
        float y = evt.getRawY();

        nativeSendTouchEvent(action, x, y);

    }

    /**
     * A non-scroll action is logged but still sent. Only the direction is passed: 1 for positive,
     * 0 otherwise, so a VSCROLL of -2.5 sends (6, 1, 0, 0, 1). If both axes are nonzero, two
     * events are sent.
     */
    public void sendScrollEvent(MotionEvent evt) {
        int action = evt.getAction();
        if (action != MotionEvent.ACTION_SCROLL)
            Log.e(TAG, "sendScrollEvent not ACTION_SCROLL :(");
        // Only the sign of each axis reaches native code, not its size.
        float vertical = evt.getAxisValue(MotionEvent.AXIS_VSCROLL);
        float horizontal = evt.getAxisValue(MotionEvent.AXIS_HSCROLL);

        if (vertical != 0) {
            Log.i(TAG, "sendScroll VSCROLL " + vertical);
            nativeSendScrollEvent(UIBC_SPEC_VSCROLL, 1, (vertical > 0) ? 1 : 0, 0, 1);
        }

        if (horizontal != 0) {
            Log.i(TAG, "sendScroll HSCROLL" + horizontal);
            nativeSendScrollEvent(UIBC_SPEC_HSCROLL, 1, (horizontal > 0) ? 1 : 0, 0, 0);
        }
    }

    public void sendKeyEvent(int keyCode, KeyEvent event) {

        int action;
        // Only ACTION_UP and ACTION_DOWN map to UIBC codes; any other action is logged and nothing
        // is sent. The keyCode argument is sent as given, not read from the event.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            action = UIBC_SPEC_KEY_UP;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            action = UIBC_SPEC_KEY_DOWN;
        } else {
            Log.e(TAG, "sendKeyEvent other action meets :(");
            return;
        }

        nativeSendKeyEvent(action, keyCode);
    }

    /**
     * Callback from JNI to notify video size changed.
     * @param width video width
     * @param height video height
     */
    public void onVideoSizeChanged(int width, int height) {
        Log.i(TAG, "onVideoSizeChanged");
        final Intent intent = new Intent(WfdSink.SINK_VIDEO_SIZE_CHANGED_ACTION);
        intent.putExtra(WfdSink.SINK_VIDEO_WIDTH,width);
        intent.putExtra(WfdSink.SINK_VIDEO_HEIGHT, height);
        // UserHandle.ALL sends the intent to every user, not just the one running this context.
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Callback from JNI for rtsp connection status
     * @param what connection status, CONNECTION_FAILED or CONNECTION_SUCCESS
     */
    private void onConnectionEvent(int what) {
        // Only a failure is broadcast, as a connected-state change with false. Success is only
        // logged, and any other code is ignored.
        if (CONNECTION_FAILED == what) {
            Log.i(TAG, "rtsp connected failed");
            final Intent intent = new Intent(WfdSink.WFD_DEVICE_CONNECTED_ACTION);
            intent.putExtra(WfdSink.EXTRA_CONNECTION_CHANGED, false);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        } else if (CONNECTION_SUCCESS == what) {
            Log.i(TAG, "rtsp connected success");
        }
    }

    /**
     * @param iface
     *            net device name
     * @param port
     *            local port
     */
    public void setInterface(String iface, int port) {
        // The port is passed as the second native argument, and the result is discarded.
        nativeSetInterface(iface, port);
    }

}
