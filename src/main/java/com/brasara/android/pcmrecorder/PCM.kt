/*
 * Shared helpers and constant tables for a recorder app. The companion object picks a storage
 * directory (the app-specific external files dir, or the music dir on a mounted removable volume
 * when the SD preference is on), measures free space there with StatFs, and turns free bytes into
 * a recording length in seconds. It also reads recording settings stored as strings in the default
 * SharedPreferences and splits file paths into names, titles and suffixes. The nested classes hold
 * preference keys, intent actions, status, service, permission and error codes that other code
 * passes around as plain strings and ints.
 */
package com.brasara.android.pcmrecorder

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import java.io.File

class PCM {

    companion object {
        /**
         * Computed on each read: the external storage root with a PCMRECORDER folder appended, or
         * null when that root is null.
         */
        val legacyExternalStorage: String? get() = Environment.getExternalStorageDirectory()?.let { "${it.absolutePath}${File.separator}PCMRECORDER" }

        /**
         * Returns the bytes available to the app minus a 16384-byte reserve. Returns -1 when the
         * context is null, no path resolves, or StatFs rejects the path. The result can be negative
         * when less than 16384 bytes are available.
         */
        fun getCurrentFreeSpace(context: Context?): Long {
            if (context == null) {
                return -1
            }
            // The default target is the app-specific external files directory, which is null when
            // that storage is unavailable.
            val rootPath = context.getExternalFilesDir(null)?.absolutePath
            val rootPathNew = try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                // The code looks for a removable volume only when the SD preference is on;
                // otherwise rootPath is used unchanged.
                if (preferences.getBoolean(SETTINGS.KEY_SAVE_AT_SD, false)) {
                    val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    var sdCardVolume: StorageVolume? = null
                    // The first volume that is both removable and mounted is taken, and any later
                    // ones are ignored.
                    for (storageVolume:StorageVolume in sm.storageVolumes) {
                        if (storageVolume.isRemovable && (storageVolume.state == Environment.MEDIA_MOUNTED)) {
                            sdCardVolume = storageVolume
                            break
                        }
                    }
                    // A volume without a uuid can't be matched to a path, so the default directory
                    // is kept.
                    if (sdCardVolume != null && sdCardVolume.uuid != null) {
                        var tmp = rootPath
                        // Each app music directory whose path contains the volume uuid, compared
                        // ignoring case, replaces tmp, so the last match wins. With no match, tmp
                        // stays rootPath.
                        for (p:File in context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC)) {
                            if (p.absolutePath.contains(sdCardVolume.uuid!!, true)) {
                                tmp = p.absolutePath
                            }
                        }
                        tmp
                    } else {
                        rootPath
                    }
                } else {
                    rootPath
                }
            } catch (e: NullPointerException) {
                null
            }
            return if (rootPathNew.isNullOrEmpty()) {
                -1
            } else try {
                val sf = StatFs(rootPathNew)
                // For example, 1000 available blocks of 4096 bytes give 4,096,000 - 16384 = 4,079,616.
                sf.availableBlocksLong * sf.blockSizeLong - 16384
            } catch (e:IllegalArgumentException) {
                -1
            }
        }

        /**
         * Same calculation as getCurrentFreeSpace, but for a path the caller chooses: available
         * bytes minus the 16384-byte reserve. Returns -1 for a null path or when StatFs rejects
         * the path.
         */
        fun getAvailableMemoryAt(path: String?) : Long {
            return if (path != null) {
                try {
                    val sf = StatFs(path)
                    sf.availableBlocksLong * sf.blockSizeLong - 16384
                } catch (e:IllegalArgumentException) {
                    -1
                }
            } else -1
        }

        /**
         * Converts free bytes into whole seconds of uncompressed audio at sampleRate × channels ×
         * bytePerSample bytes per second, with integer division rounding down. For example,
         * 10,584,000 bytes at 44100 Hz, 1 channel and 2 bytes per sample give 10,584,000 / 88,200
         * = 120. Any result under 30 seconds is reported as -1, and so is a negative freeMemory
         * such as -1, which divides to 0.
         */
        fun getRecordTime(freeMemory: Long, sampleRate: Int, channels: Int, bytePerSample: Int ): Long {
            val recordTime = freeMemory / (sampleRate * channels * bytePerSample)
            return if (recordTime < 30) {
                -1
            } else {
                recordTime
            }
        }

        /**
         * Same rule as getRecordTime for a compressed stream, where bytes per second are
         * channelCount × bitRate / 8. At 128000 bit/s mono that is 16000, so 480,000 bytes give 30
         * while 479,999 give 29, which becomes -1.
         */
        fun getRecordTimeBitrate(freeMemory: Long, bitRate: Int, channelCount: Int): Long {
            val recordTime = freeMemory / (channelCount * bitRate / 8)
            return if (recordTime < 30) {
                -1
            } else {
                recordTime
            }
        }

        /**
         * 録音設定を取得する
         */
        fun getSettingsRecordingFormat(context: Context?): Int {
            // The preference is stored as a string and parsed with toInt. A missing key or a null
            // context gives the default, while a stored string that isn't a decimal integer makes
            // toInt throw NumberFormatException.
            return if (context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                preferences.getString(SETTINGS.KEY_RECORD_FORMAT, null)?.toInt() ?: SETTINGS.DEFAULT_RECORD_FORMAT
            } else {
                SETTINGS.DEFAULT_RECORD_FORMAT
            }
        }

        /**
         * Same string-to-int lookup as getSettingsRecordingFormat, falling back to
         * DEFAULT_BIT_RATE.
         */
        fun getSettingsBitRate(context: Context?): Int {
            return if (context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                preferences.getString(SETTINGS.KEY_RECORD_BIT_RATE, null)?.toInt() ?: SETTINGS.DEFAULT_BIT_RATE
            } else {
                SETTINGS.DEFAULT_BIT_RATE
            }
        }

        /**
         * Same lookup, falling back to DEFAULT_SAMPLE_RATE.
         */
        fun getSettingsSampleRate(context: Context?): Int {
            return if (context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                preferences.getString(SETTINGS.KEY_RECORD_SAMPLE_RATE, null)?.toInt() ?: SETTINGS.DEFAULT_SAMPLE_RATE
            } else {
                SETTINGS.DEFAULT_SAMPLE_RATE
            }
        }

        /**
         * Same lookup, falling back to DEFAULT_QNT_BITS.
         */
        fun getSettingsQntBits(context: Context?): Int {
            return if (context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                preferences.getString(SETTINGS.KEY_RECORD_QNT_BITS, null)?.toInt() ?: SETTINGS.DEFAULT_QNT_BITS
            } else {
                SETTINGS.DEFAULT_QNT_BITS
            }
        }

        /**
         * Same lookup, falling back to DEFAULT_CHANNELS.
         */
        fun getSettingsChannels(context: Context?): Int {
            return if (context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                preferences.getString(SETTINGS.KEY_RECORD_CHANNELS, null)?.toInt() ?: SETTINGS.DEFAULT_CHANNELS
            } else {
                SETTINGS.DEFAULT_CHANNELS
            }
        }

        /**
         * Resolves the PCMRECORDER folder inside a document tree. It returns the tree root itself
         * when the root already has that name, otherwise an existing child directory of that name,
         * otherwise a newly created one. Returns null when the tree Uri gives no DocumentFile or
         * createDirectory returns null.
         */
        fun getPCMDocumentFile(context: Context, treeUri: Uri): DocumentFile? {
            val rootPath = DocumentFile.fromTreeUri(context, treeUri) ?: return null
            return if ("PCMRECORDER" == rootPath.name) {
                rootPath
            } else {
                if (rootPath.findFile("PCMRECORDER") != null) {
                    val pcmDirectory = rootPath.findFile("PCMRECORDER")
                    // When a child named PCMRECORDER exists but isn't a directory, a new directory
                    // with that name is requested instead.
                    if (pcmDirectory == null || pcmDirectory.isDirectory)
                        rootPath.findFile("PCMRECORDER") else rootPath.createDirectory("PCMRECORDER")
                } else {
                    rootPath.createDirectory("PCMRECORDER")
                }
            }
        }

        /**
         * Returns everything from the last dot onward, dot included: "take.wav" gives ".wav" and
         * "a.tar.gz" gives ".gz". A string with no dot gives null. The whole string is searched,
         * so "dir.v1/file" gives ".v1/file".
         */
        fun getSuffix(fileName: String?): String? {
            if (fileName == null)
                return null
            val point = fileName.lastIndexOf(".")
            return if (point != -1) {
                fileName.substring(point)
            } else
                null
        }

        /**
         * Returns the text after the last separator, so "/music/take.wav" gives "take.wav". A path
         * with no separator is returned whole, and a trailing separator gives an empty string.
         */
        fun getFileName(filePath: String?): String? {
            return if (filePath == null) {
                null
            } else {
                val title =
                    filePath.split(Regex(File.separator))
                title[title.size - 1]
            }
        }

        /**
         * Like getFileName, but cuts the name at its last dot, so "/music/take.v2.wav" gives
         * "take.v2". A name without a dot gives null rather than the bare name, and PCMConverter
         * stops without output on that null.
         */
        fun getFileTitle(filePath: String?): String? {
            return if (filePath == null)
                null
            else {
                val title =
                    filePath.split(Regex(File.separator))
                title[title.size - 1].let {
                    val point = it.lastIndexOf(".")
                    if (point != -1) {
                        it.substring(0, point)
                    } else
                        null
                }
            }
        }

        /**
         * Clears every preference except the SD storage Uri, which is read first and written back
         * in the same edit. Returns that Uri, or null if it is unset or the context is null. apply
         * updates memory at once and writes to disk asynchronously.
         */
        fun resetAllSettings(context: Context?): String? {
            return if (context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val storageUri = preferences.getString(SETTINGS.KEY_SAVE_AT_SD_URI, null)
                with (preferences.edit()) {
                    clear()
                    putString(SETTINGS.KEY_SAVE_AT_SD_URI, storageUri)
                    apply()
                }
                storageUri
            } else
                null
        }

        /**
         * Keeps a 32768-byte margin and caps the result at MAX_RECORDING_MEMORY. For example,
         * 100,032,768 available gives 100,000,000, while any input below 32768 comes out negative.
         */
        fun getMaxRecordMemory(availableMemory: Long): Long {
            val remainderMemory = availableMemory - 32768
            return if (remainderMemory >= MAX_RECORDING_MEMORY) MAX_RECORDING_MEMORY else remainderMemory
        }

        const val CHANNEL_ID = "com.brasara.android.pcmrecorder"
        /**
         * Upper bound in bytes returned by getMaxRecordMemory.
         */
        const val MAX_RECORDING_MEMORY = 3810240000L
    }

    /**
     * Preference keys and default values; the getSettings methods return the defaults when a key
     * is unset.
     */
    class SETTINGS {
        companion object {
            const val DEBUG_MODE = 0

            const val DEFAULT_RELATIVE_PATH  = "Music/Recorder/"

            const val DEFAULT_RECORD_FORMAT  = 0

            const val DEFAULT_BIT_RATE       = 128000
            const val DEFAULT_SAMPLE_RATE    = 44100
            const val DEFAULT_QNT_BITS       = 16
            const val DEFAULT_CHANNELS       = 1

            // MIC LEVEL
            const val DEFAULT_MIC_LEVEL      = 2
            const val KEY_MIC_LEVEL_ON       = "KEY_MIC_LEVEL_ON"

            const val SAVE_MODE_DEFAULT      = 0
            const val SAVE_MODE_SD_CARD      = 1

            const val KEY_SAVE_AT_SD         = "KEY_SAVE_AT_SD"
            const val KEY_SAVE_AT_SD_URI     = "KEY_SAVE_AT_SD_URI"
            // Player
            const val PLAYER_SELECTED_INDEX  = "PLAYER_SELECTED_INDEX"
            const val KEY_PLAYER_SORT        = "KEY_PLAYER_SORT"
            const val KEY_PLAYER_LOOP        = "KEY_PLAYER_LOOP"
            const val KEY_PLAYER_SPEED       = "KEY_PLAYER_SPEED" // MEDIA PLAYER
            // Recording
            const val KEY_EDIT_TITLE_FINISH  = "KEY_EDIT_TITLE_FINISH"
            const val KEY_RECORD_MIC_LEVEL   = "KEY_RECORD_MIC_LEVEL"

            const val KEY_RECORD_FORMAT      = "KEY_RECORD_FORMAT"

            const val KEY_RECORD_BIT_RATE    = "KEY_RECORD_BIT_RATE"
            const val KEY_RECORD_SAMPLE_RATE = "KEY_RECORD_SAMPLE_RATE"
            const val KEY_RECORD_QNT_BITS    = "KEY_RECORD_QNT_BITS"
            const val KEY_RECORD_CHANNELS    = "KEY_RECORD_CHANNELS"

            const val KEY_UNLOCK_AAC         = "KEY_UNLOCK_AAC"
        }
    }

    class ACTION {
        companion object {
            const val RECORD                  = "com.brasara.android.action.RECORD"
            const val RECORD_STOP             = "com.brasara.android.action.RECORD_STOP"
            const val PLAY                    = "com.brasara.android.action.PLAY"
        }
    }

    /**
     * Status codes grouped by range: 10 to 31 general, 120 to 128 recording, 221 to 227 player,
     * 250 to 253 file moves and 254 to 260 rebuild.
     */
    class STATUS {
        companion object {
            const val NULL                    = 0
            const val SUCCESS_CREATE_FILE     = 10
            const val BIND_SERVICE            = 20
            const val REFRESH_RECORD_UI       = 30
            const val REFRESH_PLAYER_UI       = 31
            const val RECORD_REQUEST_START    = 120
            const val RECORD_RECORDING        = 121
            const val RECORD_PAUSING          = 122
            const val RECORD_STOP             = 123
            const val RECORD_STOP_AND_EDIT    = 124
            const val RECORD_REQUEST_SET      = 128
            const val PLAYER_PLAYING          = 221
            const val PLAYER_PAUSING          = 222
            const val PLAYER_STOP             = 223
            const val PLAYER_SEEK_CHANGE      = 224
            const val PLAYER_SPEED_CHANGE     = 226
            const val PLAYER_LOOP_CHANGE      = 227
            // StatusMigrate
            const val FILE_MOVE_START         = 250
            const val FILE_MOVE_IN            = 251
            const val FILE_MOVE_COMPLETION    = 252
            const val FILE_MOVE_SUSPENDED     = 253
            // Rebuild
            const val REBUILD_PROGRESS        = 254
            const val REBUILD_COMPLETION      = 255
            const val REBUILD_ERROR           = 256
            const val REBUILD_LOADING         = 260
        }
    }


    /**
     * Service command codes: 5xx recording, 6xx player and 7xx migration and rebuild.
     */
    class SERVICE {
        companion object {
            const val RECORD_START            = 500
            const val RECORD_STOP             = 501
            const val PLAYER_START            = 600
            const val PLAYER_STOP             = 601
            const val PLAYER_SPEED            = 602
            const val PLAYER_LOOP             = 603
            const val MIGRATE_START           = 700
            const val REBUILD_START           = 701
            const val REBUILD_CANCEL          = 702
        }
    }


    /**
     * Permission request codes, in the 900s so they don't overlap the other code tables.
     */
    class PERMISSION {
        companion object {
            const val WRITE_EXTERNAL_STORAGE  = 901
            const val READ_PHONE_STATE        = 902
            const val READ_EXTERNAL_STORAGE   = 903
            const val POST_NOTIFICATIONS      = 904
            const val ALL                     = 999
        }
    }


    /**
     * Error codes are negative and grouped by tens: -1 to -3 access and space, -1x recording, -2x
     * player.
     */
    class ERROR {
        companion object {
            const val UNAUTHORIZED            = -1
            const val UNAUTHORIZED_READ       = -2
            const val NO_CAPACITY             = -3

            const val RECORD_UNKNOWN          = -10
            const val NOW_RECORDING           = -11

            const val PLAYER_NO_LIST          = -20
            const val PLAYER_UNKNOWN          = -21
        }
    }

}
