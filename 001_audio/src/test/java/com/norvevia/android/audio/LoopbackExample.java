/*
 * Runs capture straight into playback under Robolectric. A ShadowAudioRecord source serves a
 * generated tone at real-time pace, each captured frame is pushed into a play instance on the
 * capture's session id, and a ShadowAudioTrack listener collects what is written. Instead of
 * asserting, it prints the frame count, the byte count and whether the bytes equal the tone. Its
 * listenToTracks and tone helpers are also used by AudioStreamPlayTest.
 */
package com.norvevia.android.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Loopback: frames captured from the microphone are played back at once. Robolectric's stand-in
 * microphone is given a generated 440 Hz tone, and its stand-in speaker reports the bytes written.
 * Run with: mvn -q -pl 001_audio test -Dtest=LoopbackExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackExample {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAMES = 25;

    @Test
    public void loopback() throws Exception {
        final byte[] tone = tone(FRAMES * AudioStreamCapture.FRAME_SIZE_512);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int mPosition;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
                    boolean isBlocking) {
                // paced like a device: a frame of 16-bit mono takes sizeInBytes / 2 samples
                try {
                    // For a 512-byte read this sleeps 512 * 1000 / 2 / 8000 = 32 ms, the time 256
                    // samples take at 8000 Hz.
                    Thread.sleep(sizeInBytes * 1000L / 2 / SAMPLE_RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // mPosition carries over between reads so the tone continues; once it passes the
                // end of the tone, the reads give zeros.
                for (int i = 0; i < sizeInBytes; i++, mPosition++) {
                    audioData[offsetInBytes + i] = mPosition < tone.length ? tone[mPosition] : 0;
                }
                return sizeInBytes;
            }
        });

        ByteArrayOutputStream played = listenToTracks();

        AudioStreamCapture capture = AudioStreamCapture.create(AudioStreamCapture.SOURCE_MIC,
                SAMPLE_RATE, AudioStreamCapture.CHANNEL_MONO, AudioStreamCapture.FRAME_SIZE_512);
        final AudioStreamPlay play = AudioStreamPlay.create(AudioStreamPlay.TYPE_SPEAKER,
                SAMPLE_RATE, AudioStreamPlay.CHANNEL_MONO, capture.getAudioSessionId());
        // Started before any push, since push before play returns AudioTrack.ERROR.
        play.play();

        final CountDownLatch captured = new CountDownLatch(FRAMES);
        capture.setRecordListener(new AudioStreamCapture.Callback() {
            @Override
            public void onAudioDataCapture(byte[] audioData, int length, int time, int seq,
                    int queueSize) {
                // Only the first FRAMES frames are pushed and later ones are dropped, so reads
                // past the end of the tone are not played.
                if (captured.getCount() > 0) {
                    play.push(audioData, 0, length);
                    captured.countDown();
                }
            }
        });

        capture.start();
        // The await result is ignored: on a timeout the run goes on, and the printed frame count
        // shows how many frames arrived.
        captured.await(10, TimeUnit.SECONDS);
        capture.stop();
        capture.release();

        // the writer thread may still hold the last frames
        for (int i = 0; i < 100 && played.size() < tone.length; i++) {
            Thread.sleep(20);
        }
        play.release();

        byte[] bytes = played.toByteArray();
        System.out.println("frames captured: " + (FRAMES - captured.getCount()));
        System.out.println("bytes played: " + bytes.length);
        System.out.println("played bytes equal the tone: " + Arrays.equals(bytes, tone));
    }

    /**
     * @return the bytes written to any track from now on, collected as the stand-in speaker
     *         reports them
     */
    static ByteArrayOutputStream listenToTracks() {
        // ByteArrayOutputStream's methods are synchronized, so the writer thread's writes and the
        // test thread's size() calls do not interleave.
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audioData,
                    AudioFormat format) {
                written.write(audioData, 0, audioData.length);
            }
        });
        return written;
    }

    /**
     * 16-bit little-endian PCM of a 440 Hz sine.
     */
    static byte[] tone(int sizeInBytes) {
        byte[] tone = new byte[sizeInBytes];
        // An odd size leaves the last byte 0.
        for (int i = 0; i < sizeInBytes / 2; i++) {
            // Amplitude 8000 fits in a short, and i / SAMPLE_RATE is the time in seconds; sample 1
            // is (short) (8000 * sin(2π * 440 / 8000)) = 2709.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            // Low byte first: 2709 is 0x0A95, stored as 0x95 and then 0x0A; the arithmetic shift
            // keeps the high byte right for negative samples.
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        return tone;
    }
}
