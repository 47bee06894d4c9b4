// Stands in for the device's sound: a 440 Hz tone (the microphone's signal) and the WAV header
// reading that the platform's media extractor and player do.
package com.brasara.android.pcmrecorder.host

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** A 440 Hz sine at half of full scale, one sample per call to [next]. */
class Tone(private val sampleRate: Int) {
    private var n = 0L

    fun next(): Double = 0.5 * sin(2 * PI * 440 * n++ / sampleRate)

    companion object {
        fun pcm16(v: Double): Short = (v * 32767).roundToInt().toShort()

        /** 8-bit PCM is unsigned, centred on 128. */
        fun pcm8(v: Double): Byte = (128 + (v * 127).roundToInt()).toByte()
    }
}

/** The format in a WAV file's header; dataBytes is capped at what the file really holds. */
class WavInfo(val sampleRate: Int, val channels: Int, val bits: Int, val dataBytes: Long) {
    val durationUs: Long get() = dataBytes * 1_000_000 / (sampleRate.toLong() * channels * (bits / 8))

    companion object {
        /** Null when the file is not a PCM WAV file. */
        fun read(file: File): WavInfo? = try {
            RandomAccessFile(file, "r").use { f ->
                val head = ByteArray(minOf(f.length(), 4096L).toInt())
                f.readFully(head)
                val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
                if (head.size < 12 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") {
                    return null
                }
                var pos = 12
                var fmt: IntArray? = null
                while (pos + 8 <= head.size) {
                    val id = String(head, pos, 4)
                    val size = b.getInt(pos + 4).toLong() and 0xffffffffL
                    pos += 8
                    if (id == "fmt " && pos + 16 <= head.size) {
                        if (b.getShort(pos).toInt() != 1) return null
                        fmt = intArrayOf(b.getInt(pos + 4), b.getShort(pos + 2).toInt(), b.getShort(pos + 14).toInt())
                    } else if (id == "data") {
                        val f0 = fmt ?: return null
                        return WavInfo(f0[0], f0[1], f0[2], minOf(size, f.length() - pos))
                    }
                    pos += (size + (size and 1)).toInt()
                }
                null
            }
        } catch (e: IOException) {
            null
        }

        /** Writes a WAV file holding [seconds] of the tone. */
        fun write(file: File, seconds: Double, sampleRate: Int, channels: Int, bits: Int) {
            val bytes = bits / 8
            val frames = (seconds * sampleRate).toLong()
            val data = frames * channels * bytes
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            head.put("RIFF".toByteArray()).putInt((36 + data).toInt()).put("WAVEfmt ".toByteArray())
            head.putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            head.putInt(sampleRate * channels * bytes).putShort((channels * bytes).toShort())
            head.putShort(bits.toShort()).put("data".toByteArray()).putInt(data.toInt())
            BufferedOutputStream(FileOutputStream(file)).use { out ->
                out.write(head.array())
                val tone = Tone(sampleRate)
                for (i in 0 until frames) {
                    val v = tone.next()
                    repeat(channels) {
                        if (bytes == 1) {
                            out.write(Tone.pcm8(v).toInt())
                        } else {
                            val s = Tone.pcm16(v).toInt()
                            out.write(s and 0xff)
                            out.write(s shr 8 and 0xff)
                        }
                    }
                }
            }
        }
    }
}
