package com.quavidex.quavidex3d;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** The sounds play.
 *
 *  By separate channels. Channel 0 is marked as speech, the others as music.
 *
 *  To begin, stop, change the loudness of a channel.
 *  One channel is one thing. Channels do not interfere.
 */
final class SOUND_PLAYER {

    /** Sound phases. Ask by the state of the channel.
     */
    static final int SILENT = 0;    // Nothing sounds on the channel.
    static final int LOADING = 1;   // MediaPlayer prepares.
    static final int PLAYING = 2;   // Now it sounds.
    static final int ENDED = 3;     // It sounded to the end.
    static final int FAILED = 4;    // It did not sound. Broken file, or no audio.

    /** A shorter piece is not played backwards.
     */
    private static final long SHORTEST_BACK_MS = 200;

    /** After the backwards piece, the player's loudness rises again in even steps.
     */
    private static final long RESUME_STEP_MS = 50;  // Milliseconds between the steps.
    /**
     * The steps give seven loudness levels, 0, 1/6 … 1, over about 7 × 50 = 350 ms.
     */
    private static final int RESUME_STEPS = 6;      // Rise in so many even steps.

    /** Seconds of fade in at the start and fade out at the end of the backwards piece.
     */
    private static final double FADE_IN_BACK = 0.05;
    /**
     * At 44100 Hz this is 2205 frames of fade in and 3528 frames of fade out.
     */
    private static final double FADE_OUT_BACK = 0.08;

    /** At most so many milliseconds the backwards piece is unpacked.
     *  What is unpacked by then is played.
     */
    private static final long UNPACK_MOST_MS = 4000;

    /** One player sounds one channel.
     *
     *  @param voices   Quantity of channels.
     */
    SOUND_PLAYER(int voices) {
        // All four arrays are indexed by the channel number and have the same length.
        players = new MediaPlayer[voices];
        states = new int[voices];
        loudness = new float[voices];
        sources = new String[voices];
        for (int i = 0; i < voices; i++)
            loudness[i] = 1.0f;  // First all are loud.
    }

    /** The player of each channel.
     */
    private final MediaPlayer[] players; // null is free.

    /** The state of each channel. Numbers are defined higher.
     */
    private final int[] states;

    /** The loudness of each channel, 0...1.
     */
    private final float[] loudness;

    /** The place from where the sound was given to the player. What it plays backwards.
     */
    private final String[] sources;

    private SOUND_CACHE cache = null;

    /** Give the audio cache.
     *
     *  @param c The cache.
     */
    synchronized void use_cache(SOUND_CACHE c) {
        cache = c;
    }

    /** Load the sound into the cache.
     *  Without a cache the call does nothing.
     *
     *  @param id    the sound in question.
     */
    void preload(String id) {
        // The field is copied once, so the null check and the call use the same cache.
        SOUND_CACHE c = cache;
        if (c != null)
            c.fetch(id);
    }

    /** Pin the sound in the cache, or let it go.
     *  Without a cache the call does nothing.
     *
     *  @param id    the sound in question.
     *  @param keep  true = pin it, false = let it go.
     */
    void pin(String id, boolean keep) {
        SOUND_CACHE c = cache;
        if (c != null)
            c.pin(id, keep);
    }

    /** Is the channel a true number, within the limits?
     */
    private boolean is_channel(int voice) {
        return (voice >= 0 && voice < players.length);
    }

    /** Totally forget the player of the channel.
     */
    private void let_go(int voice) {
        MediaPlayer that = players[voice];
        // The slot is cleared before release. Late callbacks from the old player then fail the
        // identity checks in tell and onPrepared.
        players[voice] = null;
        sources[voice] = null;

        // If the channel plays backwards now, that stops too.
        if (backwards_channel == voice && backwards_track != null) {
            try {
                backwards_track.pause();
            } catch (RuntimeException e) {
            }
        }

        // Release the player.
        if (that != null) {
            // The listeners are removed so the released player can no longer call back into this
            // object.
            that.setOnPreparedListener(null);
            that.setOnCompletionListener(null);
            that.setOnErrorListener(null);
            try {
                that.release();
            } catch (RuntimeException e) {
            }
        }
    }

