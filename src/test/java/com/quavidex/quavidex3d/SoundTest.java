/*
 * Tests sound playback through the activity's sound_* calls, which Robolectric's ShadowMediaPlayer
 * serves. start sets a create listener before the app starts, so every player made afterwards
 * lands in players, where tests read volumes and data sources. Playback is checked with
 * sound_state against SOUND_PLAYER's states while ENGINE.pass moves time on. SOUND_CACHE is also
 * driven directly, with kept waiting for each fetch, and DECODER.played holds the samples the
 * backwards path produced.
 */
package com.quavidex.quavidex3d;

import static com.quavidex.quavidex3d.HELPERS.serve;
import static com.quavidex.quavidex3d.HELPERS.wav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Sound channels, the sound cache and playing backwards, on the phone's decoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    QuavidexActivity start() {
        // The listener must be set before any sound plays, or the players made would not be
        // collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return ENGINE.start();
    }

    static String source(ShadowMediaPlayer player) {
        // Reads the data source's private field by reflection, giving the path or URL the player
        // was handed.
        return ReflectionHelpers.getField(player.getDataSource(), "dataSource");
    }

    /** Two seconds at 8000 Hz: sample i is i % 20000. */
    static short[] ramp() {
        short[] samples = new short[16000];
        // With only 16000 samples the modulo never wraps, so sample i is simply i, from 0 to
        // 15999, all within a short's range.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i % 20000);
        return samples;
    }

    @Test
    public void a_sound_plays_to_its_end_and_a_stop_silences_it() throws Exception {
        QuavidexActivity app = start();
        String tone = wav(ramp()).getPath();
        app.sound_play(1, tone, 0.5f, false);
        // Loading right after the call, playing once 100 ms have passed, and ended after 2100 ms
        // in all, past the two-second ramp.
        assertEquals(SOUND_PLAYER.LOADING, app.sound_state(1));
        ENGINE.pass(100);
        assertEquals(SOUND_PLAYER.PLAYING, app.sound_state(1));
        ENGINE.pass(2000);
        assertEquals(SOUND_PLAYER.ENDED, app.sound_state(1));
        app.sound_play(2, tone, 1, true);
        // A stop before any time passes leaves the channel silent, not ended.
        app.sound_stop(2);
        assertEquals(SOUND_PLAYER.SILENT, app.sound_state(2));
        // createTempFile gives an empty file, which the player fails to load.
        File broken = File.createTempFile("broken", ".wav");
        app.sound_play(3, broken.getPath(), 1, false);
        ENGINE.pass(100);
        assertEquals(SOUND_PLAYER.FAILED, app.sound_state(3));
    }

    @Test
    public void a_channel_out_of_range_is_silent_and_loudness_is_kept_in_0_to_1() throws Exception {
        QuavidexActivity app = start();
        String tone = wav(ramp()).getPath();
        app.sound_play(8, tone, 1, false);
        app.sound_play(-1, tone, 1, false);
        assertEquals(SOUND_PLAYER.SILENT, app.sound_state(8));
        // Neither out-of-range channel made a player, while channel 0 below makes the first one.
        assertTrue(players.isEmpty());
        app.sound_play(0, tone, 3, false);
        // A loudness of 3 is clamped down to 1; below, -2 is clamped up to 0.
        assertEquals(1, players.get(0).getLeftVolume(), 0);
        app.sound_loudness(0, -2);
        assertEquals(0, players.get(0).getLeftVolume(), 0);
        app.sound_loudness(0, 0.25f);
        assertEquals(0.25f, players.get(0).getRightVolume(), 0);
    }

    @Test
    public void a_cached_sound_plays_from_its_file() throws Exception {
        final byte[] tone = Files.readAllBytes(wav(ramp()).toPath());
        String site = serve(HELPERS.answer(200, tone));
        QuavidexActivity app = start();
        app.sound_preload(site + "tone.wav");
        File sounds = new File(app.getCacheDir(), "sounds");
        // Waits until the preload has put a file in the cache's sounds folder, giving up after 300
        // rounds of 10 ms.
        for (int i = 0; i < 300 && sounds.list().length == 0; i++) ENGINE.pass(10);
        app.sound_pin(site + "tone.wav", true);
        app.sound_play(1, site + "tone.wav", 1, false);
        // The player is handed the cached file's path instead of the URL.
        assertEquals(sounds.listFiles()[0].getAbsolutePath(), source(players.get(0)));
        ENGINE.pass(100);
        assertEquals(SOUND_PLAYER.PLAYING, app.sound_state(1));
    }

    @Test
    public void the_cache_keeps_its_budget_least_lately_used_first_and_pinned_ones_stay() throws Exception {
        String site = serve(exchange -> {
            // A path such as /10485760-a gives its size from the number before the dash; the
            // suffix keeps sounds of equal size apart.
            long size = Long.parseLong(exchange.getRequestURI().getPath().substring(1).split("-")[0]);
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] piece = new byte[65536];
                // Writes zero bytes in 64 KiB pieces, the last one cut to what is left.
                for (long left = size; left > 0; left -= piece.length) out.write(piece, 0, (int) Math.min(left, piece.length));
            }
        });
        SOUND_CACHE cache = new SOUND_CACHE(RuntimeEnvironment.getApplication().getCacheDir());
        long ten = 10L * 1024 * 1024;
        String a = site + ten + "-a", b = site + ten + "-b", c = site + ten + "-c", d = site + ten + "-d";
        String huge = site + (16L * 1024 * 1024 + 1) + "-huge";
        // a, b and c are 10 MiB each; huge is one byte over 16 MiB, and the test expects it not to
        // be kept.
        for (String sound : new String[] {a, b, c, huge}) kept(cache, sound);
        assertNull(cache.find(huge));
        cache.pin(a, true);
        // A find counts as a use, so b becomes more lately used than c.
        cache.find(b);
        // Fetching d must evict something: a is pinned and b was just used, so c, the least lately
        // used, goes.
        kept(cache, d);
        assertNotNull(cache.find(a));
        assertNotNull(cache.find(b));
        assertNull(cache.find(c));
        assertNotNull(cache.find(d));
    }

    /** Fetches a sound into the cache and waits until the fetch is over. */
    static void kept(SOUND_CACHE cache, String sound) throws Exception {
        cache.fetch(sound);
        // Reads the cache's private set of sounds still being fetched by reflection, looking at it
        // while holding the cache's monitor; after 1000 rounds of 10 ms it returns without
        // failing.
        java.util.Set<String> fetching = ReflectionHelpers.getField(cache, "fetching");
        for (int i = 0; i < 1000; i++) {
            synchronized (cache) { if (!fetching.contains(sound)) return; }
            Thread.sleep(10);
        }
    }

    @Test
    public void the_backwards_piece_is_the_samples_in_reverse_with_its_fades() throws Exception {
        QuavidexActivity app = start();
        short[] samples = ramp();
        app.sound_play(1, wav(samples).getPath(), 1, false);
        ENGINE.pass(1100);
        app.sound_backwards(1, 0.5f);
        // Waits until the decoder has produced the reversed piece.
        for (int i = 0; i < 300 && DECODER.played.length == 0; i++) ENGINE.pass(10);
        // From 600 ms to 1100 ms: frames 4800 to 8799, faded in over 400 frames and out over 640.
        short[] expected = new short[4000];
        // Output n is source frame 8799 - n, scaled by a fade that rises over the first 400 frames
        // and falls over the last 640: n = 0 gives 0, n = 3999 gives 1/640 of frame 4800.
        for (int n = 0; n < 4000; n++) {
            float fade = n < 400 ? n / 400f : 4000 - n < 640 ? (4000 - n) / 640f : 1;
            expected[n] = (short) (fade * samples[8799 - n]);
        }
        assertArrayEquals(expected, DECODER.played);
        // After the backwards piece the sound goes on to its end.
        ENGINE.pass(2500);
        assertEquals(SOUND_PLAYER.ENDED, app.sound_state(1));
    }
}
