package com.almelio.saxophonesongmaster;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Decodes track 0 through MediaExtractor and MediaCodec using the array-based buffer API. Call
 * open() before decodeNextBuffer and close() when done.
 */
public class AudioDecoder {
    MediaCodec codec;
    MediaExtractor extractor;
    MediaCodec.BufferInfo bufferInfo;

    int outputSize;
    int channelCount;
    int sampleRate;
    int scale;

    String dataSource;
    boolean inputEnded;
    int durationMs;
    int presentationMs;

    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;

    final long timeoutUs =10000;

    public AudioDecoder(String path) {
        dataSource = path;

        bufferInfo = new MediaCodec.BufferInfo();
        durationMs = 0;
        presentationMs = 0;
        outputSize = 0;
        channelCount = 0;
        scale = 1;
    }

    public int getScale() {
        return scale;
    }

    public int getSampleRate() {
        return sampleRate;
    }


    public void setScale(int value) {
        scale = value;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getOutputSize() {
        return outputSize;
    }

    public ByteBuffer getOutputBuffer(int index) {
        return outputBuffers[index];
    }

    /**
     * Feeds at most one sample, until input has ended, and polls output once per call, so that
     * what the codec still holds after the end of input is drained. Returns -1 when no input
     * buffer is free or no output is ready. Otherwise it returns the dequeueOutputBuffer result:
     * an output index to read and then releaseBuffer, or an INFO_ code.
     */
    public int decodeNextBuffer() {
        if (!inputEnded) {
            // 10000 microseconds is a 10 ms wait.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                Log.e ("WaveProvider", "inputBufIndex " +index);
                return -1;
            }
            ByteBuffer dstBuf = inputBuffers[index];

            int sampleSize = extractor.readSampleData(dstBuf, 0);

            // A negative size means no samples remain, so an empty buffer is queued carrying the
            // end-of-stream flag.
            if (sampleSize < 0) {
                inputEnded = true;
                codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                long presentationTimeUs = extractor.getSampleTime();
                codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0 /* flag */);
            }
            if (!inputEnded) {
                extractor.advance();
            }
        }
        int res = codec.dequeueOutputBuffer(bufferInfo, 10000);
        if (res >= 0) {
            // Microseconds to milliseconds: 1,234,567 becomes 1234. The empty end-of-stream buffer
            // carries no time, so the last sample's time stays.
            if (bufferInfo.size > 0)
                presentationMs = (int) (bufferInfo.presentationTimeUs / 1000);
            outputSize = bufferInfo.size;
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The old array is invalid after this, and indexes must use the new one.
            outputBuffers = codec.getOutputBuffers();
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat oformat = codec.getOutputFormat();
            // The output channel count replaces the value read from the input format.
            channelCount = oformat.getInteger("channel-count");
        }
        return res;

    }


    public boolean open() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(dataSource);
        } catch (Exception e) {
            return false;
        }

        try {
            // Track 0 must have duration, sample rate and channel count keys; a file without them
            // fails to open, as one that cannot be decoded does.
            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);

            durationMs = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null /* surface */, null /* crypto */, 0 /* flags */);
            codec.start();
        } catch (Exception e) {
            return false;
        }
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        // Must be selected before readSampleData is called.
        extractor.selectTrack(0); // samples are read from this track
        inputEnded = false;

        return true;

    }

    /**
     * clear resets position and limit before the buffer goes back to the codec without rendering.
     */
    public void releaseBuffer(int index) {
        outputBuffers[index].clear();
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Moves to the last sample at or before the position, using the sample times that the seek
     * manager keeps for this file, and drops what the codec holds.
     */
    public void seekTo(int positionMs, SeekInfoManager seekInfo) {
        long target = positionMs;
        List<Long> times = seekInfo.getSeekTimes(dataSource, extractor, codec, inputBuffers, outputBuffers);
        if (times != null) {
            for (long time : times) {
                if (time > positionMs)
                    break;
                target = time;
            }
        }
        extractor.seekTo(target * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        codec.flush();
        inputEnded = false;
        presentationMs = (int) target;
    }

    public boolean isInputEnded() {
        return inputEnded;
    }



    /**
     * Fields are nulled, so a second call skips the release.
     */
    public boolean close() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        return true;
    }
}
