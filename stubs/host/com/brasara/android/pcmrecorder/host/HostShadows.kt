// Robolectric shadows standing in for the device: starting/binding services, the volumes' files dirs,
// a microphone, WAV-aware MediaPlayer/MediaExtractor and Android's sharing of file descriptors.
package com.brasara.android.pcmrecorder.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.ceil

// All five are registered in src/test/resources/robolectric.properties:
// shadows=com.brasara.android.pcmrecorder.host.ShadowHostContext,com.brasara.android.pcmrecorder.host.ShadowHostMic,com.brasara.android.pcmrecorder.host.ShadowWavPlayer,com.brasara.android.pcmrecorder.host.ShadowWavExtractor,com.brasara.android.pcmrecorder.host.ShadowHostFileDescriptor

/** Hands the app's service intents to HostServices, and gives each mounted volume a files dir. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowHostContext : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? {
        val name = super.startService(service)
        return if (Host.installed && HostServices.start(service)) service.component else name
    }

    @Implementation
    override fun stopService(name: Intent): Boolean {
        val recorded = super.stopService(name)
        return (if (Host.installed) HostServices.stop(name) else null) ?: recorded
    }

    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
        if (Host.installed && HostServices.bind(service, conn)) true else super.bindService(service, conn, flags)

    @Implementation
    override fun unbindService(conn: ServiceConnection) {
        if (!(Host.installed && HostServices.unbind(conn))) super.unbindService(conn)
    }

    @Implementation
    override fun getExternalFilesDir(type: String?): File? =
        if (Host.installed) Host.filesDirs(type)[0] else super.getExternalFilesDir(type)

    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> =
        if (Host.installed) Host.filesDirs(type) else super.getExternalFilesDirs(type)
}

/**
 * A microphone hearing a 440 Hz tone: reads fill the buffer and return no sooner than the sound
 * would take to arrive. Replaces Robolectric's ShadowAudioRecord, which has no 8-bit minimum
 * buffer size.
 */
@Implements(AudioRecord::class)
class ShadowHostMic {
    @RealObject
    private lateinit var record: AudioRecord
    private var tone: Tone? = null
    private var due = 0L

    @Implementation
    fun native_start(syncEvent: Int, sessionId: Int): Int {
        due = 0L
        return AudioRecord.SUCCESS
    }

    @Implementation
    fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        val channels = record.channelCount
        val frames = size / channels
        for (i in 0 until frames) {
            val v = Tone.pcm16(nextSample())
            for (c in 0 until channels) data[offset + i * channels + c] = v
        }
        pace(frames)
        return frames * channels
    }

    @Implementation
    fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        val channels = record.channelCount
        val bytes = if (record.audioFormat == AudioFormat.ENCODING_PCM_8BIT) 1 else 2
        val frames = size / (channels * bytes)
        var p = offset
        for (i in 0 until frames) {
            val v = nextSample()
            for (c in 0 until channels) {
                if (bytes == 1) {
                    data[p++] = Tone.pcm8(v)
                } else {
                    val s = Tone.pcm16(v).toInt()
                    data[p++] = s.toByte()
                    data[p++] = (s shr 8).toByte()
                }
            }
        }
        pace(frames)
        return frames * channels * bytes
    }

    private fun nextSample(): Double = (tone ?: Tone(record.sampleRate).also { tone = it }).next()

    /** Waits until the frames handed out so far have been heard; a gap (a pause) restarts the clock. */
    private fun pace(frames: Int) {
        val now = System.nanoTime()
        if (due < now - 100_000_000L) due = now
        due += frames * 1_000_000_000L / record.sampleRate
        val waitMs = (due - System.nanoTime()) / 1_000_000
        if (waitMs > 0) Thread.sleep(waitMs)
    }

    companion object {
        /** A quarter second of audio, for 8-bit and 16-bit PCM. */
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, audioFormat: Int): Int {
            val bytes = when (audioFormat) {
                AudioFormat.ENCODING_PCM_8BIT -> 1
                AudioFormat.ENCODING_PCM_16BIT -> 2
                else -> return 0
            }
            return sampleRate / 4 * channelCount * bytes
        }
    }
}

/**
 * Plays a WAV file: its header gives the duration; the position advances with the (Robolectric)
 * clock times the playback speed, and completion comes at the end.
 */
