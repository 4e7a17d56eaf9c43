/*
 * Stand-in for the native engine libfsl_wfd (RTSP, RTP, decoding, rendering), a device part that
 * can't be had here. A Robolectric shadow of SinkDisplay: it loads no library, records each
 * native call with its arguments, and raises the engine's callbacks on request.
 */
package com.elteto.stubs;

import com.elteto.wfd.SinkDisplay;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(SinkDisplay.class)
public class ShadowSinkDisplay {
    /** The calls that reached the engine, each as its name and arguments joined by spaces. */
    public static final List<String> calls = new ArrayList<>();

    /** The SinkDisplay that the engine was last set up for. */
    public static SinkDisplay display;

    @RealObject
    private SinkDisplay realDisplay;

    private static void record(Object... call) {
        StringBuilder line = new StringBuilder();
        for (Object part : call) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
    }

    /** The engine reports the video's size, as libfsl_wfd does once decoding starts. */
    public static void videoSizeChanged(int width, int height) {
        display.onVideoSizeChanged(width, height);
    }

    /** The engine reports the RTSP connection's status. */
    public static void connectionEvent(int what) {
        ReflectionHelpers.callInstanceMethod(display, "onConnectionEvent",
                ClassParameter.from(int.class, what));
    }

    /** Takes the place of the static block: there is no library to load, nothing to init. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void native_setup() {
        display = realDisplay;
        record("native_setup");
    }

    @Implementation
    protected void nativeSetSurface(Surface surface) {
        record("nativeSetSurface");
    }

    @Implementation
    protected boolean nativeSetInterface(String localInterface, int xid) {
        record("nativeSetInterface", localInterface, xid);
        return true;
    }

    @Implementation
    protected boolean nativeStart() {
        record("nativeStart");
        return true;
    }

    @Implementation
    protected void nativeStop() {
        record("nativeStop");
    }

    @Implementation
    protected void nativeStopRtp() {
        record("nativeStopRtp");
    }

    @Implementation
    protected void nativeDispose() {
        record("nativeDispose");
    }

    @Implementation
    protected void nativeAdjustStreamLatency(int msec) {
        record("nativeAdjustStreamLatency", msec);
    }

    @Implementation
    protected void nativeSendTouchEvent(int action, float x, float y) {
        record("nativeSendTouchEvent", action, x, y);
    }

    @Implementation
    protected void nativeSendKeyEvent(int action, int keycode) {
        record("nativeSendKeyEvent", action, keycode);
    }

    @Implementation
    protected void nativeSendScrollEvent(int direct, int unicode, int touchX, int touchY,
            int param1) {
        record("nativeSendScrollEvent", direct, unicode, touchX, touchY, param1);
    }
}
