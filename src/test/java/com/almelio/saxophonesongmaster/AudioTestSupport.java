package com.almelio.saxophonesongmaster;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio files for the practice tests: the extractor serves 16-bit stereo PCM as the track's samples
 * and the decoder passes it through, so what reaches AudioTrack is the app's own mix of it.
 */
final class AudioTestSupport {
    static final String MIME = "audio/mp4a-latm";
    static final int RATE = 44100;
    /** Every 16-bit sample written to an AudioTrack, in order. */
    static final List<Short> written = Collections.synchronizedList(new ArrayList<Short>());

    static void install() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        written.clear();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.remaining() >= 2)
                written.add(pcm.getShort());
        });
    }

    /** A track of the given length whose every sample is the value. */
    static void track(String path, short value, int millis) {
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
            return written.isEmpty() ? 0 : written.get(written.size() - 1);
        }
    }
}
