package com.norvevia.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Captures 16-bit PCM audio frames from an {@link AudioRecord} and delivers
 * them through a {@link Callback}.
 * 
 */
public class AudioStreamCapture extends AudioRecord {

    private static final String TAG                         = AudioStreamCapture.class.getSimpleName();
    public static final String  VERSION_2                   = "2.1.1";
    public static final int     VERSION_CDOE                = 1511041;

    /**
     * Process-wide flag, true from a create() that made an instance until release(). While it is
     * set only one instance can exist, and a second create() throws IllegalStateException.
     */
    private static boolean      mInitialize;

    /**
     * Capacity of the queue between the reading and the delivering thread. At 8000 Hz mono with
     * 512-byte frames (256 samples, 32 ms each), 20 frames hold 640 ms of audio.
     */
    public final static int     MAX_QUEUE_SIZE              = 20;

    public final static int     SOURCE_DEFAULT              = MediaRecorder.AudioSource.DEFAULT;
    public final static int     SOURCE_MIC                  = MediaRecorder.AudioSource.MIC;
    public final static int     SOURCE_CAMERA               = MediaRecorder.AudioSource.CAMCORDER;
    public final static int     SOURCE_VOIP                 = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    public final static int     CHANNEL_MONO                = AudioFormat.CHANNEL_IN_MONO;
    public final static int     CHANNEL_STEREO              = AudioFormat.CHANNEL_IN_STEREO;

    /**
     * Frame sizes count bytes, not samples. For example, 240 bytes of 16-bit mono at 8000 Hz is
     * 120 samples, or 15 ms.
     */
    public final static int     FRAME_SIZE_512              = 512;
    public final static int     FRAME_SIZE_240              = 240;

    /**
     * Each entry maps key 0 to the byte[] frame, 1 to the read count, 2 to the time stamp and 3 to
     * the sequence number. The reader and the deliverer must agree on these keys.
     */
    private ArrayBlockingQueue<SparseArray<Object>> mAudioFrameQueue;

    private int                 mFrameSizeInByte;
    /**
     * Incremented for every read attempt, including failed reads and frames dropped on a full
     * queue, so a gap in seq seen by the callback marks lost frames. It is never reset, so it
     * continues across stop and start.
     */
    private int                 mFrameSeq;
    private ExecutorService     mExecutorService;

    public interface Callback {
        /**
         * Callback to deliver a captured audio frame.
         * <p>
         * the implement of this callback shall effect absolutely the
         * performance of audio capture, just put the data into mail queue and
         * return soon.
         * 
         * @param audioData
         *            the captured 16-bit PCM data
         * @param length
         *            the valid byte count returned by the read
         * @param time
         *            the time stamp, (int)System.currentTimeMillis()
         *            &0x7fffffff
         * @param seq
         *            the frame sequence number
         * @param queueSize
         *            the audio frame queue size, 0 ~ {@code MAX_QUEUE_SIZE}
         */
        public void onAudioDataCapture(byte[] audioData, int length, int time,
                int seq, int queueSize);
    }

