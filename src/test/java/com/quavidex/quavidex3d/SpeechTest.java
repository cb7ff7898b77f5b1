/*
 * Tests speech commands. listen_start begins listening, and phone feeds words to PHONE.answer to
 * play the phone's side: allowing or denying the microphone, hearing a phrase or giving a
 * recognizer error code. Each outcome returns as a "listen_heard <phrase> <warning>" line, which
 * heard collects in order.
 */
package com.quavidex.quavidex3d;

import static com.quavidex.quavidex3d.HELPERS.heard_all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Speech commands, with the phone answering the microphone prompt and the recognizer. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * Expected both for a denied microphone and for the recognizer's permissions error.
     */
    static final String NOT_ALLOWED = "The microphone is not allowed. Allow it for Quavidex in the phone's settings to speak commands.";

    static void phone(QuavidexActivity app, String command) throws Exception {
        PHONE.answer(app, ENGINE.words("phone " + command));
    }

    static List<String> heard() {
        return heard_all("listen_heard");
    }

    @Test
    public void a_heard_phrase_comes_back_once() throws Exception {
        QuavidexActivity app = ENGINE.start();
        assertTrue(app.listen_supported());
        app.listen_start();
        phone(app, "mic allow");
        phone(app, "hear \"open the door\"");
        // The same phrase is heard twice but reported once.
        phone(app, "hear \"open the door\"");
        assertEquals(Arrays.asList("listen_heard \"open the door\" \"\""), heard());
        ENGINE.controller.pause().stop().destroy();
        // Destroying the activity also destroys its recognizer.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void a_denied_microphone_gives_the_warning_and_a_cancelled_prompt_starts_nothing() throws Exception {
        QuavidexActivity app = ENGINE.start();
        app.listen_start();
        phone(app, "mic deny");
        // A denial gives an empty phrase and the warning.
        assertEquals(Arrays.asList("listen_heard \"\" " + ENGINE.quoted(NOT_ALLOWED)), heard());
        app.listen_start();
        // Cancelled before the prompt is answered, so the later allow makes no recognizer and adds
        // no line.
        app.listen_cancel();
        phone(app, "mic allow");
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(1, heard().size());
    }

    @Test
    public void the_error_codes_map_to_their_warnings() throws Exception {
        int[] codes = {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_AUDIO,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_NO_MATCH};
        String[] warnings = {NOT_ALLOWED, "Hearing what you say needs a connection to the internet, and it failed.",
                "Hearing what you say needs a connection to the internet, and it failed.",
                "No microphone was found, so nothing can be heard.",
                "The microphone could not be started. Try again in a moment.", ""};
        QuavidexActivity app = ENGINE.start();
        // With the permission granted up front, no round needs the microphone answer that the
        // other tests give.
        shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        for (int i = 0; i < codes.length; i++) {
            app.listen_start();
            phone(app, "hear_error " + codes[i]);
            // Each error adds exactly one line, in order. Both network codes share one warning,
            // and no match gives an empty one.
            assertEquals("listen_heard \"\" " + ENGINE.quoted(warnings[i]), heard().get(i));
        }
    }
}
