package com.pellezo.stop.event;

/**
 * Posted by ForceStopService once it has stopped an app and gone back, so the run goes on.
 */
public class BoostEvent {
}
