/*
 * Wraps one MediaCodec H.264 encoder. initEncoder configures it with the color format
 * HardEncoderHelper reports and a one-second key-frame interval; startEncoder starts it and a
 * thread running drainOutput; addFrame and requestKeyFrame feed it from the caller's thread;
 * releaseEncoder stops that thread and then the codec. lock keeps frames from being queued into a
 * codec being stopped, and the volatile isRunning is what the output thread polls to exit.
 */
package com.calbetro.cameralib.codec.hard

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import com.calbetro.cameralib.codec.IEncodeListener

/**
 * MediaCodec H.264 编码
 * Frames go in as YUV byte arrays in HardEncoderHelper's color format; an output thread hands
 * every encoded buffer (SPS/PPS first) to the listener.
 */
class CameraVideoHardEncoder(private val encodeListener: IEncodeListener) {

    private val TAG = "CameraVideoHardEncoder"

    /**
     * Held around mediaCodec use in every method but drainOutput, which runs without it.
     */
    private val lock = Any()
    private var mediaCodec: MediaCodec? = null
    @Volatile
    private var isRunning = false
    private var outputThread: Thread? = null
    /**
     * Start time in microseconds, the base for timestamps addFrame makes itself.
     */
    private var startTimeUs = 0L

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val I_FRAME_INTERVAL = 1 // 秒
        /**
         * 10 ms: the longest addFrame waits for an input buffer and drainOutput waits per poll.
         */
        private const val TIMEOUT_US = 10000L
    }

    fun initEncoder(width: Int, height: Int, bitRate: Int, frameRate: Int) {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, HardEncoderHelper.getSupportColorFormat())
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        try {
            // A failed configure releases the codec and rethrows, leaving mediaCodec unchanged.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            codec.release()
            throw e
        }
        synchronized(lock) {
            mediaCodec = codec
        }
        Log.d(TAG, "initEncoder $width x $height, bitRate $bitRate, frameRate $frameRate")
    }

    fun startEncoder() {
        val codec: MediaCodec
        synchronized(lock) {
            codec = mediaCodec ?: run {
                Log.d(TAG, "startEncoder fail, encoder is not configured")
                return
            }
            // A second start is ignored, so only one output thread is created.
            if (isRunning) return
            codec.start()
            startTimeUs = System.nanoTime() / 1000
            isRunning = true
        }
        // The thread gets the codec directly and drains it until isRunning turns false.
        outputThread = Thread({ drainOutput(codec) }, "CameraH264Output").apply { start() }
        Log.d(TAG, "startEncoder")
    }

    /**
     * @param timeStamp presentation time in µs; 0 stamps the frame with the time since start
     */
    fun addFrame(byteArray: ByteArray, length: Int, timeStamp: Long) {
        synchronized(lock) {
            val codec = mediaCodec ?: return
            if (!isRunning) return
            try {
                // A busy encoder drops the frame after 10 ms instead of blocking the caller
                // longer.
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index < 0) {
                    Log.d(TAG, "addFrame: no input buffer, frame dropped")
                    return
                }
                val input = codec.getInputBuffer(index) ?: return
                input.clear()
                if (length > input.remaining()) {
                    Log.e(TAG, "addFrame: frame of $length bytes exceeds input buffer ${input.remaining()}")
                    // The dequeued buffer is queued back empty so the codec gets it back; the
                    // frame itself is dropped.
                    codec.queueInputBuffer(index, 0, 0, 0, 0)
                    return
                }
                input.put(byteArray, 0, length)
                // With timeStamp 0, a frame added 40 ms after startEncoder gets pts 40000.
                val pts = if (timeStamp > 0) timeStamp else System.nanoTime() / 1000 - startTimeUs
                codec.queueInputBuffer(index, 0, length, pts, 0)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "addFrame error: $e")
            }
        }
    }

    fun requestKeyFrame() {
        synchronized(lock) {
            val codec = mediaCodec ?: return
            if (!isRunning) return
            try {
                val params = Bundle()
                // Asks for a sync frame soon instead of waiting for the one-second interval.
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                codec.setParameters(params)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "requestKeyFrame error: $e")
            }
        }
    }

    fun releaseEncoder() {
        // Cleared first so drainOutput leaves its loop within about one 10 ms poll.
        isRunning = false
        outputThread?.let {
            // When called from the output thread, for example inside the listener, it doesn't wait
            // on itself.
            if (it != Thread.currentThread()) {
                try {
                    // Waits at most 500 ms, then stops the codec regardless.
                    it.join(500)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag that the exception cleared.
                    Thread.currentThread().interrupt()
                }
            }
        }
        outputThread = null
        // Stopped and released under the lock so a concurrent addFrame or requestKeyFrame can't
        // use the codec mid-release.
        synchronized(lock) {
            mediaCodec?.let {
                try {
                    it.stop()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "stop encoder error: $e")
                }
                // Released even if stop threw.
                it.release()
            }
            mediaCodec = null
        }
        Log.d(TAG, "releaseEncoder")
    }

    private fun drainOutput(codec: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (isRunning) {
            val index = try {
                codec.dequeueOutputBuffer(info, TIMEOUT_US)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "dequeueOutputBuffer error: $e")
                break
            }
            // Negative indices mean a timeout or a format or buffer change; each is skipped.
            if (index < 0) continue
            try {
                val output = codec.getOutputBuffer(index)
                if (output != null && info.size > 0) {
                    // Copied into a new array because the codec buffer is handed back right after
                    // the callback.
                    val data = ByteArray(info.size)
                    output.position(info.offset)
                    output.get(data, 0, info.size)
                    // Timestamps go out in milliseconds: 40000 µs becomes 40.
                    encodeListener.onEncodeData(data, info.size, (info.presentationTimeUs / 1000).toInt())
                }
                // Empty buffers are handed back too, without a callback.
                codec.releaseOutputBuffer(index, false)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "output buffer error: $e")
                // The codec is no longer usable, so the loop ends.
                break
            }
        }
        Log.d(TAG, "output thread end")
    }
}
