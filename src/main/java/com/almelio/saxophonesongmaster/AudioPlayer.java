/*
 * Plays up to four audio tracks together. A background thread opens each AudioDecoder, then on
 * every pass decodes one buffer per track, mixes them with AudioMixer under the current track
 * mask, optionally time-stretches the mix with TimeStretch, and writes 16-bit stereo PCM to an
 * AudioTrack. Callers add tracks, call start, and end a run with stop or release; when the thread
 * exits it frees the decoders, the output and the stretcher. A player built with a SeekInfoManager
 * also supports seeking, pausing and progress reports. Events reach a PlaybackListener and a
 * DownloadListener through PlayerEventHandler, on whichever thread raises them.
 */
package com.almelio.saxophonesongmaster;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;


public class AudioPlayer {

    /**
     * Length of the per-track arrays in runPlayback and the number of inputs AudioMixer.process
     * takes, so at most this many tracks may be added.
     */
    static private int TRACK_COUNT = 4;

    public enum PlayerState {
        Stopped,
        Prepare,
        Buffering,
        Playing,
        Pause
    }

    /**
     * Starts a run as Prepare; the seekable loop turns it into Playing on its first check. A
     * non-seekable run stays in Prepare until it ends, unless pause or resume changes it.
     */
    PlayerState state;

    private ArrayList<AudioDecoder> tracks;
    private AudioTrack audioTrack = null;
    private int sampleCursor = 0;


    /**
     * Volatile because stop sets it on the caller's thread while the playback loop polls it on
     * each pass.
     */
    private volatile boolean stopRequested;
    /**
     * Position in milliseconds waiting to be applied by the playback thread; -1 means no seek is
     * pending.
     */
    private int seekTarget;
    private int sampleRate;
    private long startTime;
    private TimeStretch timeStretcher;
    private Thread playThread;

    /**
     * Tempo factors for pitch steps 0 to 4 when no configured range exists; step 2 gives 1.0, the
     * unchanged rate.
     */
    static final float[] PITCH_RATIOS = { 0.8F, 0.9F, 1.0F, 1.1F, 1.2F };

    /**
     * Recomputed by updateTrackMask and handed to the mixer on every pass.
     */
    int trackMask;
    /**
     * Requested rate, written from other threads; appliedTempo is the rate the stretcher actually
     * uses, and the loop compares the two to decide whether to update it.
     */
    volatile float tempo;
    float appliedTempo;

    protected PlaybackListener listener;
    private PlayerEventHandler handler;

    /**
     * Set for a seekable single-track player (the rehearsal screen): its thread stays alive at the
     * end of the track, paused, so that a seek and resume play it again.
     */
    private SeekInfoManager seekInfo;
    private DownloadListener eventListener;
    private volatile int positionMs;
    private int durationMs;


    /**
     * Creates PlayerEventHandler with the no-argument Handler constructor, so this must run on a
     * thread that has a Looper.
     */
    public AudioPlayer() {
        tracks = new ArrayList<>();
        audioTrack = null;
        state = PlayerState.Stopped;
        seekTarget = 0;
        sampleRate = 0;

        startTime = 0;
        listener = null;
        handler = new PlayerEventHandler();

        stopRequested = false;

        timeStretcher = null;
        playThread = null;
        trackMask = 0;
        tempo = 1;
        appliedTempo = 1;

        state = PlayerState.Stopped;
        seekTarget = 0;
        sampleRate = 0;
        timeStretcher = new TimeStretch();
    }

    public AudioPlayer(SeekInfoManager seekInfo) {
        this();
        this.seekInfo = seekInfo;
        // Starts with no pending seek, so a seekable player begins where the decoder starts unless
        // seekTo was called before start.
        seekTarget = -1;
    }

