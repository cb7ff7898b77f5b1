/*
 * Bridges the native code run by this NativeActivity to Android services: a screen-reader tree,
 * speech recognition, install confirmation, opening links, a single line pipe, sound playback and
 * fetching. Native code calls the public methods, often from another thread, so most of them hand
 * their work to the UI thread with runOnUiThread. Results go back through the static native
 * methods. For the screen reader, native code sends a flat list of things through reader_list, and
 * READER_VIEW shows them as virtual accessibility nodes. Reader actions on those nodes come back
 * through reader_did, carrying a DID_ code.
 */
package com.quavidex.quavidex3d;

import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class QuavidexActivity extends NativeActivity {

    /**
     * Volatile because the state-change listener writes it on the main thread while reader_wanted
     * may be read from another thread.
     */
    private volatile boolean reader_is_on = false;
    private AccessibilityManager.AccessibilityStateChangeListener reader_follower;

    private SpeechRecognizer recogniser;
    private boolean listen_live = false;
    private boolean listen_waiting = false;
    /**
     * Request code that onRequestPermissionsResult checks, so that only its own microphone request
     * is acted on.
     */
    static final int LISTEN_PERMISSION = 7301;

    private LINE_PIPE line_pipe;
    private final SOUND_PLAYER sounds = new SOUND_PLAYER(8);

    private READER_VIEW reader_view;

    /**
     * Invisible, full-size view (it never draws) whose AccessibilityNodeProvider shows the native
     * list as virtual nodes. Every list arrives as parallel arrays, and a thing's row i in the
     * numbers array lines up with index i in names, values and texts.
     */
    static class READER_VIEW extends View {

        /**
         * Marks "no thing" for the three trackers below. The virtual numbers made by number_for
         * start at 1, so this value never clashes with one of them.
         */
        private static final int NOTHING = Integer.MIN_VALUE;

        private final AccessibilityManager readers;
        // Each thing takes NUMBERS_EACH ints in numbers, laid out by the NUMBER_ offsets.
        private int[] numbers = new int[0];
        /**
         * Indexed like the rows of numbers: names[i], values[i] and texts[i] belong to thing i,
         * and words_of reads all three without a null check.
         */
        private String[] names = new String[0];
        private String[] values = new String[0];
        private String[] texts = new String[0];

        // Native ids are given small virtual view ids for the accessibility tree.
        private final HashMap<Integer, Integer> number_of_id = new HashMap<Integer, Integer>();
        /**
         * Reverse of number_of_id. Entries are never removed, so a native id keeps the same
         * virtual number across every later list.
         */
        private final HashMap<Integer, Integer> id_of_number = new HashMap<Integer, Integer>();

        /**
         * This tracker and the two below hold virtual numbers, not native ids or list indexes.
         */
        private int reader_stands_on = NOTHING;
        private int keys_are_on = NOTHING;
        private int finger_is_over = NOTHING;

        /**
         * Requests for HOST_VIEW_ID describe or act on the view itself. Any other id is looked up
         * in the current list, and a stale number that is no longer listed gives null or false.
         */
        private final AccessibilityNodeProvider provider = new AccessibilityNodeProvider() {
            @Override
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
                if (id == AccessibilityNodeProvider.HOST_VIEW_ID) return describe_view();
                int i = index_of(id);
                if (i < 0) return null;
                return describe_thing(i, id);
            }

            @Override
            public boolean performAction(int id, int action, Bundle arguments) {
                if (id == AccessibilityNodeProvider.HOST_VIEW_ID) return performAccessibilityAction(action, arguments);
                return do_to_thing(id, action);
            }
        };

        READER_VIEW(Context host) {
            super(host);
            readers = (AccessibilityManager)host.getSystemService(Context.ACCESSIBILITY_SERVICE);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setWillNotDraw(true);
        }

        private int count() {
            // Example: 27 ints make three things.
            return numbers.length / NUMBERS_EACH;
        }

        private int number(int i, int j) {
            // Example: thing 2's role sits at 2 * 9 + 1 = 19.
            return numbers[i * NUMBERS_EACH + j];
        }

        /**
         * Gives a virtual number to a native id, creating one the first time. A new number is the
         * map size plus one, so the numbers run 1, 2, 3 in order of first sight and never equal
         * HOST_VIEW_ID.
         */
        private int number_for(int id) {
            Integer number = number_of_id.get(id);
            if (number != null) return number.intValue();
            number = number_of_id.size() + 1;
            number_of_id.put(id, number);
            id_of_number.put(number, id);
            return number.intValue();
        }

        /**
         * Turns a virtual number into the list index of the thing that currently has that native
         * id. A linear scan; it gives -1 when the number is unknown or the thing is gone from the
         * latest list.
         */
        private int index_of(int id) {
            Integer native_id = id_of_number.get(id);
            if (native_id == null) return -1;
            for (int i = 0; i < count(); i += 1) {
                if (number(i, NUMBER_ID) == native_id) return i;
            }
            return -1;
        }

        /**
         * A toggle counts as a switch only when its value is exactly "On" or "Off"; other toggles
         * are shown as buttons.
         */
        private boolean is_switch(int i) {
            return number(i, NUMBER_ROLE) == ROLE_TOGGLE && ("On".equals(values[i]) || "Off".equals(values[i]));
        }

        private void tell(int id, int kind) {
            ViewParent parent = getParent();
            // Sends nothing while no accessibility service is on or while the view is not attached
            // to a parent.
            if (readers == null || !readers.isEnabled() || parent == null) return;
            AccessibilityEvent event = AccessibilityEvent.obtain(kind);
            event.setPackageName(getContext().getPackageName());
            event.setClassName(View.class.getName());
            event.setSource(READER_VIEW.this, id);
            parent.requestSendAccessibilityEvent(READER_VIEW.this, event);
        }

        /**
         * Replaces the whole list at once, then, if a reader is on, announces a subtree content
         * change so services ask the provider again. The virtual number maps are kept, so existing
         * nodes keep their ids.
         */
        void take_list(int[] the_numbers, String[] the_names, String[] the_values, String[] the_texts) {
            numbers = the_numbers;
            names = the_names;
            values = the_values;
            texts = the_texts;
            if (readers != null && readers.isEnabled() && getParent() != null) {
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
                event.setPackageName(getContext().getPackageName());
                event.setClassName(View.class.getName());
                event.setSource(READER_VIEW.this);
                getParent().requestSendAccessibilityEvent(READER_VIEW.this, event);
            }
        }

        /**
         * A native id of 0 clears keyboard focus. A focus event goes out only when the thing is in
         * the current list, but keys_are_on is set even when it is not.
         */
        void keys_moved_to(int id) {
            keys_are_on = (id == 0 ? NOTHING : number_for(id));
            if (keys_are_on != NOTHING && index_of(keys_are_on) >= 0) tell(keys_are_on, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        /**
         * Repeated reports for the same thing do nothing. Otherwise the old thing gets a hover
         * exit before the new one gets a hover enter, and the enter is sent only if the new thing
         * is listed.
         */
        void finger_over(int id) {
            int thing_id = (id == 0 ? NOTHING : number_for(id));
            if (thing_id == finger_is_over) return;
            if (finger_is_over != NOTHING) tell(finger_is_over, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            finger_is_over = thing_id;
            if (finger_is_over != NOTHING && index_of(finger_is_over) >= 0) tell(finger_is_over, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        }

        /**
         * Picks the widget class name that screen readers use to speak the role. A row is a button
         * only when it can be pressed; any role with no case here, such as ROLE_WINDOW or
         * ROLE_LIST, is a ViewGroup.
         */
        private String kind_of(int i) {
            switch (number(i, NUMBER_ROLE)) {
                case ROLE_BUTTON:
                case ROLE_TAB:  return Button.class.getName();
                case ROLE_TOGGLE:
                    if (is_switch(i)) return Switch.class.getName();
                    return Button.class.getName();
                case ROLE_SLIDER: return SeekBar.class.getName();
                case ROLE_PICTURE: return ImageView.class.getName();
                case ROLE_FIELD: return EditText.class.getName();
                case ROLE_HEADING:
                case ROLE_WORDS:
                case ROLE_TIP: return TextView.class.getName();
                case ROLE_METER: return ProgressBar.class.getName();
                case ROLE_ROW:
                    if (number(i, NUMBER_CAN_PRESS) == 1) return Button.class.getName();
                    return ViewGroup.class.getName();
                default:
                    return ViewGroup.class.getName();
            }
        }

        /**
         * Joins name, value and text with ", ", skipping empty parts. Example: name "Volume",
         * value "50%", text "" gives "Volume, 50%". A switch's "On"/"Off" value is left out
         * because its checked state already carries it.
         */
        private String words_of(int i) {
            StringBuilder words = new StringBuilder(names[i]);
            if (!is_switch(i) && values[i].length() > 0) {
                words.append(words.length() > 0 ? ", " : "");
                words.append(values[i]);
            }
            if (texts[i].length() > 0) {
                words.append(words.length() > 0 ? ", " : "");
                words.append(texts[i]);
            }
            return words.toString();
        }

        /**
         * Only things whose parent index is negative become direct children of the host, so they
         * are the roots of the tree.
         */
        private AccessibilityNodeInfo describe_view() {
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(this);
            onInitializeAccessibilityNodeInfo(info);
            for (int i = 0; i < count(); i += 1) {
                if (number(i, NUMBER_PARENT) < 0) info.addChild(READER_VIEW.this, number_for(number(i, NUMBER_ID)));
            }
            return info;
        }

        private AccessibilityNodeInfo describe_thing(int i, int id) {
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(this, id);
            int role = number(i, NUMBER_ROLE);
            int states = number(i, NUMBER_STATES);
            // The parent field holds a list index, not a native id, so the parent's id is read
            // from that row.
            int parent = number(i, NUMBER_PARENT);
            // A disabled thing is never offered as pressable, whatever its press flag says.
            boolean can_press = (number(i, NUMBER_CAN_PRESS) == 1) && ((states & STATE_DISABLED) == 0);
            int[] where = new int[2];
            getLocationOnScreen(where);
            // Width and height are raised to at least 1 so the rect is never empty. Then it is
            // moved from view coordinates to the screen. Example: left 10, top 20, width 0, height
            // 30, with the view at (0, 50), gives Rect(10, 70, 11, 100).
            Rect bounds = new Rect(
                    number(i, NUMBER_LEFT),
                    number(i, NUMBER_TOP),
                    number(i, NUMBER_LEFT) + Math.max(1, number(i, NUMBER_WIDTH)),
                    number(i, NUMBER_TOP) + Math.max(1, number(i, NUMBER_HEIGHT)));
            bounds.offset(where[0], where[1]);
            info.setPackageName(getContext().getPackageName());
            info.setClassName(kind_of(i));
            info.setBoundsInScreen(bounds);
            info.setVisibleToUser(true);
            info.setEnabled((states & STATE_DISABLED) == 0);
            info.setContentDescription(words_of(i));
            if (parent >= 0) info.setParent(this, number_for(number(parent, NUMBER_ID))); else info.setParent(this);
            // Children are found by scanning the whole list for rows whose parent index is i, so
            // each description costs one pass over the list.
            for (int k = 0; k < count(); k += 1) {
                if (number(k, NUMBER_PARENT) == i) info.addChild(this, number_for(number(k, NUMBER_ID)));
            }
            // STATE_CHOSEN means checked for a switch and selected for everything else.
            if (is_switch(i)) {
                info.setCheckable(true);
                info.setChecked((states & STATE_CHOSEN) != 0);
            } else {
                info.setSelected((states & STATE_CHOSEN) != 0);
            }
            // setHeading exists only from API 28 (P), so older systems get the heading's role only
            // through its TextView class.
            if (role == ROLE_HEADING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.setHeading(true);
            }
            if (can_press) {
                info.setClickable(true);
                info.setFocusable(true);
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
            if (role == ROLE_SLIDER && (states & STATE_DISABLED) == 0) {
                info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            }
            info.setFocused(id == keys_are_on);
            // Offers clear-focus only to the node that holds reader focus, and focus to every
            // other node, matching what do_to_thing accepts.
            if (id == reader_stands_on) {
                info.setAccessibilityFocused(true);
                info.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            } else {
                info.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            }
            return info;
        }

        /**
         * Focus and clear-focus are handled before the disabled check, so a screen reader can
         * still land on disabled things. Press and the slider steps are refused for disabled
         * things. Slider scroll forward steps up, and scroll backward steps down.
         */
        private boolean do_to_thing(int id, int action) {
            int i = index_of(id);
            if (i < 0) return false;
            int native_id = number(i, NUMBER_ID);
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                // Returns false when focus is already here, so no duplicate event or DID_MOVE_TO
                // is sent.
                if (reader_stands_on == id) return false;
                reader_stands_on = id;
                // Redraws the view, which the framework needs after accessibility focus moves.
                invalidate();
                tell(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                // Native code hears about focus only for things that can be pressed.
                if (number(i, NUMBER_CAN_PRESS) == 1) reader_did(native_id, DID_MOVE_TO);
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                if (reader_stands_on != id) return false;
                reader_stands_on = NOTHING;
                tell(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
            if ((number(i, NUMBER_STATES) & STATE_DISABLED) != 0) return false;
            if (action == AccessibilityNodeInfo.ACTION_CLICK && number(i, NUMBER_CAN_PRESS) == 1) {
                reader_did(native_id, DID_PRESS);
                tell(id, AccessibilityEvent.TYPE_VIEW_CLICKED);
                return true;
            }
            boolean is_slider = (number(i, NUMBER_ROLE) == ROLE_SLIDER);
            if (is_slider && action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                reader_did(native_id, DID_STEP_UP);
                return true;
            }
            if (is_slider && action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                reader_did(native_id, DID_STEP_DOWN);
                return true;
            }
            return false;
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return provider;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Called before super.onCreate, which is where NativeActivity starts the native code, so
        // this finishes before native code begins.
        UPDATER.take_waiting_pictures(getFilesDir());
        super.onCreate(saved);
        sounds.use_cache(new SOUND_CACHE(getCacheDir()));
        reader_view = new READER_VIEW(this);
        // Laid over the native surface at full size so the virtual node bounds line up with what
        // is drawn.
        addContentView(reader_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AccessibilityManager readers = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With no accessibility manager, reader_is_on stays false and no listener is registered,
        // so onDestroy has nothing to remove.
        if (readers == null) return;
        reader_is_on = readers.isEnabled();
        reader_follower = new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean on) {
                reader_is_on = on;
            }
        };
        readers.addAccessibilityStateChangeListener(reader_follower);
    }

    /**
     * The accessibility manager and the recogniser's service outlive the activity, so the listener
     * and the recogniser are let go here.
     */
    @Override
    protected void onDestroy() {
        if (reader_follower != null) ((AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE)).removeAccessibilityStateChangeListener(reader_follower);
        if (recogniser != null) recogniser.destroy();
        super.onDestroy();
    }

    public void update_start(String mode) {
        UPDATER.start(this, mode);
    }

    static native void update_news(String news);
    static native void update_pictures_ready();

    /**
     * Handles only installer status intents that ask for user action. The confirmation is started
     * only when it resolves to an activity in another package. It is pinned to that component and
     * has its URI grant flags removed before it starts, in a new task.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        if (!UPDATER.INSTALL_STATUS.equals(intent.getAction())) return;
        // A missing status reads as STATUS_FAILURE and is ignored.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm == null) return;
        ComponentName target = confirm.resolveActivity(getPackageManager());
        if (target == null || getPackageName().equals(target.getPackageName())) return;
        confirm.setComponent(target);
        confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(confirm);
    }

    private class PHRASE_LISTENER implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onResults(Bundle results) {
            // Only the first phrase is used, since begin_phrase asks for one result. A missing
            // bundle, list or entry becomes "".
            ArrayList<String> phrases = (results==null? null: results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            String phrase = (phrases==null || phrases.isEmpty() || phrases.get(0)==null? "": phrases.get(0));
            tell_phrase(phrase, "");
        }

        @Override
        public void onError(int error) {
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                tell_phrase("", "The microphone is not allowed. Allow it for Quavidex in the phone's settings to speak commands.");
            } else if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                tell_phrase("", "Hearing what you say needs a connection to the internet, and it failed.");
            } else if (error == SpeechRecognizer.ERROR_AUDIO) {
                tell_phrase("", "No microphone was found, so nothing can be heard.");
            } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                tell_phrase("", "The microphone could not be started. Try again in a moment.");
            } else {
                tell_phrase("", "");
            }
        }
    }

    public boolean listen_supported() {
        return SpeechRecognizer.isRecognitionAvailable(this);
    }

    /**
     * Without RECORD_AUDIO, listening waits for the permission answer, and listen_waiting marks
     * that begin_phrase should run once it is granted.
     */
    public void listen_start() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    listen_waiting = true;
                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, LISTEN_PERMISSION);
                    return;
                }
                begin_phrase();
            }
        });
    }

    /**
     * Stops recording but still lets the recogniser deliver a result through PHRASE_LISTENER.
     */
    public void listen_finish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recogniser == null || !listen_live) return;
                recogniser.stopListening();
            }
        });
    }

    /**
     * Clearing listen_waiting first means a grant that arrives later does not start listening.
     * Clearing listen_live means any callback after cancel is dropped by tell_phrase.
     */
    public void listen_cancel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listen_waiting = false;
                listen_live = false;
                if (recogniser == null) return;
                recogniser.cancel();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // Ignores other requests and answers that come after listen_cancel. An empty grants array
        // counts as a refusal.
        if (code != LISTEN_PERMISSION || !listen_waiting) return;
        listen_waiting = false;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            begin_phrase();
            return;
        }
        listen_heard("", "The microphone is not allowed. Allow it for Quavidex in the phone's settings to speak commands.");
    }

    /**
     * Reports at most once per listening session: the first result or error clears listen_live,
     * and any later callbacks are dropped.
     */
    private void tell_phrase(final String phrase, final String warning) {
        if (!listen_live) return;
        listen_live = false;
        listen_heard(phrase, warning);
    }

    static native void listen_heard(String phrase, String warning);

    /**
     * The recogniser is made once and reused. A live session is cancelled with listen_live cleared
     * first, so its late callbacks cannot report. Then a new one starts for one British English
     * phrase with no partial results.
     */
    private void begin_phrase() {
        if (recogniser == null) {
            recogniser = SpeechRecognizer.createSpeechRecognizer(this);
            recogniser.setRecognitionListener(new PHRASE_LISTENER());
        }
        if (listen_live) {
            listen_live = false;
            recogniser.cancel();
        }
        Intent phrase = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        phrase.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        phrase.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
        phrase.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        phrase.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        listen_live = true;
        recogniser.startListening(phrase);
    }

    public void fetch_start(int got_id, String address) {
        FETCHER.start(got_id, address);
    }

    static native void fetch_came(int got_id, byte[] got, boolean looks_ok);

    /**
     * Only http and https addresses are opened. Any failure to start the viewer, for example when
     * no app can handle the link, is silently ignored.
     */
    public void open_in_browser(String address) {
        if (address == null || !(address.startsWith("http://") || address.startsWith("https://"))) return;
        try {
            Intent look = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            startActivity(look);
        } catch (Exception e) {}
    }

    /**
     * The pipe number of the current line_pipe. Calls that pass any other number are ignored.
     */
    private int line_pipe_number = 0;

    /**
     * These three methods are synchronized so that dialling, writing and hanging up from different
     * threads see one line_pipe. Dialling ends any earlier pipe. Example: after dialling 3 and
     * then 4, a write to 3 is dropped.
     */
    public synchronized void line_dial(final int pipe_number, final String address, final int port, final boolean secure) {
        if (line_pipe != null) line_pipe.end();
        line_pipe_number = pipe_number;
        line_pipe = new LINE_PIPE(pipe_number, address, port, secure);
    }

    public synchronized void line_write(final int pipe_number, byte[] message) {
        if (line_pipe == null || pipe_number != line_pipe_number) return;
        line_pipe.write(message);
    }

    public synchronized void line_hang_up(final int pipe_number) {
        if (line_pipe == null || pipe_number != line_pipe_number) return;
        line_pipe.end();
        line_pipe = null;
    }

    static native void line_bytes(int pipe_number, byte[] message, int byte_count);
    static native void line_dropped(int pipe_number);
    static native void line_dialled(int pipe_number, boolean let_us_start, String reason);

    public void sound_play(int voice, String source, float loudness, boolean repeat) {
        sounds.play(voice, source, loudness, repeat);
    }

    public void sound_stop(int voice) {
        sounds.stop(voice);
    }

    public int sound_state(int voice) {
        return sounds.state(voice);
    }

    public void sound_loudness(int voice, float loudness) {
        sounds.set_loudness(voice, loudness);
    }

    public void sound_preload(String address) {
        sounds.preload(address);
    }

    public void sound_pin(String address, boolean keep) {
        sounds.pin(address, keep);
    }

    public void sound_backwards(int voice, float seconds_back) {
        sounds.play_backwards(voice, seconds_back);
    }

    public boolean reader_wanted() {
        return reader_is_on;
    }

    /**
     * The arrays are handed to the view on the UI thread, where the accessibility provider reads
     * them.
     */
    public void reader_list(final int[] numbers, final String[] names, final String[] values, final String[] texts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader_view.take_list(numbers, names, values, texts);
            }
        });
    }

    public void reader_focus(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader_view.keys_moved_to(id);
            }
        });
    }

    public void reader_say(final String words) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader_view.announceForAccessibility(words);
            }
        });
    }

    public void reader_hover(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader_view.finger_over(id);
            }
        });
    }

    /**
     * action is one of the DID_ codes below, and number is the thing's native id, not its virtual
     * number.
     */
    static native void reader_did(int number, int action);

    static final int DID_MOVE_TO = 0;
    static final int DID_PRESS = 1;
    static final int DID_STEP_DOWN = 2;
    static final int DID_STEP_UP = 3;

    /**
     * Values found in a thing's NUMBER_ROLE field and read by kind_of and describe_thing.
     */
    static final int ROLE_WINDOW = 1;
    static final int ROLE_HEADING = 2;
    static final int ROLE_WORDS = 3;
    static final int ROLE_BUTTON = 4;
    static final int ROLE_TOGGLE = 5;
    static final int ROLE_SLIDER = 6;
    static final int ROLE_TAB = 7;
    static final int ROLE_LIST = 8;
    static final int ROLE_ROW = 9;
    static final int ROLE_METER = 10;
    static final int ROLE_PICTURE = 11;
    static final int ROLE_TIP = 12;
    static final int ROLE_FIELD = 13;

    /**
     * Bit flags tested with & against a thing's NUMBER_STATES field.
     */
    static final int STATE_DISABLED = 8;
    static final int STATE_CHOSEN = 16;

    /**
     * Offsets of each field within a thing's block of NUMBERS_EACH ints.
     */
    static final int NUMBER_ID = 0;
    static final int NUMBER_ROLE = 1;
    static final int NUMBER_STATES = 2;
    static final int NUMBER_PARENT = 3;
    static final int NUMBER_LEFT = 4;
    static final int NUMBER_TOP = 5;
    static final int NUMBER_WIDTH = 6;
    static final int NUMBER_HEIGHT = 7;
    static final int NUMBER_CAN_PRESS = 8;
    static final int NUMBERS_EACH = 9;
}
