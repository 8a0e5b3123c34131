/*
 * Wraps a native time-stretching engine. The constructor creates a native instance at 44100 Hz and
 * keeps its handle. processAudio forwards buffers and sample counts to it, and setPlaybackRate
 * changes the rate with no pitch shift. release frees the instance and zeroes the handle.
 */
package com.almelio.saxophonesongmaster;

import java.nio.ByteBuffer;

public class TimeStretch
{
    // init pitch shift member variables
    private long nativeHandle;
    private int sampleRate = 44100;


    private float playbackRate = 1.0f;
    private int pitchSemitones = 0;

    private native long prepare (int sampleRate);
    private native void dispose (long nativeHandle);
    private native boolean setRateAndPitchShift (long nativeHandle, float rate, int semitones);
    private native int process (long nativeHandle, ByteBuffer inputBuffer, int inputSamples, ByteBuffer outputBuffer, int outputSamples);


    static {
        // Loaded once per class, before any native method above can be called.
        System.loadLibrary("SuperpoweredExample");
    }

    public TimeStretch()
    {

        nativeHandle = prepare (sampleRate);
    }
    
    public void release() {
        // A zero handle marks the instance as freed, so a second release call does nothing.
        if (nativeHandle != 0L) {
            dispose(nativeHandle);
            nativeHandle = 0L;
        }
    }

    public int processAudio (ByteBuffer inputBuffer, int inputSamples, ByteBuffer outputBuffer, int outputSamples) {
       return process (nativeHandle, inputBuffer,  inputSamples, outputBuffer, outputSamples);
    }


    public boolean setPlaybackRate (float rate) {
        return setRateAndPitchShift (nativeHandle, rate, 0);
    }
    
}
