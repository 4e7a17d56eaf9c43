/*
 * Abstract base Activity for a Wi-Fi Display sink screen that owns one WfdSink and a five-thread
 * pool. onCreate clears the search flag and creates the pool. Each onResume replaces the sink and
 * its two observers, then calls initView, then reports the current Wi-Fi state through
 * onWifiEnabled or onWifiDisabled. Sink callbacks reach the observers and are reposted with
 * runOnUiThread to empty protected hooks that subclasses override. Device search is a pool task
 * that repeats mWfdSink.startSearch while isSearching holds. Volume keys and mouse hover and
 * scroll events go to the sink.
 */
package com.elteto.wfd;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elteto.wfd.observer.RtspStateObserver;
import com.elteto.wfd.observer.WifiStateObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SinkActivityBase extends Activity {
    private static final String TAG = "SinkActivity";

    protected WfdSink mWfdSink;

    protected ExecutorService mThreadPool;
    /**
     * Volatile so that a write from stopSearch on the UI thread is seen by the SearchDeviceTask
     * loop on a pool thread.
     */
    protected volatile boolean isSearching;

    private void initOtherMembers() {
        Log.v(TAG, "initOtherMembers");

        // The flag starts false anyway, so no search task can run before startSearch is called.
        stopSearch();
        // startSearch submits to this pool, so it can only be called after onCreate.
        mThreadPool = Executors.newFixedThreadPool(5);
    }

    /**
     * Runs on every onResume. Each time it stops and disposes the previous sink, then replaces
     * mWfdSink and both observer fields with new instances.
     */
    protected void initWfdSink() {
        Log.v(TAG, "initWfdSink");
        // Null on the first resume, so there is nothing to release yet.
        if (mWfdSink != null) {
            // The old sink is stopped before it is disposed, so its activity ends before its
            // resources are freed.
            mWfdSink.stopActive();
            mWfdSink.dispose();
        }
        mWfdSink = new WfdSink(this);

        // Observer fields are replaced on each resume, so they always belong to the current
        // mWfdSink.
        mWifiStateObserver = new SinkActivityWifiStateObserver("SinkActivity");
        mRtspStateObserver = new SinkActivityRtspStateObserver("SinkActivity");

        mWfdSink.addWifiStateObserver(mWifiStateObserver);
        mWfdSink.addRtspStateObserver(mRtspStateObserver);
    }

    protected abstract void initView();

    /**
     * Wi-Fi state is read once per resume; later changes only arrive through the observers.
     */
    private void checkWifiEnabled() {
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            onWifiEnabled();
        } else {
            onWifiDisabled();
        }
    }

    protected abstract void onWifiDisabled();

    protected abstract void onWifiEnabled();

    protected void handleSinkConnectOnUiThread(boolean connected){

    }


    protected void handleDeviceUpdateOnUiThread(){

    }

    protected void handleSinkVideoSizeChangeOnUiThread(int width,int height) {

    }

    protected void handleDeviceChangeOnUiThread(WifiP2pDevice[] devices) {

    }

    /**
     * Each call submits another SearchDeviceTask; the flag is set before the task is queued, so
     * the loop's first check passes.
     */
    protected void startSearch() {
        isSearching = true;
        onStartSearch();
        mThreadPool.execute(new SearchDeviceTask());
    }

    /**
     * Only clears the flag. The running loop exits at its next check, which can be up to 6 seconds
     * later because the sleep is not cut short.
     */
    protected void stopSearch() {
        isSearching = false;
    }

    protected void onStartSearch() {

    }

    protected void onExit() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls onExit and then falls through to super, so the default back handling still
        // runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onExit();
        } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // Volume keys are consumed and sent to the sink, so the local volume does not change.
            mWfdSink.sendKeyEvent(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown so the sink gets the matching key-up for each forwarded volume key.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            mWfdSink.sendKeyEvent(keyCode, event);
            return true;
        }
        return super.onKeyUp(keyCode, event);

    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only mouse-sourced events are forwarded. The result of super is always returned, so
        // forwarding does not consume the event.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                    // A hover move goes out as a touch event; SinkDisplay turns it into
                    // ACTION_MOVE.
                    mWfdSink.sendTouchEvent(event);
                    Log.i(TAG, "sendrolon GenericMotionEvent HoverMoved."+event.toString());
                    break;
                case MotionEvent.ACTION_SCROLL:
                    Log.i(TAG, "sendrolon GenericMotionEvent detail is: "
                            + event.toString());
                    mWfdSink.sendScrollEvent(event);
                    break;
                default:
                    Log.i(TAG, "GenericMotionEvent: other mouse event "
                            + event.getAction() + "x=" + event.getX() + "y="
                            + event.getY());
                    break;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    class SearchDeviceTask implements Runnable {

        @Override
        public void run() {
            // The loop runs a search every 6 seconds until isSearching is false.
            while (isSearching) {
                Log.v(TAG, "-----start Searching Task-----");
                mWfdSink.startSearch();
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    // The interrupt is caught and the loop continues, so interrupting the thread
                    // does not stop the search; only clearing isSearching does.
                    e.printStackTrace();
                }
            }
            Log.v(TAG, "-----stop Searching Task------");
        }
    }

    class SinkActivityWifiStateObserver extends WifiStateObserver {

        public SinkActivityWifiStateObserver(String name) {
            super(name);
        }

        /**
         * These callbacks run on whatever thread the sink uses. Each one hands its arguments to
         * the matching UI-thread hook through runOnUiThread.
         */
        public void onDeviceListChange(final WifiP2pDevice[] devices) {
            Log.v(TAG, "onDeviceListChange");
            runOnUiThread(new Runnable() {
                public void run() {
                    handleDeviceChangeOnUiThread(devices);
                }
            });
        }

        public void onDeviceConnect(final boolean connected) {
            Log.v(TAG, "onDeviceConnect");
            runOnUiThread(new Runnable() {
                public void run() {
                    handleSinkConnectOnUiThread(connected);
                }
            });
        }

        public void onSinkVideoSizeChange(final int width,final int height) {
            Log.v(TAG, "onSinkVideoSizeChange");
            runOnUiThread(new Runnable() {
                public void run() {
                    handleSinkVideoSizeChangeOnUiThread(width,height);
                }
            });
        }

        public void onDeviceUpdate() {
            Log.v(TAG, "onDeviceUpdate");
            runOnUiThread(new Runnable() {
                public void run() {
                    handleDeviceUpdateOnUiThread();
                }
            });
        }

    }

    /**
     * Assigned in initWfdSink and registered with the current sink.
     */
    protected SinkActivityWifiStateObserver mWifiStateObserver;

    /**
     * @return the mWfdSink
     */
    public WfdSink getWfdSink() {
        return mWfdSink;
    }

    // for rtsp listener
    protected void handleRtspStartBeginOnUiThread() {

    }

    protected void handleRtspStartFinishedOnUiThread() {

    }

    protected void handleRtspStopBeginOnUiThread() {

    }

    protected void handleRtspStopFinishedOnUiThread() {

    }

    protected void handleRtspPauseBeginOnUiThread() {

    }

    protected void handleRtspPauseFinishedOnUiThread() {

    }

    protected void handleRtspResumeBeginOnUiThread() {

    }

    protected void handleRtspResumeFinishedOnUiThread() {

    }

    /**
     * Forwards each RTSP begin or finished callback to the matching UI-thread hook.
     */
    class SinkActivityRtspStateObserver extends RtspStateObserver {

        public SinkActivityRtspStateObserver(String name) {
            super(name);
        }


        public void onRtspStartBegin() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspStartBeginOnUiThread();
                }
            });
        }

        public void onRtspStartFinished() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspStartFinishedOnUiThread();
                }
            });
        }

      
        public void onRtspStopBegin() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspStopBeginOnUiThread();
                }
            });
        }


        public void onRtspStopFinished() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspStopFinishedOnUiThread();
                }
            });
        }

      
        public void onRtspPauseBegin() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspPauseBeginOnUiThread();
                }
            });
        }


        public void onRtspPauseFinished() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspPauseFinishedOnUiThread();
                }
            });
        }


        public void onRtspResumeBegin() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspResumeBeginOnUiThread();
                }
            });
        }

      
        public void onRtspResumeFinished() {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleRtspResumeFinishedOnUiThread();
                }
            });
        }
    }

    /**
     * Assigned in initWfdSink alongside mWifiStateObserver.
     */
    protected SinkActivityRtspStateObserver mRtspStateObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initOtherMembers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sink is rebuilt before initView runs, so initView sees the new mWfdSink and its
        // observers.
        initWfdSink();
        initView();
        checkWifiEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared first so the search loop ends. shutdown only stops new tasks and
        // waits for queued ones, so the loop would keep running otherwise.
        stopSearch();
        // Releases the sink created by the most recent onResume.
        mWfdSink.stopActive();
        mWfdSink.dispose();
        mThreadPool.shutdown();
    }
}
