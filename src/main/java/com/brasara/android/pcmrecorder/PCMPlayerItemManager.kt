/*
 * Keeps an ordered list of recording items in memory, tracks which one is playing, and builds
 * items from audio files opened through a content URI. setPlayingIndexFromPath moves the isPlaying
 * flag between entries of data and records the previous and current index, which checkPlayingIndex
 * clamps after the list shrinks. createFromUri reads track metadata with MediaExtractor. When that
 * read throws an IOException on a file still treated as wave, it calls closeWaveFile to rewrite
 * the header size fields before building the display strings. The companion functions use no
 * instance state.
 */
package com.brasara.android.pcmrecorder

import android.content.Context
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PCMPlayerItemManager {

    /**
     * Items in display order; oldPlayingIndex and playingIndex point into this list.
     */
    var data: MutableList<PCMPlayerItem> = mutableListOf()

    /**
     * Paths paired with items; remove and removeAll keep it in step with data, but nothing in this
     * class adds to it.
     */
    var playList: MutableList<String> = mutableListOf()

    /**
     * -1 means no item; otherwise it is the index playingIndex held before the latest path change.
     */
    var oldPlayingIndex: Int = -1
    /**
     * -1 means nothing selected. After a path that matches no item it equals data.size, which
     * checkPlayingIndex turns into 0.
     */
    var playingIndex: Int = -1

    fun add(item: PCMPlayerItem) {
        data.add(item)
    }

    fun remove(item: PCMPlayerItem): Boolean {
        // The && short-circuits, so playList is touched only when the item was in data, and the
        // result is true only if both lists held it.
        return data.remove(item) && playList.remove(item.path)
    }

    fun count(): Int {
        return data.size
    }

    fun removeAll() {
        data.clear()
        playList.clear()
    }

    fun getItem(index: Int): PCMPlayerItem? {
        // Returns null for an index at or past the end.
        return if (index < data.size) data[index] else null
    }

    fun setPlayingIndexFromPath(path: String?, isPlaying: Boolean) {
        // With an empty list both indices reset and no path lookup happens.
        if (data.isEmpty()) {
            oldPlayingIndex = -1
            playingIndex = -1
            return
        }
        if (!path.isNullOrEmpty()) {
            // Linear search by path; when nothing matches, the loop leaves index equal to
            // data.size. Example: with three items, the third item's path gives 2 and an unknown
            // path gives 3.
            var index = 0
            for (item in data) {
                if (item.path == path) break
                ++index
            }
            // Clears the flag of the previously playing item only when a different index is chosen
            // and the old index is still in range.
            if (playingIndex >= 0 && playingIndex != index &&
                playingIndex < data.size && data[playingIndex].isPlaying
            ) {
                data[playingIndex].isPlaying = false
            }
            // Guards the not-found case, where index equals data.size.
            if (index < data.size) {
                data[index].isPlaying = isPlaying
            }
            // Both indices are updated even when the path was not found, so playingIndex may sit
            // one past the end. Example: playingIndex 1 and the path of item 2 give
            // oldPlayingIndex 1 and playingIndex 2.
            oldPlayingIndex = playingIndex
            playingIndex = index
        } else if (playingIndex >= 0 && playingIndex < data.size) {
            data[playingIndex].isPlaying = isPlaying
        }
    }

    /**
     * Clears every flag but leaves both indices unchanged.
     */
    fun setRemoveAllPlayingIndex() {
        for (item in data) {
            item.isPlaying = false
        }
    }

    fun checkPlayingIndex() {
        // Only indices at or past the end are pulled back to 0; -1 is left alone.
        if (oldPlayingIndex >= data.size) oldPlayingIndex = 0
        if (playingIndex >= data.size)  playingIndex = 0
    }

    fun resetPlayingIndex() {
        oldPlayingIndex = -1
        playingIndex = -1
    }

    companion object {

        /**
         * Returns null on FileNotFoundException or NullPointerException. An IOException instead
         * yields an item marked corrupted that carries whatever values were read before the
         * failure.
         */
        fun createFromUri(context: Context, uri: Uri, name: String, created: Long, isSD: Boolean, isWide: Boolean): PCMPlayerItem? {
            val extractor = MediaExtractor()
            var format: MediaFormat? = null
            var mimeStr = ""
            var duration = 0L
            var fileSize = 0L
            var bitRate = 0

            var itemSamplingRate = 0
            var channels = 0
            // Starts true and changes only once a first track is found, so a failure before that
            // point leaves the file treated as wave for the repair step.
            var isWaveFile = true
            var isCorrupted = false

            try {
                // A null descriptor skips the block and yields an item whose size, duration and
                // format values are all zero.
                context.contentResolver.openFileDescriptor(uri, "r")?.use {
                    fileSize = it.statSize
                    extractor.setDataSource(it.fileDescriptor)
                    if (extractor.trackCount > 0) {
                        format = extractor.getTrackFormat(0)
                        // Wave detection uses the file name's extension, case-insensitive, not the
                        // format the extractor reports.
                        isWaveFile = name.endsWith(".wav", true)
                        if (isWaveFile) {
                            mimeStr = "WAV"
                            bitRate =
                                when (format!!.getInteger("pcm-encoding", AudioFormat.ENCODING_PCM_16BIT)) {
                                    AudioFormat.ENCODING_PCM_8BIT -> 8
                                    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
                                    AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 32
                                    else -> 16
                                }
                        } else {
                            // The extractor is released here because this early return skips the
                            // release after the try.
                            val mime = format!!.getString("mime") ?: run { extractor.release(); return null }
                            // Example: a mime of "audio/mpeg" splits into two parts and gives
                            // "mpeg"; a name ending in .m4a gives "AAC" whatever the mime.
                            val type = mime.split("/")
                            mimeStr = when {
                                name.endsWith(".m4a", true) -> "AAC"
                                type.size == 2 -> {
                                    type[1]
                                }
                                else -> {
                                    mime
                                }
                            }
                            // Converts bits per second to kbps with truncation, e.g. 128000 gives
                            // 128.
                            bitRate = format!!.getInteger("bitrate", 0) / 1000
                        }
                        // Truncates microseconds to whole seconds, e.g. 5999999 gives 5.
                        duration = format!!.getLong("durationUs", 0L) / 1000000
                        // MediaFormat getters without a default throw NullPointerException when
                        // the key is absent, and the catch below turns that into null.
                        itemSamplingRate = format!!.getInteger("sample-rate")
                        channels = format!!.getInteger("channel-count")
                    }
                }
            } catch (fileNotFoundException: FileNotFoundException) {
                // ファイルが参照できない
                extractor.release()
                return null
            } catch (ioException: IOException) {
                // The item is still built and stays flagged as corrupted unless the repair below
                // succeeds.
                isCorrupted = true
            } catch (npe: NullPointerException) {
                extractor.release()
                return null
            }
            extractor.release()

            // 壊れたwavファイルの修正
            if (isCorrupted && isWaveFile) {
                try {
                    // closeWaveFile returns true after writing both size fields or when it gets no
                    // descriptor, and either case clears the flag. The metadata gathered above is
                    // not re-read.
                    isCorrupted = !closeWaveFile(context, uri)
                } catch (securityException: SecurityException) {
                    // 修復できなければ破損扱いのまま
                } catch (ioException: IOException) {
                    // 修復できなければ破損扱いのまま
                }
            }

            // Divides by 1000 while the quotient exceeds 1, at most three times. Example: 2500000
            // becomes 2500 then 2.5, so "2.5 MB". Exactly 1000 stays "1000.0 B" because 1000/1000
            // is not greater than 1.
            var fSize = fileSize.toDouble()
            var rangeCount = 0
            while (true) {
                if (fSize / 1000 > 1) {
                    fSize /= 1000
                    ++rangeCount
                    if (rangeCount == 3) break
                } else {
                    break
                }
            }
            val sizeStr: String = when (rangeCount) {
                0 -> String.format(Locale.US, "%.1f B", fSize)
                1 -> String.format(Locale.US, "%.1f KB", fSize)
                2 -> String.format(Locale.US, "%.1f MB", fSize)
                else -> String.format(Locale.US, "%.1f GB", fSize)
            }

            // duration is in whole seconds. For example, 3725 gives totalMinutes 62, hours 1,
            // minutes 2 and seconds 5, so "01:02:05". Under an hour it gives "mm:ss".
            val totalMinutes = duration / 60
            val hours = totalMinutes / 60
            val seconds = duration % 60
            val minutes = totalMinutes % 60
            val createCalendar = Calendar.getInstance()
            createCalendar.timeInMillis = created
            // Calendar.getInstance and SimpleDateFormat both use the default time zone, so the
            // text follows the device setting.
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
            val createdString = sdf.format(createCalendar.time)
            val duStr = if (hours == 0L) {
                String.format(Locale.US, "%02d:%02d", minutes, seconds)
            } else {
                String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
            }

            // Uncommon rates use integer division, e.g. 22050 gives "22kHz". Each label ends with
            // a fullwidth slash so the channel count can follow directly.
            val samplingRateString = when (itemSamplingRate) {
                8000 -> "8kHz\uFF0F"
                16000 -> "16kHz\uFF0F"
                44100 -> "44.1kHz\uFF0F"
                48000 -> "48kHz\uFF0F"
                else -> "${itemSamplingRate / 1000}kHz\uFF0F"
            }

            // Short quality label: "44.1kHz／2ch" for a wave file, "128kbps／2ch" otherwise.
            val notDetailString = StringBuilder().apply {
                if (isWaveFile) {
                    append(samplingRateString)
                } else {
                    append(bitRate).append("kbps\uFF0F")
                }
                append(channels).append("ch")
            }

            // Full label, e.g. "WAV／16bit／44.1kHz／2ch"; for other files bitRate is in kbps, as in
            // "mpeg／128kbps／44.1kHz／2ch".
            val detailString = StringBuilder().apply {
                append(mimeStr).append("\uFF0F").append(bitRate)
                if (isWaveFile) {
                    append("bit\uFF0F")
                } else {
                    append("kbps\uFF0F")
                }
                append(samplingRateString).append(channels).append("ch")
            }

            val item = PCMPlayerItem(uri.toString(), name).also {
                it.size = fileSize
                it.sizeString = sizeStr
                it.time = duration
                it.timeString = duStr
                it.sampleRate = itemSamplingRate
                it.created = created
                it.createdString = createdString
                it.bitRate = bitRate
                it.channels = channels
                it.quality = if (isWide) detailString.toString() else notDetailString.toString()
                it.isPlaying = false
                it.isCorrupted = isCorrupted
                it.saveMode = if (isSD) PCM.SETTINGS.SAVE_MODE_SD_CARD else PCM.SETTINGS.SAVE_MODE_DEFAULT
            }

            return item
        }

        /**
         * Rewrites the RIFF size and data size fields of a wave header from the actual file
         * length. It returns false without writing when the header breaks the expected layout or
         * no data tag is found.
         */
        fun closeWaveFile(context: Context, uri: Uri): Boolean {
            val descriptor = context.contentResolver.openFileDescriptor(uri, "rw") ?: return true
            descriptor.use {
                val fileSize = it.statSize
                // The RIFF size counts everything after its own tag and size field, which take 8
                // bytes.
                val riffSize = fileSize - 8
                val dataChunkSize: Long

                // currentPos mirrors the stream offset so the data size field can later be
                // addressed absolutely.
                val dataChunkSizePosition = FileInputStream(it.fileDescriptor).use { fileInputStream ->
                    // "RIFF"
                    if (fileInputStream.read() != 82
                        || fileInputStream.read() != 73
                        || fileInputStream.read() != 70
                        || fileInputStream.read() != 70) {
                        return false // RIFFの記述がない。
                    }
                    // Checks run in file order, requiring a fmt size of exactly 16 and format ID
                    // 1. The fixed header ends at offset 36 when both skips are complete.
                    var currentPos = 4L

                    // RIFFチャンクデータサイズ（読み飛ばす)
                    currentPos += fileInputStream.skip(4L)

                    // WAVEがあるか
                    if (fileInputStream.read() != 87
                        || fileInputStream.read() != 65
                        || fileInputStream.read() != 86
                        || fileInputStream.read() != 69) {
                        return false // WAVEの記述がない
                    }
                    currentPos += 4

                    // FMTがあるか
                    if (fileInputStream.read() != 102
                        || fileInputStream.read() != 109
                        || fileInputStream.read() != 116
                        || fileInputStream.read() != 32) {
                        return false // FMTの記述がない
                    }
                    currentPos += 4

                    // FMTチャンクデータサイズ
                    if (fileInputStream.read() != 16 || fileInputStream.read() != 0
                        || fileInputStream.read() != 0 || fileInputStream.read() != 0) {
                        return false // FMTのサイズが予想外
                    }
                    currentPos += 4

                    // 音声フォーマットID
                    if (fileInputStream.read() != 1 || fileInputStream.read() != 0) {
                        return false // フォーマットIDが予想外
                    }
                    currentPos += 2

                    // チャンネル数、サンプリング周波数、バイトレート、ブロックサイズ、サンプルあたりビット数（読み飛ばし）
                    currentPos += fileInputStream.skip(14)

                    // dataチャンクを探す
                    while (true) {
                        // Scans byte by byte for the data tag. The block yields the offset of the
                        // tag's size field, or -1 at end of file.
                        val byte = fileInputStream.read()
                        if (byte == -1) { // ファイル終端
                            currentPos = -1
                            break
                        } else if (byte == 100) {
                            // Reads up to the first byte that does not continue "data", and counts
                            // each byte read.
                            val mismatch = intArrayOf(97, 116, 97).indexOfFirst { c -> fileInputStream.read() != c }
                            if (mismatch == -1) {
                                // Moves from the tag's first byte to the size field after the four
                                // tag bytes, and the break skips the increment below. E.g. a tag
                                // at 36 gives 40.
                                currentPos += 4
                                break
                            }
                            // A mismatch at index k consumed k+1 further bytes. With the increment
                            // below, currentPos stays equal to the offset of the next byte to
                            // read.
                            currentPos += mismatch + 1
                        }
                        ++currentPos
                    }

                    currentPos
                }

                if (dataChunkSizePosition < 0) {
                    return false
                }

                // Counts the bytes after the size field. Example: a 1000044-byte file with the
                // field at 40 gives 1000000, with riffSize 1000036.
                dataChunkSize = fileSize - (dataChunkSizePosition + 4)

                if (dataChunkSize < 0) {
                    return false
                }

                // fileChannelで修復すべき箇所を書き込みし、ファイルの修復をする
                FileOutputStream(it.fileDescriptor).use { descriptor ->
                    descriptor.channel.use { fileChannel ->
                        var buffer = ByteArray(4)
                        // Only the low 32 bits are written, least significant byte first, at
                        // offset 4 just after the RIFF tag.
                        buffer[0] = (riffSize and 0xFFL).toByte()
                        buffer[1] = (riffSize and 0xFF00L ushr 8).toByte()
                        buffer[2] = (riffSize and 0xFF0000L ushr 16).toByte()
                        buffer[3] = (riffSize and 0xFF000000L ushr 24).toByte()
                        // Absolute channel positioning does not depend on where reading left the
                        // descriptor.
                        fileChannel.position(4)
                        fileChannel.write(ByteBuffer.wrap(buffer))

                        buffer = ByteArray(4)
                        buffer[0] = (dataChunkSize and 0xFFL).toByte()
                        buffer[1] = (dataChunkSize and 0xFF00L ushr 8).toByte()
                        buffer[2] = (dataChunkSize and 0xFF0000L ushr 16).toByte()
                        buffer[3] = (dataChunkSize and 0xFF000000L ushr 24).toByte()
                        // The second write puts the data size at the offset found by the scan.
                        fileChannel.position(dataChunkSizePosition)
                        fileChannel.write(ByteBuffer.wrap(buffer))
                    }
                }
            }
            return true
        }
    }
}
