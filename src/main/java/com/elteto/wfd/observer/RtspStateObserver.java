/*
 * Base for listeners of a WfdSink session. WfdSink calls start begin and start finished around the
 * engine's start, and stop begin and stop finished around its stop; subclasses override only the
 * calls they need.
 */
package com.elteto.wfd.observer;

/**
 * Receives the begin and finished events of a WfdSink's RTSP session. Each callback does nothing
 * by default.
 */
public abstract class RtspStateObserver {
    protected final String mName;

    public RtspStateObserver(String name) {
        mName = name;
    }

    public void onRtspStartBegin() {

    }

    public void onRtspStartFinished() {

    }

    public void onRtspStopBegin() {

    }

    public void onRtspStopFinished() {

    }

    public void onRtspPauseBegin() {

    }

    public void onRtspPauseFinished() {

    }

    public void onRtspResumeBegin() {

    }

    public void onRtspResumeFinished() {

    }
}
