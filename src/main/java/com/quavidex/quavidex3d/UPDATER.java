package com.quavidex.quavidex3d;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game keeps itself at the latest version. It reads a manifest that tells the
 * digest and place of the newest pictures file and the newest Android program.
 * New pictures are put beside the live file and only taken at the next opening when
 * a file is already there; pieces that did not change are copied from the old file
 * instead of being downloaded again. A new program is only handed to the phone once
 * its digest is seen right, and the phone asks whether to install it.
 */
final class UPDATER
{
	private static final String SITE = "https://updates.example/play/";
	/**
	 * This is in milliseconds, for both connecting and reading.
	 */
	private static final int WAIT = 20000;
	static final String INSTALL_STATUS = "com.quavidex.quavidex3d.INSTALL_STATUS";

	/** if a finished pictures file is waiting beside the live one, take it.
	 * It was only ever made once its digest was seen right, so there is nothing to
	 * look again. */
	static void take_waiting_pictures(File p)
	{
		File waiting = new File(p, "pictures.mpak.new");
		File waiting_sha = new File(p, "pictures.sha256.new");
		// Both files must be there. A pictures file without its digest file is never taken.
		if (!waiting.exists() || !waiting_sha.exists()) return;
		File live = new File(p, "pictures.mpak");
		live.delete();
		// The digest file is only moved once the pictures file has taken the live name.
		if (!waiting.renameTo(live)) return;
		File live_sha = new File(p, "pictures.sha256");
		live_sha.delete();
		waiting_sha.renameTo(live_sha);
	}