    /** The sound sounded to the end, or failed. Tell the state.
     *  A late message from a player that is no longer on the channel changes nothing.
     */
    private synchronized void tell(int voice, MediaPlayer to_whom, int state) {
        // The compare is by identity. A player already replaced or stopped cannot change the
        // state.
        if (players[voice] == to_whom)
            states[voice] = state;
    }

    /** Make the sound on the channel sound. Stop the one that is there already.
     *  The sound will begin as soon as it can.
     *
     *  @param voice           the number of the channel.
     *  @param source          the file or net address of the sound.
     *  @param fullness        fullness of sound in the range 0...1.
     *  @param looped          will it sound always.
     */
    synchronized void play(final int voice, final String source, float fullness,
                           boolean looped) {
        if (!is_channel(voice))
            return;

        // Away with the old. A new one has come.
        let_go(voice);
        // A loudness outside 0...1 is pressed to the nearest bound.
        loudness[voice] = kept_in_range(fullness);
        final MediaPlayer player = new MediaPlayer();
        // The player is placed on the channel before its listeners are set, so their identity
        // checks have something to match.
        players[voice] = player;
        states[voice] = LOADING;

        // Install how to sound.
        try {
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType((voice == 0) ?
                            AudioAttributes.CONTENT_TYPE_SPEECH :
                            AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setLooping(looped);
            player.setVolume(loudness[voice], loudness[voice]);

            // The sound will play by itself when it is prepared.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer ready) {
                    // The callback can come on another thread, so it takes the same lock as play
                    // and stop.
                    synchronized (SOUND_PLAYER.this) {
                        if (players[voice] != ready)
                            return;  // The player is no longer on the channel.
                        try {
                            ready.start();
                            states[voice] = PLAYING;
                        } catch (RuntimeException e) {
                            states[voice] = FAILED;
                        }
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    tell(voice, mp, ENDED);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    tell(voice, mp, FAILED);
                    // Returning true means the completion listener is not called after the error,
                    // so FAILED is not overwritten by ENDED.
                    return true;       // The error is handled.
                }
            });

            // Play from the cache, if it has the sound. Otherwise, play from the source and load it.
            String local = (cache != null) ? cache.find(source) : null;
            sources[voice] = (local != null) ? local : source;
            player.setDataSource(sources[voice]);
            // The state stays LOADING until onPrepared runs.
            player.prepareAsync();
            // The player streams from the net now, and the next play of this sound can use the
            // cached copy.
            if (local == null && cache != null)
                cache.fetch(source);
        }
        catch (Exception e) {
            // The failed player stays on the channel until the next play or stop releases it.
            states[voice] = FAILED;
        }
    }

    /** Stop the sound on the channel.
     *
     *  @param voice  The number of the channel.
     */
    synchronized void stop(int voice) {
        if (!is_channel(voice))
            return;
        let_go(voice);
        states[voice] = SILENT;
    }

    /** Ask what sounds on the channel. A false channel is SILENT.
     *
     *  @param voice  The number of the channel.
     *  @return       Its state.
     */
    synchronized int state(int voice) {
        // A channel number out of range reads as SILENT and never throws.
        return is_channel(voice) ? states[voice] : SILENT;
    }

    /** Unpack a piece of sound out of the file into 16-bit samples.
     *
     *  @param address Where the file lies.
     *  @param beginus The time of the piece beginning. Microseconds.
     *  @param endus   The time of the piece ending, in the same way.
     *
     *  @return The samples, the channels in turn,
     *          or null if the file does not unpack or the piece is empty.
     */
    private static UNPACKED unpack(String address, long beginus, long endus) {

        MediaExtractor unpacker = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            unpacker.setDataSource(address);

            // We take the first audio track in the file.
            MediaFormat format = null;
            // The loop stops at the first track whose type begins with "audio/".
            for (int track = 0; track < unpacker.getTrackCount() && format == null; track++) {
                MediaFormat f = unpacker.getTrackFormat(track);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    unpacker.selectTrack(track);
                    format = f;
                }
            }
            if (format == null)
                return null;  // No sound.

            UNPACKED sound = new UNPACKED();
            sound.voices = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sound.rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Decoding must start at a sync frame at or before the piece. Samples before beginus
            // are dropped below.
            unpacker.seekTo(beginus, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            // Give frames to the decoder, and take samples out. Until the end, or until the time is up.
            boolean loading_done = false;   // All frames are given to the decoder.
            boolean playing_done = false;   // The decoder has given out everything.
            long deadline = System.currentTimeMillis() + UNPACK_MOST_MS;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The loop ends at the end of the stream or after UNPACK_MOST_MS. What was decoded by
            // then is kept.
            while (!playing_done && System.currentTimeMillis() < deadline) {

                // Give a frame from the file, unless the file ended or the frame is after the piece.
                if (!loading_done) {
                    // The wait is 10 ms for an input buffer. A negative answer means none is free
                    // yet.
                    int input_index = decoder.dequeueInputBuffer(10*1000); // Microseconds we wait.
                    if (input_index >= 0) {
                        ByteBuffer input = decoder.getInputBuffer(input_index);
                        int frame_size = (input != null) ? unpacker.readSampleData(input, 0) : -1;
                        long frame_us = unpacker.getSampleTime();
                        // The end-of-stream flag makes the decoder give out what it still holds
                        // and then end.
                        if (frame_size < 0 || frame_us > endus) {
                            // Tell the decoder that the frames have come to an end.
                            decoder.queueInputBuffer(input_index, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            loading_done = true;
                        } else {
                            decoder.queueInputBuffer(input_index, 0, frame_size, frame_us, 0);
                            unpacker.advance();
                        }
                    }
                }

                // Take the samples out of the decoder.
                int output_index = decoder.dequeueOutputBuffer(info, 10 * 1000);
                // The decoded channels and rate can differ from the extractor's format, so they
                // are taken again before samples are read.
                if (output_index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat now = decoder.getOutputFormat();
                    sound.voices = now.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    sound.rate = now.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } else if (output_index >= 0) {
                    ByteBuffer output = decoder.getOutputBuffer(output_index);
                    if (output != null && info.size > 0 && sound.voices > 0) {

                        // Keep only the frames that lie inside the piece.
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        // The decoder output is read as 16-bit samples in native byte order.
                        ShortBuffer samples = output.order(ByteOrder.nativeOrder()).asShortBuffer();
                        int frames = samples.remaining() / sound.voices;
                        // At 44100 Hz, beginus 1,500,000 gives frame 66150.
                        long beginframe = sound.rate * beginus / 1000000;
                        long endframe = sound.rate * endus / 1000000;
                        // This is the frame number of the buffer's first frame, from its time
                        // stamp.
                        long frame = sound.rate * info.presentationTimeUs / 1000000;
                        for (int i = 0; i < frames; i++, frame++) {
                            if (frame >= beginframe && frame < endframe)
                                for (int voice = 0; voice < sound.voices; voice++)
                                    sound.add(samples.get(i * sound.voices + voice));
                        }
                    }
                    // Every output buffer is given back, or the decoder runs out of them and stops
                    // giving output.
                    decoder.releaseOutputBuffer(output_index, false);
                    playing_done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            return (sound.count > 0) ? sound : null;
        }
        catch (Exception e) {
            return null;             // The file did not unpack.
        }
        finally {
            if (decoder != null) {
                try {
                    // stop can throw in a bad decoder state, and release must still run.
                    decoder.stop();
                } catch (RuntimeException ignore) {
                }
                decoder.release();
            }
            unpacker.release();
        }
    }

    /** Put the samples in reverse order.
     *
     *  The start fades in and the end fades out, so the edges of the piece do not click.
     */
    private static short[] turned_round(UNPACKED sound) {
        int voices = sound.voices;
        // The callers pass only 1 or 2 channels. A trailing part of a frame is dropped.
        int frames = sound.count / voices;
        int fade_up = (int)(sound.rate * FADE_IN_BACK);
        int fade_down = (int)(sound.rate * FADE_OUT_BACK);
        short[] turned = new short[frames * voices];
        for (int frame = 0; frame < frames; frame++) {
            float gain;
            // Each output frame takes input frame frames - 1 - frame. With 5 frames, output 0
            // takes input 4.
            int from = (frames - 1 - frame) * voices;
            // The check on fade_up avoids a division by zero when the rate is below 20 Hz.
            if (frame < fade_up && fade_up > 0)
                gain = (float) frame / fade_up;
            else
            {
                // Frames left, counting this one. The last output frame gets 1 / fade_down of its
                // loudness.
                int frames_left = frames - frame;
                if (frames_left < fade_down && fade_down > 0)
                    gain = (float) frames_left / fade_down;
                else
                    gain = 1;
            }
            for (int voice = 0; voice < voices; voice++){
                // The factor is at most 1, so the product still fits in a short.
                turned[frame * voices + voice] = (short)(gain * sound.samples[from + voice]);
            }
        }
        return turned;
    }

    /** Is a backwards piece playing, on which channel, and with which track.
     */
    private boolean backwards_on = false;
    private int backwards_channel = -1;
    private AudioTrack backwards_track = null;

    /** Play the last seconds of the channel backwards. Then the player goes on
     *  from where the piece began, its loudness rising in steps.
     *
     *  The work goes in a separate thread.
     *
     *  @param voice         the number of the channel.
     *  @param seconds_back  how many seconds to play backwards.
     */
    synchronized void play_backwards(final int voice, float seconds_back) {
        // Only one backwards piece plays at a time across all channels.
        if  (!is_channel(voice) || backwards_on)
            return;
        final MediaPlayer player = players[voice];
        if (player == null || states[voice] != PLAYING || sources[voice] == null)
            return;  // Nothing sounds.
        if (seconds_back <= 0)
            return;

        // Is it yet playing?
        long after_ms, before_ms;
        try {
            if (!player.isPlaying())
                return;
            after_ms = player.getCurrentPosition();
        }
        catch (RuntimeException e) {
            return;
        }

        // The piece to play backwards.
        before_ms = Math.max(0, after_ms - (long)(seconds_back * 1000));
        if (after_ms - before_ms < SHORTEST_BACK_MS)
            return;   // Too short.
        final long from_ms = before_ms, until_ms = after_ms;
        // The flags are set under the lock before the thread starts. The thread clears them at its
        // end on every path.
        backwards_on = true;
        backwards_channel = voice;
        // The source is read here under the lock, because the thread runs without it.
        final String source = sources[voice];

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unpack the piece, and turn it round.
                UNPACKED piece = unpack(source, from_ms * 1000, until_ms * 1000);
                short[] turned;
                long turned_ms = 0;
                AudioTrack track = null;
                // Only mono and stereo have an output channel mask here.
                if (piece != null && (piece.voices == 1 || piece.voices == 2)) {
                    turned = turned_round(piece);
                    // For example, 88200 stereo samples at 44100 Hz are 44100 frames, or 1000 ms.
                    turned_ms = (long)turned.length / piece.voices * 1000 / piece.rate;
                    try {
                        track = new AudioTrack.Builder()
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_GAME)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
                                                build())
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(piece.rate)
                                        .setChannelMask((piece.voices == 2) ?
                                                AudioFormat.CHANNEL_OUT_STEREO :
                                                AudioFormat.CHANNEL_OUT_MONO).build())
                                .setTransferMode(AudioTrack.MODE_STATIC)
                                .setBufferSizeInBytes(turned.length * Short.BYTES)
                                .build();
                        track.write(turned, 0, turned.length);
                    }
                    catch (RuntimeException e) {
                        if (track != null)
                            track.release();
                        track = null;
                    }
                }

                // If the player still plays the same, pause it and play the piece backwards.
                boolean sounding = false;
                synchronized (SOUND_PLAYER.this){
                    // During unpacking the channel may have been stopped, replaced or ended. In
                    // that case the piece is not played.
                    if (track != null && players[voice] == player && states[voice] == PLAYING) {
                        try {
                            player.pause();
                            // The player waits at the start of the piece. It goes on from there
                            // after the backwards sound.
                            player.seekTo((int)from_ms);
                            track.setVolume(loudness[voice]);
                            track.play();
                            backwards_track = track;
                            sounding = true;
                        }
                        catch (RuntimeException e) {
                        }
                    }
                }

                // Wait while the piece sounds.
                if (sounding)
                    sleep_for(turned_ms + 30);

                // Start the player again, its loudness rising in steps.
                for (int step = 0; sounding && step <= RESUME_STEPS; step++) {
                    synchronized (SOUND_PLAYER.this) {
                        // The player might have been let go meanwhile.
                        if (players[voice] != player || states[voice] != PLAYING)
                            break;
                        float gain = (float)step / RESUME_STEPS;
                        try {
                            player.setVolume(loudness[voice] * gain, loudness[voice] * gain);
                            // The player starts at step 0 with loudness 0, then rises by one step
                            // each pass.
                            if (step == 0)
                                player.start();
                        }
                        catch (RuntimeException e) {
                            break;
                        }
                    }
                    sleep_for(RESUME_STEP_MS);
                }

                // The backwards play is over.
                synchronized (SOUND_PLAYER.this) {
                    // backwards_track is cleared only if it still holds this thread's track.
                    if (backwards_track == track)
                        backwards_track = null;
                    // The flags are reset even when unpacking failed, so a new backwards piece can
                    // start.
                    backwards_on = false;
                    backwards_channel = -1;
                }
                if (track != null)
                    track.release();
            }
        }).start();
    }

    /** Sleep so many milliseconds.
     */
    private static void sleep_for(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Set how loud the channel sounds.
     *
     *  @param voice     the number of the channel.
     *  @param fullness  the loudness of the sound in the range 0...1.
     */
    synchronized void set_loudness(int voice, float fullness) {
        if (!is_channel(voice))
            return;
        loudness[voice] = kept_in_range(fullness);
        if (players[voice] != null) {
            try {
                players[voice].setVolume(loudness[voice], loudness[voice]);
            }
            catch (RuntimeException e) {
            }
        }
    }

    /** Make sure the loudness does not go out of the bounds 0...1.
     *
     *  @param value  The loudness asked for.
     *  @return The given value, pressed between zero and one.
     */
    private static float kept_in_range(float value) {
        return (value < 0) ? 0 : (value > 1) ? 1 : value;
    }

    /**
     * Unpacked samples, growing as they are added.
     */
    private static final class UNPACKED {

        /**   The samples, the channels in turn.
         */
        short[] samples = new short[64 * 1024];

        /**   How many samples there are.
         */
        int count = 0;

        /**   How many channels.
         */
        int voices = 0;

        /**   Samples per second.
         */
        int rate = 0;

        /** Add a sample. The array doubles when it is full.
         */
        void add(short sample) {
            if (count == samples.length) {
                // The array doubles each time it is full: 65536, 131072, and so on.
                short[] more = new short[samples.length * 2];
                System.arraycopy(samples, 0, more, 0, count);
                samples = more;
            }
            samples[count++] = sample;
        }
    }
}
