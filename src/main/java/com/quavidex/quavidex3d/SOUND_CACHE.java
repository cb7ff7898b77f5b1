package com.quavidex.quavidex3d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache keeps copies of sounds fetched from the net.
 *
 *  When the cache goes over its budget, we delete from it.
 *  The list remembers the last time every file was used.
 *  When the place is needed, the one used most long ago goes.
 *  Pinned files are not deleted.
 *
 *  While a file loads, it lies next to its place with ".part" at the end of the name.
 *  When the file is ready, it gets its name. And is used.
 */
final class SOUND_CACHE {

    /** A longer sound is not kept. */
    private static final long LARGEST_SOUND = 16L * 1024 * 1024;

    /** The most many bytes all the files together may take. */
    static final long BUDGET = 32L * 1024 * 1024;

    /** The files the cache keeps, by address. The list remembers the last use of each file. */
    private final LinkedHashMap<String, File> kept =
            new LinkedHashMap<String, File>(64, 0.75f, true);

    /** Sounds that are in use now. They are not deleted. */
    private final HashSet<String> pinned = new HashSet<String>();

    /** Which sounds are fetched now. There can only be one fetch of the same. */
    private final HashSet<String> fetching = new HashSet<String>();

    /** The bytes all the files take. */
    private long used = 0;

    /** The folder where the files lie. */
    private final File folder;

    /** Name the folder, and clean it up.
     *
     *  @param home   the dir where the cache lies.                      */
    SOUND_CACHE(File home) {

        // The folder of the cache.
        folder = new File(home, "sounds");
        // If the folder cannot be made, writing a ".part" file later throws, and that fetch comes
        // back null.
        folder.mkdirs();

        // Files left from an earlier run are dropped.
        File[] old = folder.listFiles();
        // The list starts empty, so files from an earlier run would take room that "used" never
        // counts. listFiles gives null when the folder is missing or cannot be read.
        if (old != null)
            for (File f : old)
                f.delete();
    }

    /** A file by the address.
     *
     *  The address goes through a hash function, so the file name is short
     *  and has no odd symbols, however long the address is.
     *
     *  The same address is here always the same file name.
     *  The file need not exist. But it will lie here if it is put into the cache.
     *
     *  @param address  where the sound lies.
     *  @return         the file where the sound is put into the cache.   */
    private File file_of(String address) {

        try {
            // SHA-1 gives 20 bytes, so every name is 40 letters long.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(address.getBytes("UTF-8"));

            // Write the hash in the form of letters. Two letters for each byte.
            StringBuilder name = new StringBuilder();
            for (byte b : hash)
                name.append(String.format("%02x", b & 0xff));
            return new File(folder, name.toString());
        }

        // If the hash fails, use the plain hash code of the address.
        catch (Exception e) {
            // Two addresses can share one hash code, and then they share one file.
            return new File(folder, Integer.toHexString(address.hashCode()));
        }
    }

    /** Clear the room for the new, until the files fit into the budget.
     *  The files used most long ago go first. Pinned files stay.
     */
    private synchronized void make_room() {

        // The iterator goes from the one used most long ago.
        Iterator<Map.Entry<String, File>> oldest_first = kept.entrySet().iterator();
        // If every kept file is pinned, the loop ends with "used" still over the budget.
        while (used > BUDGET && oldest_first.hasNext()) {
            Map.Entry<String, File> entry = oldest_first.next();

            // A pinned sound is in use. We leave it be.
            if (pinned.contains(entry.getKey()))
                continue;
            // The length is read before the delete, because a deleted file has length 0.
            used -= entry.getValue().length();
            entry.getValue().delete();
            // Removal goes through the iterator. A removal from the map itself while iterating
            // would throw ConcurrentModificationException.
            oldest_first.remove();
        }
    }

