/*
 * The phone's part, a stand-in: what a phone and its user answer, given through Robolectric's own
 * shadows. Screens that the app opens are printed; the installer answers a committed session with
 * its status intent; a speech recognition service is there; the microphone prompt, the recognizer
 * and a screen reader are answered by the start's "phone" commands (README).
 */
package com.quavidex.quavidex3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

public final class PHONE {

    static final ComponentName INSTALLER = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

    /** Every screen that the app started, in order. */
    public static final List<Intent> SCREENS = new ArrayList<Intent>();

    private static int events_seen = 0;
    private static ShadowActivity.PermissionsRequest asked = null;

    /** The phone as it is before the app starts: a speech service and the system installer. */
    static void ready() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName speech = new ComponentName("com.android.speech", "com.android.speech.Recognizer");
        // Robolectric's package manager starts out knowing no recognition service and no
        // installer; these entries let SpeechRecognizer.isRecognitionAvailable find a service and
        // let the CONFIRM_INSTALL intent resolve to an activity.
        shadowOf(packages).addServiceIfNotPresent(speech);
        shadowOf(packages).addIntentFilterForService(speech, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(packages).addActivityIfNotPresent(INSTALLER);
        IntentFilter confirm = new IntentFilter(CONFIRM_INSTALL);
        confirm.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(INSTALLER, confirm);
        SCREENS.clear();
        events_seen = 0;
        asked = null;
        DECODER.ready();
    }

    /** The installer answers a committed session as Android does: the user must confirm. */
    @Implements(PackageInstaller.Session.class)
    public static class INSTALL_SESSION extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(final IntentSender status) {
            // Robolectric's own commit reports success at once; a phone first asks the user.
            final Intent answer = new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_INSTALL));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        status.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null);
                    } catch (IntentSender.SendIntentException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    /**
     * Prints what the app showed since the last look: screens it started, the prompt it asked for,
     * accessibility events it sent. An intent for the running activity reaches its onNewIntent.
     */
    static void look() {
        Application phone = RuntimeEnvironment.getApplication();
        // Started screens are only recorded and printed, never created: the app is not paused or
        // stopped by them as on a phone, and gets no result from them.
        for (Intent i; (i = shadowOf(phone).getNextStartedActivity()) != null; ) {
            System.out.println("screen " + i.getAction() + " " + i.getData() + " " + i.getComponent());
            SCREENS.add(i);
            if (ENGINE.controller != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(QuavidexActivity.class.getName())) {
                ENGINE.controller.newIntent(i);
            }
        }
        if (ENGINE.controller != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(ENGINE.controller.get()).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                System.out.println("asks " + Arrays.toString(request.requestedPermissions));
            }
        }
        List<AccessibilityEvent> events = shadowOf(readers()).getSentAccessibilityEvents();
        for (; events_seen < events.size(); events_seen++) {
            AccessibilityEvent e = events.get(events_seen);
            System.out.println("event " + AccessibilityEvent.eventTypeToString(e.getEventType()) + " "
                    + AccessibilityNodeInfo.getVirtualDescendantId(e.getSourceNodeId()) + " " + e.getText());
        }
    }

    static AccessibilityManager readers() {
        return (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    static QuavidexActivity.READER_VIEW reader_view(QuavidexActivity app) {
        ViewGroup content = app.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof QuavidexActivity.READER_VIEW) return (QuavidexActivity.READER_VIEW) v;
        }
        return null;
    }

    /** An action's name as the "do" command takes it: ACTION_CLICK is click. */
    static String action_name(int id) throws IllegalAccessException {
        for (java.lang.reflect.Field f : AccessibilityNodeInfo.class.getFields()) {
            if (f.getName().startsWith("ACTION_") && f.getType() == int.class && f.getInt(null) == id) return f.getName().substring(7).toLowerCase();
        }
        return String.valueOf(id);
    }

    /** Prints a virtual thing and its children as a screen reader gets them. */
    static void tree(AccessibilityNodeProvider provider, int id, String indent) throws IllegalAccessException {
        AccessibilityNodeInfo n = provider.createAccessibilityNodeInfo(id);
        if (n == null) return;
        StringBuilder line = new StringBuilder(indent).append(id == AccessibilityNodeProvider.HOST_VIEW_ID ? "host" : String.valueOf(id));
        line.append(' ').append(n.getClassName()).append(' ').append(ENGINE.quoted(String.valueOf(n.getContentDescription())));
        if (n.isCheckable()) line.append(n.isChecked() ? " checked" : " unchecked");
        if (n.isSelected()) line.append(" selected");
        if (!n.isEnabled()) line.append(" disabled");
        for (AccessibilityNodeInfo.AccessibilityAction a : n.getActionList()) line.append(' ').append(action_name(a.getId()));
        System.out.println(line);
        for (int c = 0; c < n.getChildCount(); c++) {
            tree(provider, AccessibilityNodeInfo.getVirtualDescendantId(n.getChildId(c)), indent + "  ");
        }
    }

    /** Carries out a "phone" command; see the README. */
    static void answer(QuavidexActivity app, List<String> words) throws Exception {
        String what = words.get(1);
        if (what.equals("mic")) {
            ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
            boolean allow = words.get(2).equals("allow");
            // Any word other than allow denies, and the answer covers every permission in the last
            // request at once.
            if (allow) shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
            int[] grants = new int[request.requestedPermissions.length];
            Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Android answers the prompt's screen through this, which calls onRequestPermissionsResult.
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
            ReflectionHelpers.callInstanceMethod(Activity.class, app, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        } else if (what.equals("hear")) {
            Bundle results = new Bundle();
            // Only the one word after hear becomes the single result, with no confidence scores; a
            // phrase with spaces must be quoted to stay one word.
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(words.subList(2, 3)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        } else if (what.equals("hear_error")) {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(Integer.parseInt(words.get(2)));
        } else if (what.equals("reader")) {
            shadowOf(readers()).setEnabled(words.get(2).equals("on"));
        } else if (what.equals("tree")) {
            tree(reader_view(app).getAccessibilityNodeProvider(), AccessibilityNodeProvider.HOST_VIEW_ID, "");
        } else if (what.equals("do")) {
            int action = AccessibilityNodeInfo.class.getField("ACTION_" + words.get(3).toUpperCase()).getInt(null);
            boolean done = reader_view(app).getAccessibilityNodeProvider().performAction(Integer.parseInt(words.get(2)), action, null);
            System.out.println("= " + done);
        } else if (what.equals("restart")) {
            // The user leaves the game and opens it again; the files stay.
            ENGINE.controller.pause().stop().destroy();
            // The new activity is made in the same process, so static fields keep their values,
            // whereas a phone whose user leaves the game may end the process and lose them.
            ENGINE.start();
            for (java.io.File f : ENGINE.controller.get().getFilesDir().listFiles()) System.out.println("file " + f.getName() + " " + f.length());
        } else {
            System.out.println("? no phone command " + what);
        }
    }
}
