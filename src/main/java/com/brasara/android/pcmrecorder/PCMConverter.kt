/*
 * Encodes raw PCM read from a content Uri into an AAC .m4a entry in the MediaStore audio
 * collection, on a background thread. start launches one thread that runs convertRunnable. The
 * runnable opens the source, inserts the destination row under the default relative path, then
 * repeats two steps: it feeds encoder input buffers from the stream, then drains encoded output
 * into a MediaMuxer. It stops once an output buffer carries the end-of-stream flag. On IOException
 * the inserted row is deleted, and the finally block releases the muxer and encoder and closes the
 * streams and descriptors.
 */
package com.brasara.android.pcmrecorder

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.MediaStore
import java.io.IOException
import java.io.InputStream
import kotlin.math.roundToInt

/**
 * sampleRate and channels set both the encoder format and the timestamp math, which counts 2 bytes
 * per sample. displayName supplies the output title, with its extension replaced by .m4a.
 */
class PCMConverter(private val context: Context, private val uri: Uri, private val displayName: String, private val sampleRate: Int, private val channels: Int) {

    companion object {
        const val TAG = "PCMConverter"
        // サイズは要調整
        const val BUFFER_SIZE  = 48000
        // Encoders timeout (5[msec])
        const val CODEC_TIMEOUT_IN_US = 5000L
        const val COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm"
    }

    /**
     * Set once and never cleared, so an instance converts at most once.
     */
    private var convertThread: Thread? = null

    fun start() {
        if (convertThread != null)
            return
        convertThread = Thread(convertRunnable)
        convertThread?.start()
    }

    private val convertRunnable = Runnable {
        // Adds the background priority offset so encoding competes less with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT + Process.THREAD_PRIORITY_BACKGROUND)
        val resolver = context.contentResolver
        // Closed and released in finally, whether the conversion ends or fails.
        var fd: ParcelFileDescriptor? = null
        var inputStream: InputStream? = null
        var destUri: Uri? = null
        var destFd: ParcelFileDescriptor? = null
        var mediaMuxer: MediaMuxer? = null
        var encoder: MediaCodec? = null
        try {
            // A null from any open or insert before the muxer exists ends the thread silently;
            // statSize is the source length in bytes, used for progress.
            fd = resolver.openFileDescriptor(uri, "r") ?: return@Runnable
            val totalTime = fd.statSize
            inputStream = resolver.openInputStream(uri) ?: return@Runnable
            // "take1.pcm" gives the title "take1" and the output name "take1.m4a", while a name
            // without a dot ends the thread here.
            val input = PCM.getFileTitle(displayName) ?: return@Runnable
            val filename = "$input.m4a"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.RELATIVE_PATH, PCM.SETTINGS.DEFAULT_RELATIVE_PATH)
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, COMPRESSED_AUDIO_FILE_MIME_TYPE)
            }
            val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            destUri = resolver.insert(collection, values) ?: return@Runnable
            destFd = resolver.openFileDescriptor(destUri, "w") ?: return@Runnable

            mediaMuxer = MediaMuxer(destFd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val format     = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, sampleRate, channels)
            // HE-AAC profile at 256000 bit/s, with encoder input buffers of up to 16384 bytes.
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 256000)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)

            // Replaced by addTrack when the output format arrives; the muxer must be started
            // before writeSampleData is called.
            var trackIndex  = 0
            var running     = true
            val bufferInfo  = MediaCodec.BufferInfo()

            val rawReadByteBuffer = ByteArray(BUFFER_SIZE)

            encoder = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            // Kept as a Double and recomputed from the running byte total, so rounding doesn't
            // build up across buffers.
            var presentationTimeUs = 0.0
            var advanceTime        = 0

            // Start
            do {
                var inputBufIndex = 0

                // Feed input until the source stream is exhausted
                while (inputBufIndex != -1 && running) {
                    // Returns -1 when no input buffer frees up within 5 ms, which ends this
                    // feeding pass so output can be drained.
                    inputBufIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_IN_US)
                    if (inputBufIndex >= 0) {
                        val inputBuffer = encoder.getInputBuffer(inputBufIndex)!!
                        inputBuffer.clear()
                        // Reads at most the codec buffer's limit, so the following put always
                        // fits.
                        val readLength = inputStream.read(rawReadByteBuffer, 0, inputBuffer.limit())
                        if (readLength == -1) {
                            // An empty buffer flagged end-of-stream tells the encoder that input
                            // is over; running stays false so later passes skip feeding.
                            encoder.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs.toLong(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            running = false
                        } else {
                            advanceTime += readLength
                            inputBuffer.put(rawReadByteBuffer, 0, readLength)
                            encoder.queueInputBuffer(inputBufIndex, 0, readLength, presentationTimeUs.toLong(), 0)
                            // Timestamps count 16-bit frames of all channels at sampleRate. For
                            // example, 96000 bytes of mono at 48000 Hz advance it by 1,000,000 µs.
                            presentationTimeUs = advanceTime / (2.0 * channels) * 1000000.0 / sampleRate
                        }
                    }
                }

                var outputBufIndex = 0

                while (outputBufIndex != -1) {
                    // Drains until dequeue returns -1, meaning nothing is ready within 5 ms; other
                    // negative codes just loop again.
                    outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_IN_US)

                    if (outputBufIndex >= 0) {
                        var outputBuffer = encoder.getOutputBuffer(outputBufIndex)!!
                        // Narrows the buffer to the valid bytes described by bufferInfo.
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                        // Codec config data is released without being muxed; key frames and the
                        // end-of-stream buffer reach the muxer.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                            encoder.releaseOutputBuffer(outputBufIndex, false)
                        } else {
                            outputBuffer = encoder.getOutputBuffer(outputBufIndex)!!
                            mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo)
                            encoder.releaseOutputBuffer(outputBufIndex, false)
                        }
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The format-change signal comes before the first encoded data, so the
                        // track is added and the muxer started before any write.
                        val outputFormat = encoder.outputFormat
                        trackIndex       = mediaMuxer.addTrack(outputFormat)
                        mediaMuxer.start()
                    }
                }
                val progress = advanceTime.toFloat() / totalTime * 100.0
                progress.roundToInt()
            } while ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
            // Finalizes the MP4 container; skipping it leaves the file unplayable.
            mediaMuxer.stop()
        } catch (e: IOException) {
            // An unfinished output is not left behind as if it were converted.
            destUri?.let { resolver.delete(it, null, null) }
        } finally {
            mediaMuxer?.release()
            encoder?.release()
            // Close errors are ignored so every close in this block is still attempted after a
            // close fails.
            try {
                inputStream?.close()
                fd?.close()
                destFd?.close()
            } catch (e: IOException) {
            }
        }
    }
}