    /**
     * Class constructor with specified parameters. <br>
     * Use {@link AudioStreamCapture#create(int, int, int, int)} to create a new
     * {@code AudioStreamCapture} instance.
     * 
     * @param audioSource
     *            the recording source
     * @param sampleRateInHz
     *            the sample rate
     * @param channelConfig
     *            the input channel configuration
     * @param audioFormat
     *            the audio format
     * @param bufferSizeInBytes
     *            the minimum required buffer size for the successful creation
     *            of an internal connection
     * @param frameSizeInByte
     *            the number of bytes read per frame
     * @see AudioRecord#AudioRecord(int, int, int, int, int)
     */
    public AudioStreamCapture(int audioSource, int sampleRateInHz,
            int channelConfig, int audioFormat, int bufferSizeInBytes,
            int frameSizeInByte) {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes);
        this.mFrameSizeInByte = frameSizeInByte;
    }

    /**
     * Creates a new {@code AudioStreamCapture} object, with specified
     * parameters.
     * <p>
     * the minimum buffer size depends on the specific implementation of the
     * Android device.
     * 
     * @param audioSource
     *            the recording source, 0 ~ 7
     * @param sampleRateInHz
     *            currently supported values are 8000, 11025, 16000, 44100
     * @param channelConfig
     *            CHANNEL_MONO or CHANNEL_STEREO
     * @param frameSize
     *            FRAME_SIZE_512 or FRAME_SIZE_240
     * @return a new instance of {@code AudioStreamCapture} object, or null if
     *         the audio record could not be created.
     * @throws IllegalStateException
     *             Call 'release()' method in 'AudioStreamCapture' before create
     *             a new instance of {@code AudioStreamCapture}.
     * @throws IllegalArgumentException
     *             if a parameter is invalid
     */
    public static AudioStreamCapture create(int audioSource,
            int sampleRateInHz, int channelConfig, int frameSize)
            throws IllegalStateException, IllegalArgumentException {

        // -------------------------------
        // check initialization state
        if (mInitialize) {
            Log.e(TAG, "alread initialize 'AudioStreamCapture'");
            throw new IllegalStateException(
                    "already initialize object");
        }

        // -------------------------------
        // check parameters
        // any audio source from DEFAULT (0) to VOICE_COMMUNICATION (7)
        if ((audioSource >= SOURCE_DEFAULT) && (audioSource <= SOURCE_VOIP)) {
        } else {
            throw new IllegalArgumentException("source (" + audioSource
                    + ") invalid");
        }

        if ((sampleRateInHz == 8000) || (sampleRateInHz == 11025)
                || (sampleRateInHz == 16000) || (sampleRateInHz == 44100)) {
        } else {
            throw new IllegalArgumentException("sampleRate ("
                    + sampleRateInHz + ") invalid");
        }

        if ((channelConfig == CHANNEL_MONO)
                || (channelConfig == CHANNEL_STEREO)) {
        } else {
            throw new IllegalArgumentException("channel ("
                    + channelConfig + ") invalid");
        }

        if ((frameSize == FRAME_SIZE_512) || (frameSize == FRAME_SIZE_240)) {
        } else {
            throw new IllegalArgumentException("frameSize ("
                    + frameSize + ") invalid");
        }

        // -------------------------------
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Stays null if the constructor throws, which gives the documented null return.
        AudioStreamCapture record = null;

        // getMinBufferSize() returns Error or Metadata
        // constant if this minimum buffer size is not supported, frame rates,
        // channel count, or audio format are not supported
        int minBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                audioFormat);

        // A negative error code from getMinBufferSize is passed on unchanged as the buffer size.
        // An IllegalArgumentException from the constructor is logged and turns into a null return.
        try {
            record = new AudioStreamCapture(audioSource, sampleRateInHz,
                    channelConfig, audioFormat, minBufSize, frameSize);
            mInitialize = true;
            // getAudioSessionId() exists on AudioRecord only from API 16, so older devices log
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.i(TAG, "create new instance 'AudioStreamCapture', " +
                        "sessionId = " + record.getAudioSessionId());
            } else {
                Log.i(TAG, "create new instance 'AudioStreamCapture'");
            }
            Log.d(TAG, ">> sampleRate = " + sampleRateInHz + ", channel = "
                    + channelConfig);
            Log.d(TAG, ">> format = " + audioFormat + ", frameSize = "
                    + frameSize + " bytes");

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "create audio record 'IllegalArgumentException'");
            Log.v(TAG, ">> " + e.getMessage());
        }

        return record;
    }

    /**
     * Call to {@code AudioRecord#startRecording()}.
     */
    public void start() {
        startRecording(); // AudioRecord method
    }

    /**
     * Starts recording from the {@code AudioStreamCapture}.
     * <p>
     * The frames are read and delivered by two worker threads.
     * 
     * @throws IllegalStateException
     *             if the recording cannot start
     * @see AudioRecord#startRecording()
     */
    @Override
    public void startRecording() {
        // Started first, so if the device refuses, the exception leaves before any queue or thread
        // is created.
        super.startRecording();

        // A fresh queue for every start, since stop() clears and drops the previous one.
        mAudioFrameQueue = new ArrayBlockingQueue<SparseArray<Object>>(
                MAX_QUEUE_SIZE);

        // One thread reads from the device and the other hands frames to the callback. A slow
        // callback delays delivery but does not stop reading until the queue fills.
        mExecutorService = Executors.newFixedThreadPool(2);
        mExecutorService.submit(new TakeAudioFrameInByte());
        mExecutorService.submit(new ReadAudioFrameFromDevice());

        Log.i(TAG, "start recording");
    }

    /**
     * Stops capture from the audio source, please call {@code stop()} when
     * finish capture.
     * <p>
     * If recording, the worker threads are shut down and the
     * {@code mExecutorService} and {@code mAudioFrameQueue} references are
     * cleared.
     * 
     * @see {@link AudioRecord#stop()}
     */
    @Override
    public void stop() {
        // Only a recording instance has workers to shut down; otherwise this just forwards to
        // AudioRecord.
        if (getRecordingState() == RECORDSTATE_RECORDING) { // AudioRecord method
            try {
                // shutdownNow interrupts the delivering thread blocked in take() and makes
                // isShutdown() true, so both loops end on their next check. The wait is capped at
                // 5 s and its result is only logged.
                mExecutorService.shutdownNow();
                boolean succeed = mExecutorService.awaitTermination(5,
                        TimeUnit.SECONDS);
                Log.d(TAG, "await termination return = " + succeed);

            } catch (InterruptedException e) {
                Log.e(TAG, "await termination InterruptedException");
                Log.v(TAG, ">> " + e.getMessage());
            } finally {
                mExecutorService = null;
            }

            // Frames not yet delivered are discarded.
            mAudioFrameQueue.clear();
            mAudioFrameQueue = null;
        }

        super.stop(); // AudioRecord method
    }

    /**
     * Callback to indicate the audio data are captured.
     */
    private Callback callback;

    /**
     * Register audio data being recorded callback interface
     * 
     * @param listener
     *            The callback that will be executed.
     */
    public void setRecordListener(Callback listener) {
        // Read by the delivering thread on every frame, so a change applies from the next frame.
        // With null, frames are still taken but dropped.
        callback = listener;
    }

    /**
     * Releases the resources associated with this {@code AudioStreamCapture}
     * object. {@code AudioStreamCapture}'s {@code #stop()} method will be
     * called automatically.
     */
    @Override
    public void release() {
        super.release(); // AudioRecord method
        // Clearing the flag lets create() build a new instance.
        mInitialize = false;
        Log.i(TAG, "released 'AudioStreamCapture'");
    }

    /**
     * Consumer: blocks on the queue and calls the callback on this worker thread.
     */
    private class TakeAudioFrameInByte implements Callable<Void> {

        public Void call() throws Exception {
            Log.d(TAG, "TakeAudioFrameInByte started");

            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // An interrupt from stop() lands in the catch below; the loop then sees isShutdown()
            // true and exits.
            while (!mExecutorService.isShutdown()) {
                try {
                    SparseArray<Object> data = mAudioFrameQueue.take();
                    byte[] audioData = (byte[]) data.get(0);
                    int length = (Integer) data.get(1);
                    int time = (Integer) data.get(2);
                    int seq = (Integer) data.get(3);

                    if (callback != null) {
                        // queueSize is the number of frames still waiting at this moment, 0 to
                        // MAX_QUEUE_SIZE.
                        callback.onAudioDataCapture(audioData, length, time,
                                seq, mAudioFrameQueue.size());
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "take audio frame occur InterruptedException");
                }
            }

            Log.d(TAG, "TakeAudioFrameInByte stop");
            return null;
        }
    }

    /**
     * Producer: reads one frame per loop from the device and queues it without blocking.
     */
    private class ReadAudioFrameFromDevice implements Callable<Void> {

        public Void call() throws Exception {
            Log.d(TAG, "ReadAudioFrameFromDevice started");

            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int time, seq, ret;
            while (!mExecutorService.isShutdown()) {

                // A new array for each frame, since queued frames are still
                // in use by the delivering thread.
                byte[] data = new byte[mFrameSizeInByte];

                // ret may be below mFrameSizeInByte; that count, not the array length, is passed
                // on as length.
                ret = read(data, 0, mFrameSizeInByte);
                // The cast keeps the low 32 bits and the mask clears the sign bit, so the stamp is
                // never negative and wraps about every 24.8 days. For 0x180000005 ms the cast
                // gives 0x80000005 and the mask gives 5.
                time = (int) System.currentTimeMillis() & 0x7fffffff;
                seq = mFrameSeq++;

                // A failed read is logged and skipped, and its sequence number is still used up.
                if (ret < 0) {
                    if (ret == ERROR_INVALID_OPERATION) {
                        Log.e(TAG, "read audio frame error, "
                                + "ERROR_INVALID_OPERATION (-3)");
                    } else if (ret == ERROR_BAD_VALUE) {
                        Log.e(TAG, "read audio frame error, "
                                + "ERROR_BAD_VALUE (-2)");
                    } else if (ret == ERROR) {
                        Log.e(TAG, "read audio frame error, "
                                + "ERROR (-1)");
                    } else {
                        Log.e(TAG, "read audio frame error, "
                                + "return = " + ret);
                    }

                } else {
                    SparseArray<Object> sparse = new SparseArray<Object>();
                    sparse.put(0, data); // audio data
                    sparse.put(1, ret); // length
                    sparse.put(2, time); // time stamp
                    sparse.put(3, seq); // sequence number
                    try {
                        // add() does not block: on a full queue the frame is dropped and reading
                        // goes on, keeping the device drained.
                        mAudioFrameQueue.add(sparse);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "add audio frame to queue fail, queue full");
                    } catch (NullPointerException e) {
                        Log.e(TAG, "add audio frame to queue fail, "
                                + "frame is null");
                        Log.e(TAG, ">> " + e.getMessage());
                    }
                }
            }

            Log.d(TAG, "ReadAudioFrameFromDevice stop");
            return null;
        }

    }

}
