/*
 * Drives SinkActivity under Robolectric with a shadowed P2P service and a shadowed native engine.
 * Tests check the status text, the order of hooks reached and the engine calls recorded by
 * ShadowSinkDisplay. Each test calls start() to set up the activity and clear the calls recorded
 * during setup, then sends broadcasts or raises engine callbacks and idles the main looper so
 * posted work runs before the asserts. Discoveries keep increasing while the test thread sleeps,
 * so the search runs on another thread; tests poll for them with a time limit, and tearDown stops
 * the search.
 */
package com.elteto.wfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.TextView;

import com.elteto.stubs.ShadowP2pManager;
import com.elteto.stubs.ShadowSinkDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SinkActivityTest {
    /** SinkActivity that records the UI-thread hooks it reaches. */
    public static class RecordingSinkActivity extends SinkActivity {
        /**
         * Hook names in the order they were reached. Tests compare the whole list, so one extra or
         * missing call fails them.
         */
        final List<String> hooks = new ArrayList<>();

        @Override
        protected void handleSinkConnectOnUiThread(boolean connected) {
            hooks.add("connect " + connected);
            super.handleSinkConnectOnUiThread(connected);
        }

        @Override
        protected void handleSinkVideoSizeChangeOnUiThread(int width, int height) {
            hooks.add("size " + width + " " + height);
            super.handleSinkVideoSizeChangeOnUiThread(width, height);
        }

        /**
         * Because super is not called, whatever the base does in onExit is skipped.
         * inputGoesToSource still expects the activity to be finishing, so finishing does not
         * depend on that body.
         */
        @Override
        protected void onExit() {
            hooks.add("exit");
        }

        @Override
        protected void handleDeviceUpdateOnUiThread() {
            hooks.add("update");
        }

        @Override
        protected void handleRtspStartBeginOnUiThread() {
            hooks.add("startBegin");
        }

        @Override
        protected void handleRtspStartFinishedOnUiThread() {
            hooks.add("startFinished");
        }

        @Override
        protected void handleRtspStopBeginOnUiThread() {
            hooks.add("stopBegin");
        }

        @Override
        protected void handleRtspStopFinishedOnUiThread() {
            hooks.add("stopFinished");
        }
    }

    /**
     * Built in setUp but not set up, so a test can change system state through controller.get()
     * before start().
     */
    private ActivityController<RecordingSinkActivity> controller;
    private RecordingSinkActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(RecordingSinkActivity.class);
    }

    /**
     * activity stays null in tests that never call start(), such as sinkDisplayCallsReachEngine.
     */
    @After
    public void tearDown() {
        if (activity != null) {
            activity.stopSearch();
        }
    }

    private void start() {
        activity = controller.setup().get();
        // Clears the engine calls made during setup, so asserts see only what the test itself
        // causes.
        ShadowSinkDisplay.calls.clear();
    }

    private ShadowP2pManager p2p() {
        // The cast works only when ShadowP2pManager is the shadow in use for WifiP2pManager.
        return Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Delivery goes through the main looper, so idling it makes the receiver and any UI work
        // it posts finish before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The group's interface p2p-wlan0-0 is what the connection test expects in the recorded
     * nativeSetInterface call, together with port 7236. WfdSink reads the group only when
     * connected.
     */
    private void connectionChanged(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setInterface("p2p-wlan0-0");
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    /**
     * Polls every 20 ms for up to 8 s. The loop stops once the count reaches the target, but the
     * check is exact, so it also relies on no further search having run by then.
     */
    private void awaitDiscoveries(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (p2p().discoveries.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, p2p().discoveries.get());
    }

    @Test
    public void startWithWifiOnSearches() throws InterruptedException {
        start();
        assertEquals(activity.getString(R.string.searching), status());
        awaitDiscoveries(1);
    }

    @Test
    public void startWithWifiOffDoesNotSearch() throws InterruptedException {
        ((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        start();
        assertEquals(activity.getString(R.string.wifi_off), status());
        // Gives a background search time to run, if one had been started, before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(0, p2p().discoveries.get());
    }

    @Test
    public void searchRepeatsUntilStopped() throws InterruptedException {
        start();
        awaitDiscoveries(2);
        activity.stopSearch();
        // shutdownNow interrupts the pool; the count staying at 2 after termination shows that no
        // search ran after stopSearch.
        activity.mThreadPool.shutdownNow();
        assertTrue(activity.mThreadPool.awaitTermination(1, TimeUnit.SECONDS));
        assertEquals(2, p2p().discoveries.get());
    }

    @Test
    public void peersChangedListsDeviceNames() {
        start();
        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Phone";
        // An address is set because WifiP2pDeviceList keys its devices by address.
        phone.deviceAddress = "02:00:00:00:00:01";
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                        new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(phone)))));
        assertEquals(activity.getString(R.string.devices, "\nPhone"), status());
    }

    @Test
    public void thisDeviceChangedReachesHook() {
        start();
        // The single update expected below shows that a pause and resume leave exactly one path
        // from the broadcast to the hook.
        controller.pause().resume();
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
        assertEquals(Arrays.asList("update"), activity.hooks);
    }

    @Test
    public void connectionStartsAndStopsSink() {
        start();
        connectionChanged(true);
        assertEquals(Arrays.asList("connect true", "startBegin", "startFinished"), activity.hooks);
        assertEquals(activity.getString(R.string.connected), status());
        assertTrue(ShadowSinkDisplay.calls.containsAll(
                Arrays.asList("nativeSetInterface p2p-wlan0-0 7236", "nativeStart")));

        // The second connected broadcast only notifies, because startSink returns early, so the
        // hooks grow from 3 to 4.
        connectionChanged(true);
        assertEquals(4, activity.hooks.size());

        // The sink stops before observers are told, so the stop pair comes before connect false.
        connectionChanged(false);
        assertEquals(Arrays.asList("connect true", "startBegin", "startFinished", "connect true",
                "stopBegin", "stopFinished", "connect false"), activity.hooks);
        assertTrue(ShadowSinkDisplay.calls.contains("nativeStop"));
    }

    @Test
    public void rtspFailureReportsDisconnect() {
        start();
        // The test expects code 17 to reach no hook and code 16 to reach the connect hook with
        // false.
        ShadowSinkDisplay.connectionEvent(17);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.hooks.isEmpty());
        ShadowSinkDisplay.connectionEvent(16);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connect false"), activity.hooks);
    }

    @Test
    public void videoSizeReachesSurface() {
        start();
        ShadowSinkDisplay.videoSizeChanged(640, 480);
        // The size arrives only after the idle, so its delivery passes through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("size 640 480"), activity.hooks);
    }

    @Test
    public void inputGoesToSource() {
        start();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // This key press is absent from the expected calls below, so only some keys are forwarded.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 20;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, 2);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        // Two identical hover moves and one scroll, all from a mouse with both scroll axes set,
        // are together expected to give one touch call at 10, 20 and two scroll calls.
        for (int action : new int[] {MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_MOVE,
                MotionEvent.ACTION_SCROLL}) {
            activity.onGenericMotionEvent(MotionEvent.obtain(now, now, action, 1,
                    new MotionEvent.PointerProperties[] {properties},
                    new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_MOUSE, 0));
        }
        assertEquals(Arrays.asList("nativeSendKeyEvent 3 25", "nativeSendKeyEvent 4 24",
                "nativeSendTouchEvent 2 10.0 20.0", "nativeSendScrollEvent 6 1 0 0 1",
                "nativeSendScrollEvent 7 1 1 0 0"), ShadowSinkDisplay.calls);

        // A back press, down then up, is expected to reach the exit hook and finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("exit"), activity.hooks);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitStopsSessionAndDisposes() {
        start();
        connectionChanged(true);
        ShadowSinkDisplay.calls.clear();
        // Destroy is expected to stop the running session and then dispose the engine, and to end
        // the search.
        controller.destroy();
        assertFalse(activity.isSearching);
        assertEquals(Arrays.asList("nativeStop", "nativeDispose"), ShadowSinkDisplay.calls);
        // This broadcast adds no update hook, which shows the receiver is gone after destroy; the
        // list also holds the stop pair but no connect false.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
        assertEquals(Arrays.asList("connect true", "startBegin", "startFinished", "stopBegin",
                "stopFinished"), activity.hooks);
    }

    @Test
    public void sinkDisplayCallsReachEngine() {
        // Built without an activity; the constructor's native_setup call is recorded and then
        // cleared.
        SinkDisplay display = new SinkDisplay(RuntimeEnvironment.getApplication());
        ShadowSinkDisplay.calls.clear();
        // A null surface records nothing, so only the second call reaches the engine, and every
        // other call maps one to one, in order.
        display.setPreviewSurface(null);
        display.setPreviewSurface(new Surface(new SurfaceTexture(0)));
        display.setInterface("p2p0", 7236);
        display.setLatency(200);
        display.start();
        display.stop();
        display.stopRtp();
        display.dispose();
        assertEquals(Arrays.asList("nativeSetSurface", "nativeSetInterface p2p0 7236",
                "nativeAdjustStreamLatency 200", "nativeStart", "nativeStop", "nativeStopRtp",
                "nativeDispose"), ShadowSinkDisplay.calls);
    }
}