    /**
     * Body of the playback thread: opens tracks, builds the output, loops until stopRequested,
     * then releases everything and reports one final event.
     */
    private void runPlayback() {
        byte [] out;
        AudioDecoder t;

        // outBuf receives the mix and stsrBuf the stretched audio; out is the byte array that
        // AudioTrack.write copies from.
        ByteBuffer outBuf =  ByteBuffer.allocateDirect(65536);
        ByteBuffer stsrBuf =  ByteBuffer.allocateDirect(65536);
        int i, result;
        ByteBuffer [] sampleBuf;
        int [] outIndex;
        int [] sampleSize;
        int [] sampleChannels;

        sampleBuf = new ByteBuffer[TRACK_COUNT];
        sampleSize = new int[TRACK_COUNT];
        outIndex = new int[TRACK_COUNT];
        sampleChannels = new int[TRACK_COUNT];
        out = new byte[65536];

        boolean openFailed = false, hasOutput, inputPending;
        boolean playbackCompleted = false;
        long latencyMS = 0;
        int bufferSize;

        // Urgent audio priority lowers the chance of the output running dry while other threads
        // are busy.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        for(i = 0; i < tracks.size(); i++) {
            t = tracks.get(i);
            // A failed open marks the run as failed, but the loop still opens the remaining
            // tracks; releaseResources then closes all of them.
            if (!t.open())
                openFailed = true;
            sampleChannels[i] = t.getChannelCount();
        }
        if (tracks.isEmpty())
            openFailed = true;
        if (!openFailed && seekInfo != null) {
            // Duration and the prepared event come only from track 0 and only in seekable mode.
            durationMs = tracks.get(0).durationMs;
            handler.notifyPrepared(this);
            handler.notifyDuration(durationMs);
        }

        if (!openFailed) {
            int trackSampleRate = tracks.get(0).getSampleRate();
            // The buffer is eight times the platform minimum. latencyMS divides by 4 bytes per
            // stereo 16-bit frame: if the minimum were 3528 at 44100 Hz, the buffer is 28224 bytes
            // and the latency is 28224*1000/4/44100 = 160 ms.
            bufferSize = 8 * AudioTrack.getMinBufferSize(trackSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            latencyMS = bufferSize * 1000 / 4 / trackSampleRate;

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, trackSampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
            // If play() throws, the run is marked failed, the loop never runs, and an error is
            // reported.
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                Log.e("AudioMXPlayer", "IllegalState:"+audioTrack.getState());
                stopRequested = true;
                openFailed = true;
            }
        } else {
            stopRequested = true;
            openFailed = true;
        }


