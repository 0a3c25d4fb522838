/*
 * Robolectric tests of AudioStreamPlay: push returns AudioTrack.ERROR before play, and bytes
 * pushed after play reach the track unchanged and in order. A full queue of short frames takes
 * frames again once the writer drains it. MAX_STREAM_LINE live instances are the limit until one
 * is released.
 */
package com.norvevia.android.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamPlayTest {

    private static AudioStreamPlay create(int sessionId) {
        return AudioStreamPlay.create(AudioStreamPlay.TYPE_SPEAKER, 8000,
                AudioStreamPlay.CHANNEL_MONO, sessionId);
    }

    @Test
    public void pushedBytesReachTrack() throws Exception {
        ByteArrayOutputStream written = LoopbackExample.listenToTracks();
        byte[] tone = LoopbackExample.tone(2048);

        AudioStreamPlay play = AudioStreamPlay.create(AudioStreamPlay.TYPE_SPEAKER, 8000,
                AudioStreamPlay.CHANNEL_MONO);
        try {
            // This rejected push writes nothing, so the comparison below expects exactly the 2048
            // tone bytes from four 512-byte pushes.
            assertEquals(AudioTrack.ERROR, play.push(tone, 0, 512));

            play.play();
            for (int offset = 0; offset < tone.length; offset += 512) {
                assertNotEquals(AudioTrack.ERROR, play.push(tone, offset, 512));
            }
            // Waits up to 250 × 20 ms = 5 s for the writer thread to hand all the bytes to the
            // track.
            for (int i = 0; i < 250 && written.size() < tone.length; i++) {
                Thread.sleep(20);
            }
            assertArrayEquals(tone, written.toByteArray());
        } finally {
            play.release();
        }
    }

    @Test
    public void pushedShortsAreTakenByTheirWriter() throws Exception {
        AudioStreamPlay play = create(0);
        try {
            short[] frame = new short[256];
            assertEquals(AudioTrack.ERROR, play.push(frame, 0, frame.length));

            play.play();
            // a queue that no writer takes from is full after MAX_QUEUE_SIZE frames
            for (int i = 0; i < AudioStreamPlay.MAX_QUEUE_SIZE; i++) {
                play.push(frame, 0, frame.length);
            }
            int ret = AudioTrack.ERROR;
            // Retries every 20 ms for up to 5 s; a push that does not return ERROR shows the
            // writer has taken frames off the queue.
            for (int i = 0; i < 250 && ret == AudioTrack.ERROR; i++) {
                Thread.sleep(20);
                ret = play.push(frame, 0, frame.length);
            }
            assertNotEquals(AudioTrack.ERROR, ret);
        } finally {
            play.release();
        }
    }

    @Test
    public void instanceAfterMaxStreamLineThrowsUntilOneIsReleased() {
        List<AudioStreamPlay> plays = new ArrayList<>();
        try {
            // Session ids run from 1001 up to 1000 + MAX_STREAM_LINE, one per instance.
            for (int i = 1; i <= AudioStreamPlay.MAX_STREAM_LINE; i++) {
                plays.add(create(1000 + i));
            }
            try {
                create(2000);
                fail("instance over MAX_STREAM_LINE created");
            } catch (IllegalStateException expected) {
            }

            // Removed from the list so that finally does not release it a second time.
            plays.remove(0).release();
            plays.add(create(2000));
        } finally {
            for (AudioStreamPlay play : plays) {
                play.release();
            }
        }
    }
}
