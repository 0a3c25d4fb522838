package com.norvevia.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays 16-bit PCM through an AudioTrack in stream mode. Pushed frames are queued and written by
 * worker threads, so push() does not wait on the device. At most MAX_STREAM_LINE instances exist
 * at once, tracked by a key of their own, as several can share an audio session id.
 */
public class AudioStreamPlay extends AudioTrack {

    private static final String TAG               = AudioStreamPlay.class.getSimpleName();
    public static final String  VERSION                   = "2.1.1";
    public static final int     VERSION_CDOE              = 1511041;

    /**
     * Limit on live instances; checkParam() compares it with the size of the session map.
     */
    public final static int     MAX_STREAM_LINE   = 3;
    public final static int     MAX_QUEUE_SIZE    = 20;

    public final static int     TYPE_HANDSET      = AudioManager.STREAM_VOICE_CALL;
    public final static int     TYPE_SPEAKER      = AudioManager.STREAM_MUSIC;
    public final static int     CHANNEL_MONO      = AudioFormat.CHANNEL_OUT_MONO;
    public final static int     CHANNEL_STEREO    = AudioFormat.CHANNEL_OUT_STEREO;

    /**
     * Keyed by each instance's mMapKey and shared by all instances. Entries are added in create()
     * and removed in release(), one per instance, also for tracks in the same session.
     */
    private static SparseArray<AudioStreamPlay> mAudioStreamPlayMap;
    private static int                          mMapKeyCount;
    private final int                           mMapKey = ++mMapKeyCount;

    /**
     * Byte frames: key 0 is the array, 1 the offset and 2 the size, both counted in bytes.
     */
    private ArrayBlockingQueue<SparseArray<?>>  mAudioFrameQueue;
    /**
     * Short frames use the same layout, with offset and size counted in shorts. Each queue has its
     * own writer thread, so the order between byte and short frames is not kept.
     */
    private ArrayBlockingQueue<SparseArray<?>>  mAudioFrameQueueInShort;
    private ExecutorService                     mExecutorService;

    private AudioStreamPlay(int streamType, int sampleRateInHz,
            int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
        super(streamType, sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes, mode);
        // Workers start at construction and block on empty queues until push() adds frames, which
        // only happens in the playing state.
        init();
    }

    private AudioStreamPlay(int streamType, int sampleRateInHz,
            int channelConfig, int audioFormat, int bufferSizeInBytes,
            int mode, int sessionId) {
        super(streamType, sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes, mode, sessionId);
        init();
    }