        while (!stopRequested) {
            if (seekInfo != null) {
                // Copies the target, clears the pending value, seeks track 0, and flushes the
                // AudioTrack so audio queued from the old position is dropped.
                if (seekTarget >= 0) {
                    int target = seekTarget;
                    positionMs = target;
                    seekTarget = -1;
                    tracks.get(0).seekTo(target, seekInfo);
                    audioTrack.flush();
                }
                // While paused the loop polls every 10 ms; the seek check above still runs, so
                // seeks also take effect during a pause.
                if (isPausedOnThread()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
            }
            if ((tempo != appliedTempo) && (timeStretcher != null)) {
                // If setPlaybackRate refuses the rate, appliedTempo is left unchanged and the
                // change is retried on the next pass.
                if (timeStretcher.setPlaybackRate(tempo))
                    appliedTempo = tempo;
            }
            hasOutput = false;
            inputPending = false;
            for(i = 0; i < tracks.size(); i++) {
                t = tracks.get(i);

                // A negative index means the track produced no buffer on this pass; its slot gets
                // null and size 0. Slots past tracks.size() keep their initial null and 0.
                outIndex[i] = t.decodeNextBuffer();
                if (outIndex[i] >= 0) {
                    sampleBuf[i] = t.getOutputBuffer(outIndex[i]);
                    sampleSize[i] = t.getOutputSize();
                    sampleChannels[i] = t.getChannelCount();
                    hasOutput = true;
                } else {
                    sampleBuf[i] = null;
                    sampleSize[i] = 0;
                }

                // Stays true while any track still has input left, which separates a temporary gap
                // from the end of playback.
                inputPending |= !t.isInputEnded();
            }

            if (hasOutput) {

                ((Buffer) outBuf).clear();
                // After mixing, outBuf.limit() is taken as the byte count of the mix.
                AudioMixer.process(
                        sampleBuf[0], sampleChannels[0], sampleSize[0],
                        sampleBuf[1], sampleChannels[1], sampleSize[1],
                        sampleBuf[2], sampleChannels[2], sampleSize[2],
                        sampleBuf[3], sampleChannels[3], sampleSize[3],
                        outBuf, getTrackMask());

                if (outBuf.limit() >= 0) {
                    result = outBuf.limit();
                    if ((timeStretcher != null) && (appliedTempo != 1)) {
                        // processAudio counts 4-byte frames, so the byte count is divided by 4 and
                        // the result is scaled back up. For example, 8192 bytes become 2048
                        // frames, and a return of 1800 frames means 7200 bytes.
                        result = 4 * timeStretcher.processAudio(outBuf, outBuf.limit() / 4, stsrBuf, 65536);
                        // The relative get advances stsrBuf, so it is cleared for the next call;
                        // outBuf is cleared at the top of the next pass.
                        stsrBuf.get(out, 0, result);
                        ((Buffer) stsrBuf).clear();
                    } else
                        outBuf.get(out, 0, result);
                    audioTrack.write(out, 0, result);
                }
                // Progress follows track 0 and updates only on passes where track 0 produced a
                // buffer.
                if (seekInfo != null && outIndex[0] >= 0) {
                    positionMs = tracks.get(0).presentationMs;
                    handler.notifyProgress(positionMs);
                }

                // Decoder buffers are handed back only after their bytes have been copied into
                // out.
                for (i = 0; i < tracks.size(); i++) {
                    if (outIndex[i] >= 0)
                        tracks.get(i).releaseBuffer(outIndex[i]);
                }
            } else if (!inputPending && seekInfo != null) {
                // the end of a seekable track: wait, paused, for a seek and resume
                synchronized (this) {
                    state = PlayerState.Pause;
                }
                // Reports the end as the current position; the loop then idles in isPausedOnThread
                // until a seek or resume.
                positionMs = durationMs;
                handler.notifyComplete(this);
            } else if (!inputPending) {
                // nothing decoded and every input is consumed: playback has finished
                stopRequested = true;
                playbackCompleted = true;
            }
        }

        Log.d("AudioMXPlayer", "stopping...");

        // Waits for the buffered tail to play only after a natural finish, because
        // releaseResources flushes the output.
        if (playbackCompleted)
            try {
            Thread.sleep(latencyMS);
            } catch (Exception ex) {

            }
        // The track list is cleared here, so a later start needs addTrack again; otherwise no
        // track opens and an error is reported.
        releaseResources(true);
        state = PlayerState.Stopped;
        stopRequested = true;

        // Exactly one final event is sent, and completion takes precedence over error, which takes
        // precedence over stop.
        if (playbackCompleted)
            handler.notifyComplete(this);
        else if (openFailed)
            handler.notifyError(this);
        else
            handler.notifyStop(this);
    }

    /**
     * Nulls the output and the stretcher after releasing them, so start2 knows it must create a
     * new stretcher.
     */
    private void releaseResources(Boolean unregisterEventHandler) {
        int i;
        for(i = 0; i < tracks.size(); i++) {
            tracks.get(i).close();
        }
        tracks.clear();

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (timeStretcher != null) {
            timeStretcher.release();
            timeStretcher = null;
        }

    }

    /**
     * A step above 4 returns 0 and leaves tempo unchanged. With a configured range such as low
     * "0.8" and high "1.2", the midpoint is 1.0 and step 1 gives 0.8 + 0.4*1/4 = 0.9, so both
     * tempo and the return value are 0.9. Without a range, step 1 sets tempo to 0.9 and returns
     * 9.0.
     */
    public static float applyPitchStep(AudioPlayer target, int pitchStep) {
        if (pitchStep > 4)
            return 0.00F;

        float f, f1, f2;

        SongCatalog.PitchRange r = MyApplication.madiConfig;
        if (r != null) {
            f = Float.parseFloat(r.low);
            f2 = Float.parseFloat(r.high);
            f1 = (f + f2) / 2;
            f2 = f + (f2 - f) * pitchStep / 4;
            if (target != null)
                target.tempo = f2 / f1;
            return f2;
        } else {
            if (target != null)
                target.tempo = PITCH_RATIOS[pitchStep];
            return PITCH_RATIOS[pitchStep] * 10;
        }

    }

    // bit i is set when track i has a non-zero scale
    private void updateTrackMask() {
        int i;
        int m;
        m = 0;
        // Walks from the last track down and shifts before each bit, so track 0 ends in bit 0.
        // Scales [5, 0, 7] give 1, then 10b, then 101b = 5.
        for(i = tracks.size() - 1; i >= 0; i--) {
            m <<= 1;
            if (tracks.get(i).getScale() != 0)
                m |= 1;
        }
        trackMask = m;
    }