	/** starts looking for updates in its own thread, unless the game runs locally. */
	static void start(final QuavidexActivity a, String mode)
	{
		// "local" or a missing mode means no update is looked for at all.
		if (mode == null || mode.equals("local")) return;
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				try { look(a); }
				catch (Exception e) { }
			}
		}, "quavidex updater").start();
	}

	/** looks once for a newer version and takes it if it is there. Both new pictures
	 * and a new program are taken if both are there. */
	private static void look(QuavidexActivity a) throws Exception
	{
		// A fetch or parse failure throws into start()'s catch, and nothing is
		// downloaded or run on data we could not read.
		// The site can be pointed elsewhere, such as a server on this machine, by a system property.
		String site = System.getProperty("quavidex.update_site", SITE);
		String body = new String(fetch_whole(site + "releases/manifest.json"), "UTF-8");
		JSONObject rel = new JSONObject(body).getJSONObject("android");
		File p = a.getFilesDir();

		// the pictures: compare digests, not versions.
		JSONObject p_rel = rel.optJSONObject("pictures");
		if (p_rel != null)
		{
			String want = p_rel.getString("sha256");
			File live = new File(p, "pictures.mpak");
			File sha_live = new File(p, "pictures.sha256");
			// This compares against the stored digest file and does not hash the live pictures. If
			// that file is missing it reads as "", so the pictures are built again.
			if (!want.equals(read_text(sha_live)))
			{
				// the new file is always built beside the live one first
				File new_mpak = new File(p, "pictures.mpak.new");
				if (make_pictures(site + "releases/" + p_rel.getString("path"), p_rel, live, new_mpak))
				{
					// With no live file, nothing is in use, so the new file can take the live name
					// at once.
					if (!live.exists())
					{
						// there was no file before, so it becomes the live one at once
						new_mpak.renameTo(live);
						write_text(sha_live, want);
						QuavidexActivity.update_pictures_ready();
					}
					else
					{
						// the one in use is never replaced while the game is running.
						// It lies beside, and becomes the live one the next time.
						write_text(new File(p, "pictures.sha256.new"), want);
						QuavidexActivity.update_news(
							"New pictures for Quavidex are ready. They are used the next time you open the game.");
					}
				}
			}
		}

		// the program: compare the digest of the installed program with the published one.
		JSONObject a_rel = rel.optJSONObject("apk");
		if (a_rel != null)
		{
			String want = a_rel.getString("sha256");
			// This hashes the installed program itself, so any build that differs from the
			// published one counts as out of date.
			File now_apk = new File(a.getApplicationInfo().sourceDir);
			if (!want.equals(sha256_of(now_apk)))
			{
				File ready = new File(a.getCacheDir(), "quavidex.apk");
				if (fetch_file(site + "releases/" + a_rel.getString("path"), ready, want))
				{
					QuavidexActivity.update_news("A new version of Quavidex is ready. Android asks whether to install it.");
					install(a, ready);
				}
			}
		}
	}

	/** hands a ready program to the phone's package installer, which asks and puts it in. */
	private static void install(QuavidexActivity a, File ready) throws Exception
	{
		PackageInstaller pi = a.getPackageManager().getPackageInstaller();
		int id = pi.createSession(new PackageInstaller.SessionParams(
			PackageInstaller.SessionParams.MODE_FULL_INSTALL));
		PackageInstaller.Session s = pi.openSession(id);
		try (OutputStream os = s.openWrite("quavidex.apk", 0, ready.length());
			InputStream in = new FileInputStream(ready))
		{
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0) os.write(b, 0, n);
			// The written bytes are synced to the session before it is committed.
			s.fsync(os);
		}
		catch (Exception e)
		{
			// a program that could not be written leaves no session behind
			s.abandon();
			s.close();
			throw e;
		}
		// where the phone reports whether it put the program in
		s.commit(PendingIntent.getActivity(a, id,
			new Intent(a, QuavidexActivity.class).setAction(INSTALL_STATUS),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
		s.close();
	}

	/** builds a new pictures file. Every sheet whose digest and length match one in
	 * the old file is copied from there; the rest is downloaded by range, with
	 * neighbouring sheets joined into one request. The whole is digested in the end,
	 * and if it does not match, the new file is downloaded whole instead. */
	private static boolean make_pictures(String url, JSONObject rel, File live, File dest)
		throws Exception
	{
		// where every sheet lies in the file we already have
		HashMap<String, long[]> have = sheets_of(live);
		MessageDigest whole = MessageDigest.getInstance("SHA-256");
		boolean ok = false;
		try (FileOutputStream fos = new FileOutputStream(dest))
		{
			// the old file is kept open while sheets are copied from it
			RandomAccessFile old = live.exists() ? new RandomAccessFile(live, "r") : null;
			try
			{
				// The head is the first "head" bytes of the new file; head 4096 asks bytes 0 to
				// 4095.
				ok = fetch_range(url, 0, rel.getLong("head") - 1, fos, whole);
				JSONArray sheets = rel.getJSONArray("sheets");
				int i = 0;
				while (ok && i < sheets.length())
				{
					JSONArray s = sheets.getJSONArray(i);
					long[] at = have.get(s.getString(2));
					// A digest match alone is not enough; the length must match too before old
					// bytes are copied in.
					if (at != null && old != null && at[1] == s.getLong(1))
					{
						// the same sheet, sitting whole in the old file; it costs nothing
						byte[] b = new byte[(int) at[1]];
						old.seek(at[0]);
						old.readFully(b);
						fos.write(b);
						whole.update(b);
						i++;
						continue;
					}
					// what we do not have is downloaded; following sheets that we do
					// not have either and that lie right after go in the same request
					long start = s.getLong(0), end = start + s.getLong(1);
					// Joining only continues while the next sheet is also missing here and starts
					// exactly where the last one ends, so one range request stays one contiguous
					// run of the new file.
					while (i + 1 < sheets.length()
							&& !have.containsKey(sheets.getJSONArray(i + 1).getString(2))
							&& sheets.getJSONArray(i + 1).getLong(0) == end)
					{
						i++;
						end += sheets.getJSONArray(i).getLong(1);
					}
					ok = fetch_range(url, start, end - 1, fos, whole);
					i++;
				}
			}
			finally
			{ if (old != null) old.close(); }
		}
		// did it all come, and does the digest match
		if (ok && hex(whole.digest()).equals(rel.getString("sha256"))) return true;
		// it did not add up. download the new file whole; if that fails too, there is
		// no new pictures file at all.
		dest.delete();
		return fetch_file(url, dest, rel.getString("sha256"));
	}

	/** every sheet in a pictures file: the digest of its bytes, and where it lies. */
	private static HashMap<String, long[]> sheets_of(File f)
	{
		HashMap<String, long[]> m = new HashMap<>();
		if (!f.exists()) return m;
		try (RandomAccessFile r = new RandomAccessFile(f, "r"))
		{
			byte[] hd = new byte[20];
			r.readFully(hd);
			// The header is 20 bytes and must start with MPAK, with the sheet count as 4
			// little-endian bytes at offset 8.
			if (hd[0] != 'M' || hd[1] != 'P' || hd[2] != 'A' || hd[3] != 'K') return m;
			long n = read_little_endian(hd, 8, 4);
			// This caps the table at 100000 entries of 24 bytes, 2.4 MB, before anything is read.
			if (n > 100000) return m;
			byte[] e = new byte[(int) n * 24];
			r.readFully(e);
			for (int i = 0; i < n; i++)
			{
				// In each 24-byte entry, the sheet length is 4 bytes at +12 and its offset is 8
				// bytes at +16, both little-endian.
				long length = read_little_endian(e, i * 24 + 12, 4);
				long offset = read_little_endian(e, i * 24 + 16, 8);
				byte[] b = new byte[(int) length];
				r.seek(offset);
				r.readFully(b);
				// the digest of a sheet is the digest of its bytes
				byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
				m.put(hex(d), new long[]{offset, length});
			}
		}
		catch (Exception e) { m.clear(); }
		return m;
	}

	private static long read_little_endian(byte[] a, int i, int n)
	{
		long v = 0;
		// This reads the bytes from last to first: 10 27 00 00 gives 0x2710, which is 10000.
		for (int k = n - 1; k >= 0; k--) v = (v << 8) | (a[i + k] & 0xff);
		return v;
	}

	private static HttpURLConnection open(String url, long from, long till) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(WAIT);
		c.setReadTimeout(WAIT);
		if (till >= from) c.setRequestProperty("Range", "bytes=" + from + "-" + till);
		return c;
	}

	/** fetches only the asked byte range, writes it and adds it to the digest. */
	private static boolean fetch_range(String url, long from, long till, OutputStream into,
		MessageDigest whole) throws Exception
	{
		HttpURLConnection c = open(url, from, till);
		try
		{
			// Only 206 means the server sent just the asked range; a 200 would carry the whole
			// file from byte 0 and put wrong bytes at this place in the new file.
			if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) return false;
			long n = copy(c.getInputStream(), into, whole);
			// The range is inclusive at both ends: from 100 till 199 must bring exactly 100 bytes.
			return n == till - from + 1;
		}
		finally { c.disconnect(); }
	}

	/** fetches a whole file into the given place, and keeps it only if its digest is
	 * the wanted one. */
	private static boolean fetch_file(String url, File final_file, String want) throws Exception
	{
		// A till below from sends no Range header, so this asks for the whole file and only a 200
		// answer is accepted.
		HttpURLConnection c = open(url, 1, 0);
		MessageDigest dig = MessageDigest.getInstance("SHA-256");
		try (OutputStream os = new FileOutputStream(final_file))
		{
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			copy(c.getInputStream(), os, dig);
		}
		finally { c.disconnect(); }
		if (hex(dig.digest()).equals(want)) return true;
		// not the right one: leave nothing behind
		final_file.delete();
		return false;
	}

	/** fetches a small thing whole, as bytes. */
	private static byte[] fetch_whole(String url) throws Exception
	{
		HttpURLConnection c = open(url, 1, 0);
		try
		{
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("not answered");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(c.getInputStream(), os, null);
			return os.toByteArray();
		}
		finally { c.disconnect(); }
	}

	private static long copy(InputStream in, OutputStream out, MessageDigest dig) throws Exception
	{
		byte[] b = new byte[65536];
		int n;
		long got = 0;
		while ((n = in.read(b)) > 0)
		{
			out.write(b, 0, n);
			if (dig != null) dig.update(b, 0, n);
			got += n;
		}
		// The input is closed here; callers still disconnect the connection.
		in.close();
		return got;
	}

	private static String sha256_of(File f)
	{
		try (InputStream in = new FileInputStream(f))
		{
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0) dig.update(b, 0, n);
			return hex(dig.digest());
		}
		catch (Exception e) { return ""; }
	}

	private static String hex(byte[] d)
	{
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits, so a SHA-256 digest is 64 characters.
		// Manifest digests must be written in lowercase to compare equal.
		for (byte x : d) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static String read_text(File f)
	{
		try (InputStream in = new FileInputStream(f))
		{
			// 128 bytes holds the 64-character digest and any trailing newline, which trim
			// removes.
			byte[] b = new byte[128];
			int n = in.read(b);
			return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
		}
		catch (Exception e) { return ""; }
	}

	private static void write_text(File f, String s)
	{
		try (OutputStream out = new FileOutputStream(f))
		{ out.write(s.getBytes("UTF-8")); }
		catch (Exception e) { }
	}
}
