package com.almelio.saxophonesongmaster;

import java.nio.ByteBuffer;

/**
 * Native mix of four input buffers into one output buffer. Each input is given with its own offset
 * and size in bytes.
 */
public class AudioMixer {

    public static native int process(ByteBuffer input1, int jInput1Offset,int jInput1SizeBytes,
               ByteBuffer input2, int jInput2Offset,int jInput2SizeBytes,
               ByteBuffer input3, int jInput3Offset,int jInput3SizeBytes,
               ByteBuffer input4, int jInput4Offset,int jInput4SizeBytes,
               ByteBuffer output, int jOutputSizeBytes);

    /**
     * Loads the native library when the class is first used, before process can be called.
     */
    static 
    {
        System.loadLibrary( "SuperpoweredExample" );
    }
}
