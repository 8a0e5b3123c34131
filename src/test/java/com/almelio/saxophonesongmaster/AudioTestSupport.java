/*
 * Support for playback tests that need real sample values. install replaces the decoder with one
 * that copies input to output and records every 16-bit sample written to an AudioTrack. track
 * registers a constant-valued stereo PCM track for a path, and the extractor shadow lets the app
 * seek in that data and read sample times. Tests call install before the screen opens and call
 * track for each path before playback starts.
 */
package com.almelio.saxophonesongmaster;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.lang.reflect.Field;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio files for the practice tests: the extractor serves 16-bit stereo PCM as the track's samples
 * and the decoder passes it through, so what reaches AudioTrack is the app's own mix of it.
 */
final class AudioTestSupport {
    /**
     * Robolectric's extractor reads samples but does not seek or tell sample times: this shadow adds
     * both for the 16-bit stereo tracks made here.
     */
    @Implements(MediaExtractor.class)
    public static class SeekableExtractor extends ShadowMediaExtractor {
        /**
         * Reads the shadow's private byte read positions; only index 0, the first track, is read
         * and written below.
         */
        private int[] positions() throws ReflectiveOperationException {
            Field field = ShadowMediaExtractor.class.getDeclaredField("trackSampleReadPositions");
            field.setAccessible(true);
            return (int[]) field.get(this);
        }

        @Implementation
        protected long getSampleTime() throws ReflectiveOperationException {
            // Each stereo 16-bit frame is 4 bytes, so a position of 176400 bytes is 44100 frames,
            // which at 44100 Hz gives 1000000 microseconds.
            return positions()[0] / 4 * 1_000_000L / RATE;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) throws ReflectiveOperationException {
            // The inverse: 500000 microseconds gives 22050 frames, stored as byte position 88200;
            // the int cast happens before the multiply by 4.
            positions()[0] = (int) (timeUs * RATE / 1_000_000L) * 4;
        }
    }

    static final String MIME = "audio/mp4a-latm";
    static final int RATE = 44100;
    /** Every 16-bit sample written to an AudioTrack, in order. */
    static final List<Short> written = Collections.synchronizedList(new ArrayList<Short>());

    static void install() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Passing the input straight through means the decoded PCM is exactly the samples
                // given to track.
                out.put(in);
            }
        }));
        // The list is static, so it is cleared here to drop samples left from an earlier test.
        written.clear();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Reads little-endian pairs; a trailing odd byte is ignored.
                while (pcm.remaining() >= 2)
                    written.add(pcm.getShort());
            }
        });
    }

    /** A track of the given length whose every sample is the value. */
    static void track(String path, short value, int millis) {
        // For 500 ms this is 22050 frames: an 88200-byte buffer filled with 44100 copies of the
        // value, the same in both channels.
        int frames = RATE * millis / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * 2; i++)
            pcm.putShort(value);
        MediaFormat format = MediaFormat.createAudioFormat(MIME, RATE, 2);
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
    }

    static short lastWritten() {
        synchronized (written) {
            // Returns 0 before anything is written; the lock keeps the read consistent with the
            // listener adding samples.
            return written.isEmpty() ? 0 : written.get(written.size() - 1);
        }
    }
}
