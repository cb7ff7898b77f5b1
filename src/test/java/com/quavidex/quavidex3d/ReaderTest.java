/*
 * Tests the screen-reader layer. things starts the app with the reader on, feeds one reader_list
 * line to ENGINE.reader_list, runs the main looper and keeps the node provider of
 * PHONE.reader_view in the fields, so it must run before node, child or provider are used. Nodes
 * are then read and acted on by virtual id, where row i of the list is id i + 1. Actions come back
 * as "reader_did <thing> <action>" lines in ENGINE.HEARD, and the events sent to the accessibility
 * manager are read through its Robolectric shadow.
 */
package com.quavidex.quavidex3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen reader: the engine's things as a screen reader gets them, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    QuavidexActivity app;
    AccessibilityNodeProvider provider;

    /** Starts the app with the screen reader on and hands it the things of one line of the start. */
    void things(String line) throws Exception {
        app = ENGINE.start();
        shadowOf(PHONE.readers()).setEnabled(true);
        ENGINE.reader_list(app, ENGINE.words("reader_list " + line));
        // Runs whatever is queued on the main looper, so that anything the list posted there is
        // done before the provider is read.
        shadowOf(Looper.getMainLooper()).idle();
        provider = PHONE.reader_view(app).getAccessibilityNodeProvider();
        // A screen reader asks for the host first, which numbers its children.
        node(AccessibilityNodeProvider.HOST_VIEW_ID);
    }

    AccessibilityNodeInfo node(int id) {
        return provider.createAccessibilityNodeInfo(id);
    }

    int child(AccessibilityNodeInfo n, int i) {
        // getChildId gives a packed node id; getVirtualDescendantId takes out the virtual part,
        // the number that createAccessibilityNodeInfo and performAction take.
        return AccessibilityNodeInfo.getVirtualDescendantId(n.getChildId(i));
    }

    List<AccessibilityEvent> events() {
        return shadowOf(PHONE.readers()).getSentAccessibilityEvents();
    }

    @Test
    public void a_screen_readers_press_comes_back_to_the_engine() throws Exception {
        things("40 4 0 -1 0 0 100 40 1 \"Play\" \"\" \"\"");
        AccessibilityNodeInfo play = node(child(node(AccessibilityNodeProvider.HOST_VIEW_ID), 0));
        assertEquals("android.widget.Button", play.getClassName());
        assertEquals("Play", play.getContentDescription());
        // Virtual id 1 is row 0, thing 40, so the press is reported for 40.
        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        // HEARD holds only this line: building the host and the node sent the engine nothing.
        assertEquals(Arrays.asList("reader_did 40 " + QuavidexActivity.DID_PRESS), ENGINE.HEARD);
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, events().get(events().size() - 1).getEventType());
        app.reader_say("Level two");
        shadowOf(Looper.getMainLooper()).idle();
        // reader_say reaches the reader as an event whose text is the spoken words.
        assertEquals("[Level two]", events().get(events().size() - 1).getText().toString());
    }

    @Test
    public void only_an_on_or_off_toggle_is_a_switch_and_its_value_is_left_out() throws Exception {
        things("1 5 16 -1 0 0 9 9 1 \"Sound\" \"On\" \"\" ; 2 5 16 -1 0 0 9 9 1 \"Speed\" \"Fast\" \"tap to change\"");
        // Both rows have the same numbers and differ in value and hint; only the On value makes a
        // checked Switch whose value is left out of the description, while "Fast" stays a Button
        // whose description joins name, value and hint with ", ".
        AccessibilityNodeInfo sound = node(1), speed = node(2);
        assertEquals("android.widget.Switch", sound.getClassName());
        assertTrue(sound.isCheckable() && sound.isChecked());
        assertEquals("Sound", sound.getContentDescription());
        assertEquals("android.widget.Button", speed.getClassName());
        assertFalse(speed.isCheckable());
        assertTrue(speed.isSelected());
        assertEquals("Speed, Fast, tap to change", speed.getContentDescription());
    }

    @Test
    public void a_disabled_thing_refuses_press_and_step_but_takes_focus() throws Exception {
        things("5 6 8 -1 0 0 9 9 1 \"Volume\" \"40%\" \"\" ; 6 6 0 -1 0 0 9 9 0 \"Speed\" \"\" \"\"");
        assertFalse(node(1).isEnabled());
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        // Scrolling forward is a step, and it is refused like the press.
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        // The node already has reader focus after the first request, so asking again gives false.
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        // Row 2 is thing 6; a backward scroll on it is a step down.
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        // Only the focus and the step reached the engine; the refused press and step sent nothing.
        assertEquals(Arrays.asList("reader_did 5 " + QuavidexActivity.DID_MOVE_TO,
                "reader_did 6 " + QuavidexActivity.DID_STEP_DOWN), ENGINE.HEARD);
    }

    @Test
    public void children_and_parents_follow_the_parent_row_index() throws Exception {
        // Rows: 0 a list, 1 a heading beside it, 2 a row inside the list (parent row 0).
        things("70 8 0 -1 0 0 9 9 0 \"Levels\" \"\" \"\" ; 80 2 0 -1 0 0 9 9 0 \"Title\" \"\" \"\" ; 90 9 0 0 0 0 9 9 1 \"Level 1\" \"\" \"\"");
        AccessibilityNodeInfo host = node(AccessibilityNodeProvider.HOST_VIEW_ID);
        // The host holds only the rows whose parent row is -1: rows 0 and 1, ids 1 and 2.
        assertEquals(2, host.getChildCount());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(child(host, 0), child(host, 1)));
        AccessibilityNodeInfo list = node(1);
        assertEquals(1, list.getChildCount());
        // Row 2 names row 0 as its parent, so its id 3 sits under the list's id 1.
        assertEquals(3, child(list, 0));
        // The parent id is packed like a child id and is unpacked the same way.
        assertEquals(1, AccessibilityNodeInfo.getVirtualDescendantId(node(3).getParentNodeId()));
        assertEquals(0, node(2).getChildCount());
        assertEquals("android.widget.Button", node(3).getClassName());
    }

    @Test
    public void the_reader_state_is_followed() {
        QuavidexActivity app = ENGINE.start();
        assertFalse(app.reader_wanted());
        shadowOf(PHONE.readers()).setEnabled(true);
        assertTrue(app.reader_wanted());
        shadowOf(PHONE.readers()).setEnabled(false);
        assertFalse(app.reader_wanted());
        // A destroyed activity is no longer followed, so the manager holds it no longer.
        ENGINE.controller.pause().stop().destroy();
        // After destroy the app no longer follows reader changes, so turning the reader on leaves
        // reader_wanted false.
        shadowOf(PHONE.readers()).setEnabled(true);
        assertFalse(app.reader_wanted());
    }
}
