/*
 * Feeds ForceStopService fake window-state events whose active root holds plain text nodes, then
 * records which nodes it clicks, which global actions it performs and which events it posts on the
 * default EventBus. The test registers itself as a subscriber, so BoostEvent and ErrorEvent land
 * in one list in posting order. ForceStopState's busy or running flag is set before a window is
 * shown; with neither set the service leaves the page alone.
 */
package com.pellezo.stop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pellezo.stop.AppTest;
import com.pellezo.stop.event.BoostEvent;
import com.pellezo.stop.event.ErrorEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForceStopServiceTest extends AppTest {
    private ForceStopService service;
    private final List<Object> events = new ArrayList<>();

    /**
     * Both handlers must be public for EventBus and share one list, so the order across event
     * types is kept.
     */
    @Subscribe
    public void on(BoostEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(ErrorEvent event) {
        events.add(event);
    }

    @Before
    public void startService() {
        service = Robolectric.setupService(ForceStopService.class);
        EventBus.getDefault().register(this);
    }

    /** Shows a window of nodes with those texts, enabled or not, and hands its event to the service. */
    private List<AccessibilityNodeInfo> show(boolean enabled, String... texts) {
        // Builds a new root on every call and swaps it in as the active window, then sends one
        // window-state event. The returned nodes let the test read the actions recorded on each.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        for (String text : texts) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(text);
            node.setEnabled(enabled);
            shadowOf(root).addChild(node);
            nodes.add(node);
        }
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return nodes;
    }

    private static List<Integer> clicks(AccessibilityNodeInfo node) {
        return shadowOf(node).getPerformedActions();
    }

    @Test
    public void pressesForceStopThenOkGoesBackAndPostsBoost() {
        ForceStopState.getInstance().setBusy(true);
        // On the details page the enabled "Force stop" gets exactly one click and nothing is
        // posted yet.
        List<AccessibilityNodeInfo> page = show(true, "App info", "Force stop");
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), clicks(page.get(1)));
        assertTrue(events.isEmpty());

        // On the confirmation, "OK" is clicked but not the title, which also contains "Force
        // stop". One Back and one BoostEvent follow.
        List<AccessibilityNodeInfo> confirmation = show(true, "Force stop?", "Cancel", "OK");
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), clicks(confirmation.get(2)));
        assertTrue(clicks(confirmation.get(0)).isEmpty());
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof BoostEvent);
    }

    @Test
    public void disabledButtonMeansStoppedAlreadyAndMissingButtonIsAnError() {
        ForceStopState.getInstance().setRunning(true);
        // A disabled "Force stop" counts as already stopped: no click, but Back and BoostEvent as
        // after a real stop.
        List<AccessibilityNodeInfo> stopped = show(false, "Force stop");
        assertTrue(clicks(stopped.get(0)).isEmpty());
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        assertTrue(events.get(0) instanceof BoostEvent);

        // A page with no "Force stop" at all posts an ErrorEvent whose error flag is true.
        show(true, "Storage", "Uninstall");
        assertTrue(((ErrorEvent) events.get(1)).error);
    }

    @Test
    public void doesNothingWithoutARun() {
        // With no run flag set, even an enabled button is not clicked and nothing is posted.
        List<AccessibilityNodeInfo> page = show(true, "Force stop");
        assertTrue(clicks(page.get(0)).isEmpty());
        assertTrue(events.isEmpty());
    }
}
