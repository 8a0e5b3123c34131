/*
 * Builds and caches, for each media path, the list of sample timestamps in milliseconds by walking
 * a MediaExtractor from the start of the file. Later seeks can then use these known sample times.
 * The cache is a plain list searched by path, so a repeated path returns the stored list without
 * touching the extractor or the decoder.
 */
package com.almelio.saxophonesongmaster;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class SeekInfoManager {
   private int bufferIndex = 0;


   class SeekEntry {
      String path;
      List<Long> times;
      public SeekEntry(String path) {
         this.path = path;
         this.times = new ArrayList<Long>();
      }
   }

   List<SeekEntry> seekEntries;

   public SeekInfoManager() {
      seekEntries = new ArrayList<SeekEntry>();

   }

   /**
    * Returns null and caches nothing when no decoder input buffer frees up within 10 ms or the
    * extractor throws, so a later call for the same path tries again.
    */
   public List<Long> getSeekTimes(String path, MediaExtractor extractor, MediaCodec decoder, ByteBuffer[] decInputBuffers, ByteBuffer[] decOutputBuffers) {

      for(SeekEntry entry: seekEntries) {
         if(entry.path.equals(path)) {
            Log.d("SeekInfoMgr", "Already parsed : " + path);
            return entry.times;
         }
      }

      SeekEntry newEntry = new SeekEntry(path);

      long t0 = System.nanoTime();
      decoder.flush();
      try {
         //do incremental seek
         extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

         bufferIndex = decoder.dequeueInputBuffer(10000);
         if (bufferIndex >= 0) {

            ByteBuffer inputBuffer = decInputBuffers[bufferIndex];

            // record the time of every sample, in milliseconds
            while (extractor.readSampleData(inputBuffer, 0) >= 0) {
               long sampleTime = extractor.getSampleTime();
               // getSampleTime is in microseconds, so 23219 becomes 23.
               newEntry.times.add(sampleTime / 1000);
               extractor.advance();
            }

            // The extractor is left past its last sample, so a caller has to seek again before
            // decoding.
            seekEntries.add(newEntry);
         } else {
            throw new Exception("no encoder buffer available");
         }
      } catch (Exception e) {
         Log.d("SeekInfoMgr", "Incremental seek failed!!.");
         return null;
      }

      long t1 = System.nanoTime();
      Log.d("SeekInfoMgr", "@@ seek done in (msec) = " + Long.toString((t1-t0)/1000000));
      return newEntry.times;
   }


}