    /**
     * Called before any track is built, so a rejected call leaves no instance and no map entry.
     */
    private static void checkParam(int streamMode, int sampleRateInHz,
            int channelConfig) {

        // Counts instances created and not yet released; a creation that failed adds nothing.
        if ((mAudioStreamPlayMap != null)
                && (mAudioStreamPlayMap.size() == MAX_STREAM_LINE)) {
            throw new IllegalStateException("max stream line is "
                    + MAX_STREAM_LINE);
        }

        if ((streamMode == TYPE_HANDSET) || (streamMode == TYPE_SPEAKER)) {
        } else {
            throw new IllegalArgumentException("mode (" + streamMode + ") invalid");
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
    }

    /**
     * Create a new {@code AudioStreamPlay} instance.
     * 
     * @param streamMode
     *            TYPE_HANDSET or TYPE_SPEAKER
     * @param sampleRateInHz
     *            the sample rate expressed in Hertz. {@link AudioTrack#getNativeOutputSampleRate(int)}
     *            for the output native output sample rate.
     * @param channelConfig
     *            CHANNEL_MONO or CHANNEL_STEREO
     * @return a new {@code AudioStreamPlay} instance, or null if the audio
     *         track could not be created.
     * @throws IllegalStateException
     *             if {@code AudioStreamPlay#MAX_STREAM_LINE} instances of
     *             {@code AudioStreamPlay} are not yet released.
     * @throws IllegalArgumentException
     *             if a parameter is invalid
     * @see AudioTrack#MODE_STREAM
     * @see AudioTrack#getMinBufferSize(int, int, int)
     */
    public static AudioStreamPlay create(int streamMode, int sampleRateInHz,
            int channelConfig) {

        checkParam(streamMode, sampleRateInHz, channelConfig);

        // default
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // A negative error code from getMinBufferSize is passed on unchanged. An
        // IllegalArgumentException from the constructor is logged and gives null, with no map
        // entry.
        int minBufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);

        AudioStreamPlay playStream = null;
        try {
            playStream = new AudioStreamPlay(streamMode, sampleRateInHz,
                    channelConfig, audioFormat, minBufSize, MODE_STREAM);

            Log.i(TAG, "create new instance 'AudioStreamPlay', "
                    + "sessionId = " + playStream.getAudioSessionId());
            Log.d(TAG, ">> sampleRate = " + sampleRateInHz
                    + ", channel = " + channelConfig
                    + ", format = " + audioFormat);

            // Created lazily and never set back to null, so release() can use it once any instance
            // exists.
            if (mAudioStreamPlayMap == null) {
                mAudioStreamPlayMap = new SparseArray<AudioStreamPlay>(
                        MAX_STREAM_LINE);
            }
            mAudioStreamPlayMap.append(playStream.mMapKey, playStream);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "create audio track 'IllegalArgumentException'");
            Log.v(TAG, ">> " + e.getMessage());
        }

