/*
 * Tests what the start does with pictures waiting in the files folder. A pictures.mpak.new
 * together with pictures.sha256.new replaces pictures.mpak and pictures.sha256 during
 * ENGINE.start, and both .new files are gone afterwards. Without the digest file the new pictures
 * stay waiting and nothing is made live.
 */
package com.quavidex.quavidex3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void waiting_pictures_are_live_after_the_start() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        write(new File(files, "pictures.mpak"), "old pictures");
        write(new File(files, "pictures.mpak.new"), "new pictures");
        // The digest text is moved as it is; nothing here checks it against the pictures.
        write(new File(files, "pictures.sha256.new"), "digest");
        ENGINE.start();
        assertEquals("new pictures", read(new File(files, "pictures.mpak")));
        assertEquals("digest", read(new File(files, "pictures.sha256")));
        assertFalse(new File(files, "pictures.mpak.new").exists());
        assertFalse(new File(files, "pictures.sha256.new").exists());
    }

    @Test
    public void pictures_without_their_digest_file_are_not_taken() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        write(new File(files, "pictures.mpak.new"), "new pictures");
        ENGINE.start();
        // With no old pictures and no digest, no live pictures file is made either.
        assertFalse(new File(files, "pictures.mpak").exists());
        assertTrue(new File(files, "pictures.mpak.new").exists());
    }
}
