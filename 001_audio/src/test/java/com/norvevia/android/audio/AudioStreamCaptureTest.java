/*
 * Robolectric tests of AudioStreamCapture: captured frames carry the source's bytes and a seq that
 * keeps rising across stop and start, create rejects each bad parameter with
 * IllegalArgumentException, and a second live instance is refused with IllegalStateException until
 * release. A ShadowAudioRecord source feeds the reads, and the capture callback hands each frame
 * to a queue that the test thread polls with a timeout. Every test releases in finally, because an
 * instance left behind would make the next create throw.
 */
package com.norvevia.android.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamCaptureTest {

    private static AudioStreamCapture create() {
        return AudioStreamCapture.create(AudioStreamCapture.SOURCE_MIC, 8000,
                AudioStreamCapture.CHANNEL_MONO, AudioStreamCapture.FRAME_SIZE_240);
    }

    @Test
    public void capturesSourceBytesWithRisingSeqAcrossStopAndStart() throws Exception {
        // each read fills the frame with its own read number, a few milliseconds apart
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts reads, so the first frame is all 1s, the second all 2s, and so on.
            private byte mReads;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
                    boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Puts the interrupt status back instead of dropping it, so the capturing
                    // thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Filling the whole frame with one read number lets the test tell a good frame
                // from one built from two reads or one that follows a skipped read.
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, ++mReads);
                return sizeInBytes;
            }
        });
        final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
        AudioStreamCapture capture = create();
        try {
            capture.setRecordListener(new AudioStreamCapture.Callback() {
                @Override
                public void onAudioDataCapture(byte[] audioData, int length, int time, int seq,
                        int queueSize) {
                    frames.add(new Object[] {audioData, length, seq});
                }
            });

            capture.start();
            // These start one below the first expected values: the first frame must have seq 0 and
            // be all 1s, then seq 1 and all 2s, then seq 2 and all 3s.
            int lastSeq = -1;
            byte lastFill = 0;
            for (int i = 0; i < 3; i++) {
                // If no frame arrives within 5 s, poll gives null and the test fails at
                // assertNotNull instead of hanging.
                Object[] frame = frames.poll(5, TimeUnit.SECONDS);
                assertNotNull(frame);
                byte[] data = (byte[]) frame[0];
                assertEquals(AudioStreamCapture.FRAME_SIZE_240, data.length);
                assertEquals(AudioStreamCapture.FRAME_SIZE_240, frame[1]);
                byte[] expected = new byte[data.length];
                Arrays.fill(expected, (byte) (lastFill + 1));
                assertArrayEquals(expected, data);
                assertEquals(lastSeq + 1, (int) (Integer) frame[2]);
                lastFill = data[0];
                lastSeq = (Integer) frame[2];
            }
            capture.stop();
            // Frames read between the last poll and stop are dropped, so the next poll sees only a
            // frame from the restart.
            frames.clear();

            capture.start();
            Object[] frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            // This checks only greater, not lastSeq + 1, because the dropped frames may already
            // have used the next numbers.
            assertTrue((Integer) frame[2] > lastSeq);
            capture.stop();
        } finally {
            capture.release();
        }
    }

    @Test
    public void invalidParameterThrowsAndLeavesCreateUsable() {
        // Each row breaks one parameter: source 8, rate 22050, channel 0 or frame size 256.
        int[][] invalid = {
                {8, 8000, AudioStreamCapture.CHANNEL_MONO, AudioStreamCapture.FRAME_SIZE_512},
                {AudioStreamCapture.SOURCE_MIC, 22050, AudioStreamCapture.CHANNEL_MONO,
                        AudioStreamCapture.FRAME_SIZE_512},
                {AudioStreamCapture.SOURCE_MIC, 8000, 0, AudioStreamCapture.FRAME_SIZE_512},
                {AudioStreamCapture.SOURCE_MIC, 8000, AudioStreamCapture.CHANNEL_MONO, 256},
        };
        for (int[] p : invalid) {
            try {
                AudioStreamCapture.create(p[0], p[1], p[2], p[3]);
                fail("accepted " + Arrays.toString(p));
            } catch (IllegalArgumentException expected) {
            }
        }

        // A create that threw must not hold the single instance, so a valid create still works
        // here.
        AudioStreamCapture capture = create();
        assertNotNull(capture);
        capture.release();
    }

    @Test
    public void secondCreateBeforeReleaseThrows() {
        AudioStreamCapture capture = create();
        try {
            create();
            fail("second instance created");
        } catch (IllegalStateException expected) {
        } finally {
            capture.release();
        }

        // After release, a new instance can be made again.
        create().release();
    }
}