    /**
     * An out-of-range index or a failing setScale is ignored and leaves the mask unchanged.
     */
    public void setTrackVolume(int trackIndex, int scale) {
        try {
            tracks.get(trackIndex).setScale(scale);
            updateTrackMask();
        } catch (Exception ex) {
        }
    }

    public void start2() {
        // Each call starts a new thread; the prepare event is sent on the caller's thread before
        // that thread starts.
        state = PlayerState.Prepare;
        stopRequested = false;
        // The end of a run releases the stretcher, so a later run gets a new one at rate 1.
        if (timeStretcher == null) {
            timeStretcher = new TimeStretch();
            appliedTempo = 1;
        }
        handler.notifyPrepare(this);
        playThread = new Thread(new Runnable() {
            public void run() {
                runPlayback();
            }
        });
        playThread.start();
    }

    /**
     * Blocks until the playback thread exits. Before any start, playThread is null and the
     * resulting exception is swallowed. It must not be called from the playback thread, which runs
     * the listener callbacks, because that thread would wait on itself.
     */
    public void stop() {
        stopRequested = true;
        try {
            playThread.join();
        } catch (Exception ex) {

        }
    }

    public void addTrack(String trackPath) {
        tracks.add(new AudioDecoder(trackPath));
    }

    public int getTrackMask() {
        return trackMask;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setListener(DownloadListener listener) {
        this.eventListener = listener;
    }

    /** The one track of a seekable player. */
    public void setDataSource(String path) {
        addTrack(path);
        updateTrackMask();
    }

    public void start() {
        start2();
    }

    /** On the playback thread: true while paused; a started player becomes Playing. */
    private synchronized boolean isPausedOnThread() {
        if (state == PlayerState.Prepare)
            state = PlayerState.Playing;
        return state == PlayerState.Pause;
    }

    public synchronized void pause() {
        // A stopped player ignores pause; in seekable mode the loop sees Pause on its next pass.
        if (state == PlayerState.Stopped)
            return;
        state = PlayerState.Pause;
        handler.notifyPaused(this);
    }

    public synchronized void resume() {
        // A stopped player starts a new run instead of resuming.
        if (state == PlayerState.Stopped) {
            start2();
            return;
        }
        state = PlayerState.Playing;
        handler.notifyResumed(this);
    }

    /** Stops the thread, which frees the decoder and the audio output; the player is not reused. */
    public void release() {
        stop();
        listener = null;
        eventListener = null;
    }

    public synchronized boolean isPlaying() {
        // Prepare counts as playing because a non-seekable run keeps that state for its whole
        // length.
        return state == PlayerState.Prepare || state == PlayerState.Playing;
    }

    public int getCurrentPosition() {
        // A pending seek is reported at once, before the playback thread applies it.
        int target = seekTarget;
        return target >= 0 ? target : positionMs;
    }

    /** Takes effect on the playback thread; before start it sets where playback begins. */
    public void seekTo(int position) {
        seekTarget = Math.max(0, position);
    }

    /**
     * Each method calls the listeners directly on the calling thread; handleMessage is empty and
     * nothing is posted. Copying the field into a local first means release clearing it between
     * the check and the call cannot cause a null dereference.
     */
    class PlayerEventHandler extends Handler {
        public void notifyPrepare(AudioPlayer player) {
            PlaybackListener pl = listener;
            if (pl != null) pl.onPrepared(player);
        }

        public void notifyComplete(AudioPlayer player) {
            PlaybackListener pl = listener;
            if (pl != null) pl.onCompleted(player);
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerCompleted(player);
        }

        public void notifyError(AudioPlayer player) {
            PlaybackListener pl = listener;
            if (pl != null) pl.onError(player);
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerError(player);
        }

        public void notifyStop(AudioPlayer player) {
            PlaybackListener pl = listener;
            if (pl != null) pl.onStopped(player);
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerStopped(player);
        }

        void notifyPrepared(AudioPlayer player) {
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerPrepared(player);
        }

        void notifyPaused(AudioPlayer player) {
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerPaused(player);
        }

        void notifyResumed(AudioPlayer player) {
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerResumed(player);
        }

        void notifyProgress(int position) {
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerProgress(position);
        }

        void notifyDuration(int duration) {
            DownloadListener el = eventListener;
            if (el != null) el.onPlayerDuration(duration);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
