package com.almelio.saxophonesongmaster;

import java.nio.ByteBuffer;

/**
 * Native mix of four input buffers into one output buffer. Each input is given with its channel
 * count and size in bytes; the tracks whose bit is set in the mask are mixed, and the output's
 * limit is set to the bytes written.
 */
public class AudioMixer {

    public static native int process(ByteBuffer input1, int jInput1Channels,int jInput1SizeBytes,
               ByteBuffer input2, int jInput2Channels,int jInput2SizeBytes,
               ByteBuffer input3, int jInput3Channels,int jInput3SizeBytes,
               ByteBuffer input4, int jInput4Channels,int jInput4SizeBytes,
               ByteBuffer output, int jTrackMask);

    /**
     * Loads the native library when the class is first used, before process can be called.
     */
    static 
    {
        System.loadLibrary( "SuperpoweredExample" );
    }
}
