/*
 * The native engine's stand-in. On a phone, NativeActivity loads the engine's library, the engine
 * calls QuavidexActivity's public methods through JNI and is called back through its static
 * natives. The engine is not in this project, so here:
 * - NATIVE_ACTIVITY stands in for NativeActivity's loading of the library (a Robolectric shadow);
 * - NATIVES gives QuavidexActivity's static natives bodies: each call is printed as one line and
 *   kept, in order, in HEARD;
 * - main starts the app in Robolectric and reads engine calls from standard input, one a line,
 *   beside the phone's answers (PHONE).
 */
package com.quavidex.quavidex3d;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class ENGINE {

    /** Every call the app made to the engine, as printed. */
    public static final List<String> HEARD = Collections.synchronizedList(new ArrayList<String>());

    static ActivityController<QuavidexActivity> controller;

    /** Creates the activity as Android does when the launcher starts the app; HEARD starts empty. */
    public static QuavidexActivity start() {
        HEARD.clear();
        PHONE.ready();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(QuavidexActivity.class, launch).setup();
        return controller.get();
    }

    /** Lets time pass: the background threads run, and the main looper's clock moves on. */
    public static void pass(long ms) throws InterruptedException {
        // Real time and the looper's clock move together in steps of at most 10 ms, e.g. 25 ms
        // runs as 10, 10 and 5; on a phone the main looper's clock is not stepped from outside.
        for (long left = ms; left > 0; left -= 10) {
            long step = Math.min(10, left);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            PHONE.look();
        }
    }

    /** Prints one call to the engine and keeps it; strings are given quoted, byte arrays by bytes. */
    static void heard(String name, Object... words) {
        StringBuilder line = new StringBuilder(name);
        for (Object w : words) line.append(' ').append(w);
        System.out.println(line);
        HEARD.add(line.toString());
    }

    static String quoted(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
    }

    static String bytes(byte[] b, int count) {
        return count + ":" + quoted(new String(b, 0, count, StandardCharsets.UTF_8));
    }

    @Implements(NativeActivity.class)
    public static class NATIVE_ACTIVITY extends ShadowActivity {
        @RealObject private NativeActivity real;

        /** Activity's own onCreate runs; the engine's library is not loaded. */
        @Implementation
        protected void onCreate(Bundle saved) {
            // NativeActivity's onCreate is passed over as a whole, so besides the library it also
            // never takes the window's surface and input queue, and the activity keeps a plain
            // Activity's window.
            reflector(ActivityReflector.class, real).onCreate(saved);
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle saved);
    }

    @Implements(QuavidexActivity.class)
    public static class NATIVES extends NATIVE_ACTIVITY {
        /**
         * These bodies only print and record and call nothing back, so anything the app waits for
         * from the engine comes only from a line on standard input.
         */
        @Implementation protected static void update_news(String news) { heard("update_news", quoted(news)); }
        @Implementation protected static void update_pictures_ready() { heard("update_pictures_ready"); }
        @Implementation protected static void listen_heard(String phrase, String warning) { heard("listen_heard", quoted(phrase), quoted(warning)); }
        @Implementation protected static void fetch_came(int got_id, byte[] got, boolean looks_ok) { heard("fetch_came", got_id, bytes(got, got.length), looks_ok); }
        @Implementation protected static void line_bytes(int pipe_number, byte[] message, int byte_count) { heard("line_bytes", pipe_number, bytes(message, byte_count), byte_count); }
        @Implementation protected static void line_dropped(int pipe_number) { heard("line_dropped", pipe_number); }
        @Implementation protected static void line_dialled(int pipe_number, boolean let_us_start, String reason) { heard("line_dialled", pipe_number, let_us_start, quoted(reason)); }
        @Implementation protected static void reader_did(int number, int action) { heard("reader_did", number, action); }
    }

    /** Splits a line into words; a word in double quotes may hold spaces and \n \r \t \\ \" escapes. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            StringBuilder word = new StringBuilder();
            if (c == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    if (d == '\\' && i + 1 < line.length()) {
                        d = line.charAt(++i);
                        d = d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d;
                    }
                    word.append(d);
                }
                i++;
            } else {
                while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t') word.append(line.charAt(i++));
            }
            words.add(word.toString());
        }
        return words;
    }

    static Object value(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == byte[].class) return word.getBytes(StandardCharsets.UTF_8);
        return word;
    }

    /**
     * reader_list's one-line form: each thing's nine numbers then its name, value and text, the
     * things parted by ";".
     */
    static void reader_list(QuavidexActivity app, List<String> words) {
        List<List<String>> things = new ArrayList<List<String>>();
        List<String> thing = new ArrayList<String>();
        for (String w : words.subList(1, words.size())) {
            if (w.equals(";")) { things.add(thing); thing = new ArrayList<String>(); } else thing.add(w);
        }
        if (!thing.isEmpty()) things.add(thing);
        int each = QuavidexActivity.NUMBERS_EACH;
        int[] numbers = new int[things.size() * each];
        String[] names = new String[things.size()], values = new String[things.size()], texts = new String[things.size()];
        for (int t = 0; t < things.size(); t++) {
            List<String> w = things.get(t);
            for (int j = 0; j < each; j++) numbers[t * each + j] = Integer.parseInt(w.get(j));
            names[t] = w.get(each);
            values[t] = w.get(each + 1);
            texts[t] = w.get(each + 2);
        }
        app.reader_list(numbers, names, values, texts);
    }

    /** Calls the public method of QuavidexActivity that the line names, as the engine does. */
    static void call(QuavidexActivity app, List<String> words) throws Exception {
        String name = words.get(0);
        if (name.equals("reader_list")) { reader_list(app, words); return; }
        // Unlike a JNI call, which names the method's signature, a method is picked by name and
        // argument count alone, the first match winning; parameters other than int, float, boolean
        // and byte[] get the word as a String.
        for (Method m : QuavidexActivity.class.getDeclaredMethods()) {
            if (!m.getName().equals(name) || !java.lang.reflect.Modifier.isPublic(m.getModifiers())
                    || m.getParameterCount() != words.size() - 1) continue;
            Object[] arguments = new Object[m.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) arguments[i] = value(m.getParameterTypes()[i], words.get(i + 1));
            Object answer = m.invoke(app, arguments);
            if (m.getReturnType() != void.class) System.out.println("= " + answer);
            return;
        }
        System.out.println("? no engine call " + name + " with " + (words.size() - 1) + " arguments");
    }

    /** Runs the app inside Robolectric, reading the engine's calls from standard input. */
    @RunWith(RobolectricTestRunner.class)
    public static class START {
        @Test
        public void run() throws Exception {
            start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                List<String> words = words(line);
                if (words.isEmpty()) continue;
                try {
                    QuavidexActivity app = controller.get();
                    if (words.get(0).equals("wait")) pass(Long.parseLong(words.get(1)));
                    else if (words.get(0).equals("phone")) PHONE.answer(app, words);
                    else call(app, words);
                } catch (Exception e) {
                    System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
                }
                shadowOf(Looper.getMainLooper()).idle();
                PHONE.look();
            }
        }
    }

    public static void main(String[] arguments) {
        boolean ran = new JUnitCore().run(START.class).wasSuccessful();
        System.out.flush();
        System.exit(ran ? 0 : 1);
    }
}