    /** Is the sound here? If yes, where is the file? If we do not have it, the answer is none.
     *
     *  @param address  where the sound lies (sound ID).
     *  @return         sound file full name or null.                    */
    synchronized String find(String address) {
        // The map keeps access order, so this get moves the entry to the most lately used end.
        File sound = kept.get(address);
        if (sound == null)
            return null;

        // The list says there is. But if someone erased it, it is as good as not present.
        if (!sound.exists()) {
            kept.remove(address);
            return null;
        }

        // Getting it from the list has marked it as used just now.
        return sound.getAbsolutePath();
    }

    /** Pin a sound that is in use now, so that it is not deleted.
     *
     *  @param address  the sound in question.
     *  @param keep     true = pin it, false = let it go.               */
    synchronized void pin(String address, boolean keep) {
        if (keep)
            pinned.add(address);
        else {
            pinned.remove(address);
            // Files skipped by make_room while pinned can be deleted only from here or after the
            // next fetch.
            make_room();  // The cache could be over the budget. Now the sound may go.
        }
    }

    /** We begin to load a sound. Check that it is not kept, and that it is not loading already.
     *
     *  @param address  the sound in question.
     *  @return         is it true that the sound now needs to be loaded.*/
    private synchronized boolean begin_fetch(String address) {
        // containsKey does not change the order of use.
        if (kept.containsKey(address) || fetching.contains(address))
            return false;

        fetching.add(address);
        return true;
    }

    /** After loading, save.
     *
     *  @param address  the sound in question.
     *  @param sound    the file with the sound or null if it did not come.
     */
    private synchronized void came(String address, File sound) {
        // The address leaves "fetching" even on failure, so a later fetch can try again.
        fetching.remove(address);
        if (sound == null)
            return;

        kept.put(address, sound);   // Place to the end, to the most lately used.
        used += sound.length();
        make_room();                // If it takes too much, old files go.
    }

    /** Begin to load a sound into the cache. Only net addresses are loaded.
     *
     *  @param address  where the sound lies.                            */
    void fetch(final String address) {
        if (!(address.startsWith("http://") || address.startsWith("https://")))
            return;  // Not a net address.
        // This check and mark are made under one lock, so two callers never both start the same
        // fetch.
        if (!begin_fetch(address))
            return;  // Already kept, or already loading.

        // The loading in a separate thread. What comes is put to the cache.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download runs without the lock. Only came takes it again, to record the
                // result.
                came(address, fetch_into_file(address));
            }
        }).start();
    }

    /** Go on the Internet for the file.
     *
     *  The file comes into the cache. It has the name from the address.
     *  While it loads, it lies separately, in a ".part" file.
     *
     *  @param address  where the sound lies.
     *  @return         the file, or null if it did not work. */
    private File fetch_into_file(String address) {

        // The sound goes into the ".part" name first. The real name appears only after a full,
        // good download.
        File part = new File(file_of(address).getAbsolutePath() + ".part");
        HttpURLConnection link = null;
        try {
            link = (HttpURLConnection) new URL(address).openConnection();
            link.setConnectTimeout(10000);
            link.setReadTimeout(30000);

            // If it does not answer well, we say at once no.
            if (link.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The finally block still disconnects the link.
                return null;
            }

            // Read little by little. The one too big does not get through.
            InputStream in = link.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] piece = new byte[16 * 1024];
            long got = 0;

            try {
                for (;;) {
                    int read = in.read(piece);
                    if (read <= 0)
                        break;
                    out.write(piece, 0, read);
                    got += read;

                    // Reading stops one chunk past the limit, so the file can reach LARGEST_SOUND
                    // plus just under 16 KB before it is dropped.
                    if (got > LARGEST_SOUND)
                        break;
                }
            } finally {
                out.close();
                in.close();
            }

            // Too big, empty, or not renamed: drop it. Otherwise it is ready.
            if (got > LARGEST_SOUND || got == 0 || !part.renameTo(file_of(address)))
                part.delete();
            else
                return file_of(address);
        }
        catch (Exception e) {
            // Any failure drops the partial file, and null is returned below.
            part.delete();
        }
        finally {
            if (link != null)
                link.disconnect();
        }
        return null;   // Nothing has come.
    }
}
