package com.pellezo.stop.event;

/**
 * Posted by ForceStopService when a details page gives it no force-stop button to press.
 */
public class ErrorEvent {
    public final boolean error;

    public ErrorEvent(boolean error) {
        this.error = error;
    }
}
