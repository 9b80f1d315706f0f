package com.pellezo.stop.utils;

/**
 * Tells a resumed screen, and ForceStopService, that a stop run is on. MainActivity keeps its run
 * in busy, CheckAllActivity and ManualListActivity theirs in running.
 */
public class ForceStopState {
    private static final ForceStopState instance = new ForceStopState();

    private boolean busy;
    private boolean running;

    public static ForceStopState getInstance() {
        return instance;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