@Implements(MediaPlayer::class)
class ShadowWavPlayer : ShadowMediaPlayer() {
    private var wav: WavInfo? = null
    private var prepared = false
    private var playing = false
    private var base = 0
    private var since = 0L
    private var speed = 1f
    private val done = Runnable {
        if (isLooping()) {
            base = 0
            since = SystemClock.uptimeMillis()
            schedule()
        } else {
            base = duration
            playing = false
            invokeCompletionListener()
        }
    }

    private fun load(file: File?) {
        _reset()
        wav = file?.let { WavInfo.read(it) } ?: throw IOException("Not a WAV file: $file")
    }

    @Implementation
    override fun setDataSource(path: String) = load(File(path))

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) = load(Host.fileOf(uri))

    @Implementation
    override fun prepare() {
        if (wav == null) throw IllegalStateException("prepare() without a data source")
        prepared = true
        handler.post { invokePreparedListener() }
    }

    @Implementation
    override fun start() {
        if (!prepared) throw IllegalStateException("start() before prepare()")
        if (playing) return
        if (base >= duration) base = 0
        since = SystemClock.uptimeMillis()
        playing = true
        schedule()
    }

    @Implementation
    override fun _pause() {
        base = position()
        playing = false
        handler.removeCallbacks(done)
    }

    @Implementation
    override fun _stop() {
        _pause()
        prepared = false
    }

    @Implementation
    override fun _release() = _reset()

    @Implementation
    override fun _reset() {
        _stop()
        wav = null
        base = 0
    }

    @Implementation
    override fun isPlaying() = playing

    @Implementation
    override fun getCurrentPosition() = position()

    @Implementation
    override fun getDuration() = ((wav?.durationUs ?: 0L) / 1000).toInt()

    @Implementation
    override fun seekTo(msec: Int) = seekTo(msec.toLong(), MediaPlayer.SEEK_PREVIOUS_SYNC)

    @Implementation
    override fun seekTo(msec: Long, mode: Int) {
        base = msec.toInt().coerceIn(0, duration)
        since = SystemClock.uptimeMillis()
        if (playing) schedule()
    }

    /** As on a device: once prepared, a non-zero speed also starts playback, and zero pauses it. */
    @Implementation
    fun setPlaybackParams(params: PlaybackParams) {
        base = position()
        since = SystemClock.uptimeMillis()
        if (params.speed == 0f) {
            if (prepared) _pause()
            return
        }
        speed = params.speed
        if (playing) schedule() else if (prepared) start()
    }

    @Implementation
    fun getPlaybackParams(): PlaybackParams = PlaybackParams().setSpeed(speed)

    private fun position(): Int =
        if (playing) minOf(duration, base + ((SystemClock.uptimeMillis() - since) * speed).toInt()) else base

    private fun schedule() {
        handler.removeCallbacks(done)
        handler.postDelayed(done, ceil((duration - position()) / speed).toLong())
    }
}

/** Gives a WAV file one raw audio track with the header's rate, channels and duration. */
@Implements(MediaExtractor::class)
class ShadowWavExtractor : ShadowMediaExtractor() {
    private fun open(file: File?) {
        val key = "host-wav-${next++}"
        // Like the platform's extractor, a file it can't read as a WAV fails with an IOException.
        val wav = file?.let { WavInfo.read(it) }?.takeIf { it.sampleRate > 0 && it.channels > 0 }
            ?: throw IOException("not a WAV file")
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels)
        format.setLong(MediaFormat.KEY_DURATION, wav.durationUs)
        // The platform's WAV extractor hands out 16-bit samples for 8- and 16-bit files.
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        addTrack(DataSource.toDataSource(key), format, ByteArray(0))
        super.setDataSource(key)
    }

    @Implementation
    override fun setDataSource(fd: FileDescriptor) = open(Host.fileOf(fd))

    companion object {
        private var next = 0
    }
}

/**
 * On Android a stream made from a ParcelFileDescriptor's FileDescriptor does not own it; on the
 * JVM closing such a stream closes the descriptor. So for MediaStore files each call hands out a
 * descriptor of its own (at offset 0), closed with the ParcelFileDescriptor.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowHostFileDescriptor : ShadowParcelFileDescriptor() {
    private val extra = mutableListOf<RandomAccessFile>()

    @Implementation
    override fun getFileDescriptor(): FileDescriptor {
        val fd = super.getFileDescriptor()
        val file = Host.fileOf(fd) ?: return fd
        val raf = RandomAccessFile(file, "rw")
        synchronized(extra) { extra += raf }
        Host.provider.remember(raf.fd, file)
        return raf.fd
    }

    @Implementation
    override fun close() {
        synchronized(extra) { extra.forEach { it.close() } }
        super.close()
    }
}
