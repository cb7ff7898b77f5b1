/*
 * The phone's sound decoder, a stand-in: Robolectric decodes no sound. For a 16-bit PCM WAV file,
 * at a local path or an http address, MediaPlayer gets the file's real duration (through
 * Robolectric's ShadowMediaPlayer), MediaExtractor its format and samples (EXTRACTOR), MediaCodec
 * passes raw samples through, and AudioTrack takes 16-bit samples (TRACK). Another
 * source fails as on a phone that cannot decode it. Each source that a player opens is printed.
 */
package com.quavidex.quavidex3d;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class DECODER {

    /** The samples of a WAV file, the channels in turn, as little-endian 16-bit bytes. */
    static final class WAV {
        int rate;
        int voices;
        byte[] samples;

        int frames() { return samples.length / (2 * voices); }
    }

    static WAV read(String source) throws IOException {
        byte[] file;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            try (InputStream in = new URL(source).openStream()) { file = in.readAllBytes(); }
        } else {
            file = Files.readAllBytes(Paths.get(source));
        }
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("not a WAV file: " + source);
        WAV wav = new WAV();
        for (int at = 12; at + 8 <= file.length; ) {
            int id = b.getInt(at), size = b.getInt(at + 4);
            if (id == 0x20746d66) {  // "fmt "
                if (b.getShort(at + 8) != 1 || b.getShort(at + 22) != 16) throw new IOException("not 16-bit PCM: " + source);
                wav.voices = b.getShort(at + 10);
                wav.rate = b.getInt(at + 12);
            } else if (id == 0x61746164 && wav.voices > 0) {  // "data"
                int length = Math.min(size, file.length - at - 8);
                wav.samples = new byte[length - length % (2 * wav.voices)];
                System.arraycopy(file, at + 8, wav.samples, 0, wav.samples.length);
                return wav;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("no samples: " + source);
    }

    static void ready() {
        ShadowMediaPlayer.setMediaInfoProvider(DECODER::info);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> out.put(in)));
    }

    static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String where = ReflectionHelpers.getField(source, "dataSource");
        System.out.println("player opens " + where);
        try {
            WAV wav = read(where);
            return new ShadowMediaPlayer.MediaInfo((int) (wav.frames() * 1000L / wav.rate), 0);
        } catch (IOException e) {
            ShadowMediaPlayer.MediaInfo fails = new ShadowMediaPlayer.MediaInfo(1000, 0);
            fails.events.clear();
            fails.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return fails;
        }
    }

    /** The samples last written to an AudioTrack. */
    static volatile short[] played = new short[0];

    /** Takes 16-bit samples, which Robolectric's own AudioTrack does not. */
    @Implements(AudioTrack.class)
    public static class TRACK extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] samples, int offset, int count, int format, boolean blocking) {
            // Samples are kept, not played: the call returns count at once whatever blocking says
            // and never looks at format, whereas Android's AudioTrack queues them for output, and
            // a blocking write waits for room.
            played = Arrays.copyOfRange(samples, offset, offset + count);
            return count;
        }
    }

    /** Hands out a WAV file's samples in pieces, each with its time. */
    @Implements(MediaExtractor.class)
    public static class EXTRACTOR {
        private static final int PIECE = 4096;
        private WAV wav;
        private int frame = 0;
        private int last = 0;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            wav = read(path);
        }

        @Implementation
        protected int getTrackCount() { return wav == null ? 0 : 1; }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, wav.voices);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            return format;
        }

        /**
         * Nothing is selected here: readSampleData hands out the one track's samples even if this
         * was never called, while Android's MediaExtractor reads only from selected tracks.
         */
        @Implementation
        protected void selectTrack(int track) {}

        @Implementation
        protected void seekTo(long us, int mode) {
            // The mode is ignored and the frame at or before the time is taken, e.g. 1,500,000 us
            // at 44100 per second gives frame 66150; past the end it stops at the frame count, so
            // the next read gives -1.
            frame = (int) Math.min(wav.frames(), us * wav.rate / 1000000);
        }

        @Implementation
        protected int readSampleData(ByteBuffer into, int offset) {
            if (frame >= wav.frames()) return -1;
            int bytes_each = 2 * wav.voices;
            last = Math.min(Math.min(PIECE, wav.frames() - frame), (into.capacity() - offset) / bytes_each);
            into.position(offset);
            into.put(wav.samples, frame * bytes_each, last * bytes_each);
            return last * bytes_each;
        }

        @Implementation
        protected long getSampleTime() {
            return frame >= wav.frames() ? -1 : frame * 1000000L / wav.rate;
        }

        @Implementation
        protected boolean advance() {
            frame += last;
            last = 0;
            return frame < wav.frames();
        }

        @Implementation
        protected void release() {}
    }
}
