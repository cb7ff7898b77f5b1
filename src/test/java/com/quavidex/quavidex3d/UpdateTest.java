/*
 * Tests picture and program updates against a local update site. Before each test, UPDATE_SITE
 * serves a temporary folder with a releases subfolder on a free port, and the quavidex.update_site
 * property points the app at it; after each, the property is cleared and the server stopped.
 * pictures builds a pictures file and its manifest entry, then update_start("check") fetches.
 * Results are read from the app's files folder, from UPDATE_SITE.ASKED (each path asked with its
 * range, or null for none) and from PHONE.SCREENS, the screens started.
 */
package com.quavidex.quavidex3d;

import static com.quavidex.quavidex3d.HELPERS.heard;
import static com.quavidex.quavidex3d.HELPERS.heard_all;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pictures and program updates, against the update site's stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    File folder;
    Server site;
    final String releases = "/releases/";

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("site").toFile();
        new File(folder, "releases").mkdir();
        site = UPDATE_SITE.serve(folder.getPath(), 0);
        // Set before any app starts, so the app asks this server.
        System.setProperty("quavidex.update_site", "http://127.0.0.1:" + UPDATE_SITE.port(site) + "/");
        // ASKED outlives a single test, so it is emptied for each one.
        UPDATE_SITE.ASKED.clear();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("quavidex.update_site");
        site.stop();
    }

    static String sha(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x & 0xff));
        return hex.toString();
    }

    static byte[] sheet(char c, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) c);
        return b;
    }

    /** Writes a pictures file of these sheets to the site, with a manifest; gives the file. */
    byte[] pictures(byte[]... sheets) throws Exception {
        // 20 bytes of head plus 24 per sheet: 2 sheets give 68, 3 give 92 and 4 give 116. Each
        // sheet's entry holds its length 12 bytes in and its long offset right after.
        int head = 20 + 24 * sheets.length, length = head;
        for (byte[] s : sheets) length += s.length;
        ByteBuffer file = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("MPAK".getBytes("UTF-8")).putInt(8, sheets.length).position(20);
        JSONArray rows = new JSONArray();
        // at starts just past the head and grows by each sheet's length; the manifest row for a
        // sheet is its offset, length and SHA-256 in hex.
        for (int i = 0, at = head; i < sheets.length; at += sheets[i].length, i++) {
            file.position(20 + 24 * i + 12);
            file.putInt(sheets[i].length).putLong(at);
            rows.put(new JSONArray().put(at).put(sheets[i].length).put(sha(sheets[i])));
        }
        file.position(head);
        for (byte[] s : sheets) file.put(s);
        byte[] whole = file.array();
        Files.write(new File(folder, "releases/pictures.mpak").toPath(), whole);
        // The manifest wraps the pictures entry as {"android": {"pictures": {...}}}.
        manifest(new JSONObject().put("pictures", new JSONObject().put("sha256", sha(whole))
                .put("path", "pictures.mpak").put("head", head).put("sheets", rows)));
        return whole;
    }

    void manifest(JSONObject android) throws Exception {
        Files.write(new File(folder, "releases/manifest.json").toPath(),
                new JSONObject().put("android", android).toString().getBytes("UTF-8"));
    }

    static byte[] file(QuavidexActivity app, String name) throws Exception {
        return Files.readAllBytes(new File(app.getFilesDir(), name).toPath());
    }

    @Test
    public void new_pictures_with_none_on_the_phone_are_live_at_once() throws Exception {
        byte[] pictures = pictures(sheet('A', 3000), sheet('B', 2000));
        QuavidexActivity app = ENGINE.start();
        app.update_start("check");
        heard("update_pictures_ready");
        assertArrayEquals(pictures, file(app, "pictures.mpak"));
        assertEquals(sha(pictures), new String(file(app, "pictures.sha256"), "UTF-8"));
    }

    @Test
    public void unchanged_sheets_are_copied_and_neighbouring_missing_ones_are_one_range() throws Exception {
        // The first check fetches these three sheets, so the phone holds A, B and C before the
        // site changes.
        pictures(sheet('A', 3000), sheet('B', 2000), sheet('C', 1000));
        QuavidexActivity app = ENGINE.start();
        app.update_start("check");
        heard("update_pictures_ready");
        byte[] old = file(app, "pictures.mpak");
        byte[] pictures = pictures(sheet('A', 3000), sheet('X', 2500), sheet('Y', 100), sheet('C', 1000));
        UPDATE_SITE.ASKED.clear();
        app.update_start("check");
        // Pictures already on the phone make this check report news instead of readiness.
        heard("update_news");
        // The new head is 116 bytes, asked as 0-115. A at 116 is unchanged and copied; X at 3116
        // (2500 bytes) and Y at 5616 (100 bytes) are neighbours, so they come as one inclusive
        // range ending at 5715; C at 5716 is copied from the old file.
        assertEquals(Arrays.asList(releases + "manifest.json null", releases + "pictures.mpak bytes=0-115",
                releases + "pictures.mpak bytes=3116-5715"), UPDATE_SITE.ASKED);
        // The new pictures wait as .new files while the old file stays live until a start takes
        // them.
        assertArrayEquals(pictures, file(app, "pictures.mpak.new"));
        assertArrayEquals(old, file(app, "pictures.mpak"));
        assertEquals(sha(pictures), new String(file(app, "pictures.sha256.new"), "UTF-8"));
    }

    @Test
    public void pictures_whose_digest_does_not_add_up_are_fetched_whole() throws Exception {
        byte[] pictures = pictures(sheet('A', 3000), sheet('B', 2000));
        JSONObject android = new JSONObject(new String(Files.readAllBytes(new File(folder, "releases/manifest.json").toPath()), "UTF-8")).getJSONObject("android");
        // The second sheet really starts at 68 + 3000 = 3068; 3067 makes its row wrong.
        android.getJSONObject("pictures").getJSONArray("sheets").getJSONArray(1).put(0, 3067);
        manifest(android);
        QuavidexActivity app = ENGINE.start();
        app.update_start("check");
        heard("update_pictures_ready");
        // The last request has no range: the whole file is fetched instead of single sheets.
        assertEquals(releases + "pictures.mpak null", UPDATE_SITE.ASKED.get(UPDATE_SITE.ASKED.size() - 1));
        assertArrayEquals(pictures, file(app, "pictures.mpak"));
    }

    @Test
    public void a_program_whose_digest_matches_goes_to_the_installer_and_its_confirm_screen_opens() throws Exception {
        byte[] apk = "a new program".getBytes("UTF-8");
        Files.write(new File(folder, "releases/quavidex.apk").toPath(), apk);
        manifest(new JSONObject().put("apk", new JSONObject().put("sha256", sha(apk)).put("path", "quavidex.apk")));
        ENGINE.start().update_start("check");
        heard("update_news \"A new version");
        // Waits for two screens: the install status intent first, then the confirm screen.
        for (int i = 0; i < 300 && PHONE.SCREENS.size() < 2; i++) ENGINE.pass(10);
        assertEquals(UPDATER.INSTALL_STATUS, PHONE.SCREENS.get(0).getAction());
        Intent confirm = PHONE.SCREENS.get(1);
        assertEquals(PHONE.INSTALLER, confirm.getComponent());
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void a_program_whose_digest_does_not_match_is_not_installed() throws Exception {
        Files.write(new File(folder, "releases/quavidex.apk").toPath(), "a changed program".getBytes("UTF-8"));
        // The digest is of different text from the file served, so the two never match.
        manifest(new JSONObject().put("apk", new JSONObject().put("sha256", sha("the program".getBytes("UTF-8"))).put("path", "quavidex.apk")));
        QuavidexActivity app = ENGINE.start();
        app.update_start("check");
        // Waits until the program was asked for, then 500 ms more for anything that would follow.
        for (int i = 0; i < 300 && !UPDATE_SITE.ASKED.contains(releases + "quavidex.apk null"); i++) ENGINE.pass(10);
        ENGINE.pass(500);
        assertTrue(PHONE.SCREENS.isEmpty());
        assertTrue(heard_all("update_news").isEmpty());
        // No downloaded program is left in the cache folder.
        assertFalse(new File(app.getCacheDir(), "quavidex.apk").exists());
    }

    @Test
    public void a_local_game_looks_for_nothing() throws Exception {
        pictures(sheet('A', 10));
        ENGINE.start().update_start("local");
        ENGINE.pass(500);
        // "local" asks the site for nothing, not even the manifest.
        assertTrue(UPDATE_SITE.ASKED.isEmpty());
    }

    static Intent status(Intent confirm) {
        // Builds the status an installer sends when the user must confirm, with the confirm screen
        // carried inside.
        return new Intent(UPDATER.INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
    }

    @Test
    public void only_a_confirm_screen_of_another_package_is_started_without_uri_grants() {
        ENGINE.start();
        // A screen that nothing answers is not started.
        ENGINE.controller.newIntent(status(new Intent("no.such.screen")));
        // A screen of this same package is not started either.
        ENGINE.controller.newIntent(status(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.quavidex.quavidex3d")));
        // The confirm screen asks for a read grant; the checks below expect it started with only
        // FLAG_ACTIVITY_NEW_TASK.
        ENGINE.controller.newIntent(status(new Intent(PHONE.CONFIRM_INSTALL).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        PHONE.look();
        assertEquals(1, PHONE.SCREENS.size());
        Intent confirm = PHONE.SCREENS.get(0);
        assertEquals(PHONE.INSTALLER, confirm.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.getFlags());
    }
}