        return playStream;
    }

    /**
     * Create a new {@code AudioStreamPlay} instance in the given session.
     * 
     * @param streamMode
     *            TYPE_HANDSET or TYPE_SPEAKER
     * @param sampleRateInHz
     *            the sample rate expressed in Hertz. {@link AudioTrack#getNativeOutputSampleRate(int)}
     *            for the output native output sample rate.
     * @param channelConfig
     *            CHANNEL_MONO or CHANNEL_STEREO
     * @param sessionId
     *            the session associated with this track. Get the SessionId from
     *            recorder. if the sessionId is 0, a new session is used.
     * @return a new {@code AudioStreamPlay} instance, or null if the audio
     *         track could not be created.
     * @throws IllegalStateException
     *             if {@code AudioStreamPlay#MAX_STREAM_LINE} instances of
     *             {@code AudioStreamPlay} are not yet released.
     * @throws IllegalArgumentException
     *             if a parameter is invalid
     * @see AudioTrack#MODE_STREAM
     * @see AudioTrack#getMinBufferSize(int, int, int)
     */
    public static AudioStreamPlay create(int streamMode, int sampleRateInHz,
            int channelConfig, int sessionId) {

        // Same checks and instance limit as the other create().
        checkParam(streamMode, sampleRateInHz, channelConfig);

        // default
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);

        AudioStreamPlay playStream = null;
        try {
            playStream = new AudioStreamPlay(streamMode, sampleRateInHz,
                    channelConfig, audioFormat, minBufSize, MODE_STREAM,
                    sessionId);

            Log.i(TAG, "create new instance 'AudioStreamPlay', "
                    + "sessionId = " + playStream.getAudioSessionId());
            Log.d(TAG, ">> sampleRate = " + sampleRateInHz
                    + ", channel = " + channelConfig
                    + ", format = " + audioFormat);

            if (mAudioStreamPlayMap == null) {
                mAudioStreamPlayMap = new SparseArray<AudioStreamPlay>(
                        MAX_STREAM_LINE);
            }
            mAudioStreamPlayMap.append(playStream.mMapKey, playStream);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "create audio track 'IllegalArgumentException'");
            Log.v(TAG, ">> " + e.getMessage());
        }

        return playStream;
    }

    private void init() {
        mAudioFrameQueue = new ArrayBlockingQueue<SparseArray<?>>(
                MAX_QUEUE_SIZE);

        mAudioFrameQueueInShort = new ArrayBlockingQueue<SparseArray<?>>(
                MAX_QUEUE_SIZE);

        mExecutorService = Executors.newFixedThreadPool(2);
        mExecutorService.submit(new TakeAudioFrameRun());
        mExecutorService.submit(new TakeAudioFrameRunInShort());
    }

    /**
     * Queues the specified data in the form of a byte array; a worker thread
     * writes it to the audio output.
     * 
     * @param audioData
     *            the byte array from which the samples are read for playback
     * @param offsetInBytes
     *            the position in the byte array from which you want to start
     *            copying
     * @param sizeInBytes
     *            the size of the data you want to load into the
     *            {@code AudioStreamPlay} object
     * @return the size of audio frame queue, or {@code AudioTrack#ERROR} if
     *         not playing or the frame could not be queued
     */
    public int push(byte[] audioData, int offsetInBytes, int sizeInBytes) {

        // Frames are refused unless play() is in effect, so nothing piles up while paused or
        // stopped.
        if (getPlayState() != PLAYSTATE_PLAYING) {
            return AudioTrack.ERROR;
        }

        // The array is queued by reference, not copied, so the caller must leave its contents
        // unchanged until the worker has written it.
        SparseArray<Object> sparse = new SparseArray<Object>();
        sparse.put(0, audioData);
        sparse.put(1, offsetInBytes);
        sparse.put(2, sizeInBytes);

        if (mAudioFrameQueue != null) {
            try {
                // add() does not block: on a full queue (MAX_QUEUE_SIZE frames) the frame is
                // refused with ERROR.
                mAudioFrameQueue.add(sparse);
            } catch (IllegalStateException e) {
                Log.e(TAG, "add audio frame to queue fail, queue full");
                return AudioTrack.ERROR;
            } catch (NullPointerException e) {
                Log.e(TAG, "add audio frame to queue fail, frame is null");
                Log.v(TAG, ">> " + e.getMessage());
                return AudioTrack.ERROR;
            }

            // On success this is the current queue length, 0 to MAX_QUEUE_SIZE, which lets the
            // caller gauge the backlog.
            return mAudioFrameQueue.size();

        } else {
            Log.w(TAG, "the queue is not initial");
            return AudioTrack.ERROR;
        }
    }

    /**
     * Queues the specified data in the form of a short array; a worker thread
     * writes it to the audio output.
     * 
     * @param audioData
     *            the short array from which the samples are read for playback
     * @param offsetInShorts
     *            the position in the short array from which you want to start
     *            copying
     * @param sizeInShorts
     *            the size of the data you want to load into the
     *            {@code AudioStreamPlay} object
     * @return the size of audio frame queue, or {@code AudioTrack#ERROR} if
     *         not playing or the frame could not be queued
     */
    public int push(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (getPlayState() != PLAYSTATE_PLAYING) {
            return AudioTrack.ERROR;
        }

        // Same by-reference rule as the byte version: keep the contents unchanged until written.
        SparseArray<Object> sparse = new SparseArray<Object>();
        sparse.put(0, audioData);
        sparse.put(1, offsetInShorts);
        sparse.put(2, sizeInShorts);

        if (mAudioFrameQueueInShort != null) {
            try {
                mAudioFrameQueueInShort.add(sparse);
            } catch (IllegalStateException e) {
                Log.e(TAG, "add audio frame to queue fail, queue full");
                return AudioTrack.ERROR;
            } catch (NullPointerException e) {
                Log.e(TAG, "add audio frame to queue fail, frame is null");
                Log.v(TAG, ">> " + e.getMessage());
                return AudioTrack.ERROR;
            }

            return mAudioFrameQueueInShort.size();

        } else {
            Log.w(TAG, "the queue is not initial");
            return AudioTrack.ERROR;
        }
    }

    /**
     * release system resources all relative with this {@code AudioStreamPlay}
     * instance, stopping its worker threads and removing it from the stream
     * map.
     */
    @Override
    public void release() {
        try {
            // Workers must stop before the queues are dropped and the track is released, since
            // they call write() on this track. shutdownNow interrupts threads waiting in take(),
            // whose catch then breaks the loop. The wait is capped at 5 s.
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

        // Frames still queued are discarded without being played.
        mAudioFrameQueue.clear();
        mAudioFrameQueue = null;
        mAudioFrameQueueInShort.clear();
        mAudioFrameQueueInShort = null;
        // The map entry is removed by its key, freeing a slot for create(); the session id is read
        // before super.release() for the log.
        int sessionId = getAudioSessionId();
        mAudioStreamPlayMap.delete(mMapKey);

        super.release();

        Log.i(TAG, "released 'AudioStreamPlay', sessionId = " + sessionId);
    }

    /**
     * Writer for byte frames. write() in stream mode blocks until the data is handed to the track,
     * so the queue absorbs bursts from push().
     */
    private class TakeAudioFrameRun implements Callable<Void> {

        public Void call() throws Exception {
            Log.d(TAG, "TakeAudioFrameRun started");

            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (!mExecutorService.isShutdown()) {
                try {
                    SparseArray<?> data = mAudioFrameQueue.take();
                    byte[] audioData = (byte[]) data.get(0);
                    int offsetInBytes = (Integer) data.get(1);
                    int sizeInBytes = (Integer) data.get(2);

                    // It's a blocking write,
                    // do not recall push() in this block
                    int size = write(audioData, offsetInBytes, sizeInBytes);

                    // A failed write drops that frame and the loop goes on.
                    if (size < 0) {
                        if (size == ERROR_INVALID_OPERATION) {
                            Log.e(TAG, "write audio frame error, "
                                    + "ERROR_INVALID_OPERATION (-3)");
                        } else if (size == ERROR_BAD_VALUE) {
                            Log.e(TAG, "write audio frame error, "
                                    + "ERROR_BAD_VALUE (-2)");
                        } else if (size == ERROR) {
                            Log.e(TAG, "write audio frame error, "
                                    + "ERROR (-1)");
                        } else {
                            Log.e(TAG, "write audio frame error, "
                                    + "return = " + size);
                        }
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "take audio frame occur InterruptedException");
                    // Interrupts come from release(), so the loop ends at once instead of waiting
                    // for the shutdown check.
                    break;
                }
            }

            Log.d(TAG, "TakeAudioFrameRun stop");
            return null;
        }
    }

    /**
     * Writer for short frames, with the same loop and error handling as TakeAudioFrameRun.
     */
    private class TakeAudioFrameRunInShort implements Callable<Void> {

        public Void call() throws Exception {
            Log.d(TAG, "TakeAudioFrameRunInShort started");

            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (!mExecutorService.isShutdown()) {
                try {
                    SparseArray<?> data = mAudioFrameQueueInShort.take();
                    short[] audioData = (short[]) data.get(0);
                    int offsetInShorts = (Integer) data.get(1);
                    int sizeInShorts = (Integer) data.get(2);

                    // the offset and the size are counted in shorts
                    int size = write(audioData, offsetInShorts, sizeInShorts);

                    if (size < 0) {
                        if (size == ERROR_INVALID_OPERATION) {
                            Log.e(TAG, "write audio frame error, "
                                    + "ERROR_INVALID_OPERATION (-3)");
                        } else if (size == ERROR_BAD_VALUE) {
                            Log.e(TAG, "write audio frame error, "
                                    + "ERROR_BAD_VALUE (-2)");
                        } else if (size == ERROR) {
                            Log.e(TAG, "write audio frame error, "
                                    + "ERROR (-1)");
                        } else {
                            Log.e(TAG, "write audio frame error, "
                                    + "return = " + size);
                        }
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "take audio frame occur InterruptedException");
                    break;
                }
            }

            Log.d(TAG, "TakeAudioFrameRunInShort stop");
            return null;
        }
    }

}
