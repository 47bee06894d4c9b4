/*
 * Finds WAV entries in the MediaStore of every external volume whose relative path matches one of
 * two patterns, and copies each into a new entry under PCM.SETTINGS.DEFAULT_RELATIVE_PATH on the
 * same volume. The work runs on one background thread started by rebuildMediaStore. The volatile
 * mIsRebuilding flag keeps a second run out, and every loop polls it so cancelRebuildMediaStore
 * can stop the work. mContext must be set before a run starts. Progress and completion calls reach
 * the listener chosen by setOnPCMDBRebuildListener on the rebuild thread, not on the caller's
 * thread.
 */
package com.brasara.android.pcmrecorder

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException

object PCMDBRebuild {

	interface OnPCMDBRebuildListener {
		fun pcmDBRebuildOnProgress(message: String)
		fun pcmDBRebuildOnError()
		fun pcmDBRebuildOnCompletion()
	}

    /**
     * Read once at the start of each run; if it is null the run ends at once without any listener
     * call.
     */
    var mContext: Context? = null
	private var mCallback: OnPCMDBRebuildListener? = null
	private var rebuildThread: Thread? = null
	@Volatile
	var mIsRebuilding = false

	fun setOnPCMDBRebuildListener(context: Context?) {
		// A context that does not implement the listener leaves mCallback null, so runs proceed
		// with no progress or completion calls.
		mCallback = context as? OnPCMDBRebuildListener
	}

    /**
     * size is kept for the duplicate test and volumeName so the copy is inserted on the same
     * volume as its source.
     */
    private data class PcmData(val uri: Uri, val displayName: String, val size: Long, val volumeName: String)

	/**
	 * 拡張子wavのファイルをデータベースに再登録する
	 */
	private val rebuildRunnable = Runnable {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
		val mContext: Context = mContext ?: return@Runnable
		/**
		 * Testing and setting the flag under one lock lets only one runnable pass here even if two
		 * threads start close together.
		 */
		synchronized(this) {
			if (mIsRebuilding) {
				return@Runnable
			}
			mIsRebuilding = true
		}
		val fileList = arrayListOf<PcmData>()
		var cursor: Cursor? = null
		run {
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                "relative_path",
                "volume_name"
            )
			val selection = "relative_path LIKE ? AND mime_type LIKE ?"
			val selectionArgs = arrayOf("%PCMRECORDER%", "audio/%wav")
			// Each external volume is queried separately and all matches collect into one list; a
			// cursor lacking a needed column throws IllegalArgumentException, and the empty catch
			// skips that volume.
			for (volumeName in MediaStore.getExternalVolumeNames(mContext)) {
				val contentUri = MediaStore.Audio.Media.getContentUri(volumeName)
				cursor = mContext.contentResolver.query(
					contentUri, projection, selection, selectionArgs, null
				)
				cursor?.use { cursor ->
					try {
						val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
						val displayNameColumn =
							cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
						val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
						while (cursor.moveToNext()) {
							// Cancelling stops gathering but keeps the rows already listed; the
							// check after both queries then ends the run.
							if (!mIsRebuilding) {
								break
							}
							val id = cursor.getLong(idColumn)
							val displayName = cursor.getString(displayNameColumn)
							val size = cursor.getLong(sizeColumn)
                            val uri = ContentUris.withAppendedId(contentUri, id)
							fileList.add(PcmData(uri, displayName, size, volumeName))
						}
					} catch (e: IllegalArgumentException) {
					}
				}
			}
		}

		run {
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.RELATIVE_PATH,
                MediaStore.Audio.Media.VOLUME_NAME
            )
			val selection = "relative_path like ? and mime_type like ?"
			val selectionArgs = arrayOf("%Music/Recorder/%", "audio/%wav")
			for (volumeName in MediaStore.getExternalVolumeNames(mContext)) {
				val contentUri = MediaStore.Audio.Media.getContentUri(volumeName)
				cursor = mContext.contentResolver.query(
					contentUri, projection, selection, selectionArgs, null
				)
				cursor?.use { cursor ->
					try {
						val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
						val displayNameColumn =
							cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
						val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
						while (cursor.moveToNext()) {
							if (!mIsRebuilding) {
								break
							}
							val id = cursor.getLong(idColumn)
							val displayName = cursor.getString(displayNameColumn)
							val size = cursor.getLong(sizeColumn)
                            val uri = ContentUris.withAppendedId(contentUri, id)
							fileList.add(PcmData(uri, displayName, size, volumeName))
						}
					} catch (e: IllegalArgumentException) {
					}
				}
			}
		}

		/**
		 * A cancelled or empty search still reports completion, so the listener hears the end of
		 * every run that got past the lock.
		 */
		if (!mIsRebuilding || fileList.size == 0) {
			mCallback?.pcmDBRebuildOnCompletion()
			mIsRebuilding = false
			return@Runnable
		}
		/**
		 * Progress starts at zero of the total; with 3 files the messages run (0/3), (1/3), (2/3),
		 * (3/3).
		 */
		var text = "データベース再構築(0/" + fileList.size + ")"
		mCallback?.pcmDBRebuildOnProgress(text)

        /**
         * One 32 KiB buffer is reused for every copy in this run.
         */
        val buf = ByteArray(32768)
		var num = 0
		for (data in fileList) {
			if (!mIsRebuilding) {
				break
			}

			// 同名・同サイズのファイルが既にあれば登録済みとみなす
			var exist = false
			run {
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    "relative_path",
                    "volume_name"
                )
				// Looks for the target path and name on the source's volume; a row of equal size
				// there counts as already copied, which includes a source that already sits at
				// that path, and the file is skipped.
				val selection = "relative_path = ? and _display_name = ?"

				val selectionArgs = arrayOf<String?>(PCM.SETTINGS.DEFAULT_RELATIVE_PATH, data.displayName)
                val contentUri = MediaStore.Audio.Media.getContentUri(data.volumeName)
				cursor = mContext.contentResolver.query(
					contentUri, projection, selection, selectionArgs, null
				)
				cursor?.use { cursor ->
					try {
						val sizeColumn =
							cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
						while (cursor.moveToNext()) {
							if (cursor.getLong(sizeColumn) == data.size) {
								exist = true
								break
							}
						}
					} catch (e: IllegalArgumentException) {
					}
				}
			}

            // The count advances before the skip test, so skipped files still move progress
            // forward.
            num++
			text = "データベース再構築($num/" + fileList.size + ")"
			mCallback?.pcmDBRebuildOnProgress(text)
			if (exist) {
				continue
			}
			val values = ContentValues()
            values.put(
                MediaStore.Audio.Media.RELATIVE_PATH, PCM.SETTINGS.DEFAULT_RELATIVE_PATH
            )
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, data.displayName)
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav")
			// The entry stays pending while the copy runs; pending is cleared only if the copy
			// ran to its end, and otherwise the entry is deleted.
			values.put(MediaStore.Audio.Media.IS_PENDING, 1)
			// A SecurityException, IllegalStateException or IOException for one file is swallowed
			// and the loop goes on to the next file.
			try {
				val wavUri = mContext.contentResolver.insert(
					MediaStore.Audio.Media.getContentUri(data.volumeName), values
				)
				if (wavUri != null) {
					var fileSave = true
					BufferedOutputStream(mContext.contentResolver.openOutputStream(wavUri)).use { os ->
						BufferedInputStream(mContext.contentResolver.openInputStream(data.uri)).use { bi ->
							try {
								var readSize = 0
								while (true) {
									readSize = bi.read(buf)
									if (-1 == readSize) {
										break
									}
									// Cancelling mid-copy marks the copy unfinished, so the partly
									// written entry is deleted below.
									if (!mIsRebuilding) {
										fileSave = false
										break
									}
									os.write(buf, 0, readSize)
									os.flush()
								}
							} catch (e: IOException) {
								fileSave = false
							}
						}
					}
					if (fileSave) {
						values.clear()
						values.put(MediaStore.Audio.Media.IS_PENDING, 0)
						mContext.contentResolver.update(
							wavUri, values, null, null
						)
					} else {
						mContext.contentResolver.delete(wavUri, null, null)
					}
				}
			} catch (e: SecurityException) {
			} catch (e: IllegalStateException) {
			} catch (e: IOException) {
			}
		}
		/**
		 * Also reached after a cancel, so completion fires whether or not every file was handled;
		 * the flag is cleared only after the callback returns.
		 */
		mCallback?.pcmDBRebuildOnCompletion()
		mIsRebuilding = false
	}

	fun rebuildMediaStore() {
		// A running rebuild makes this call a no-op; a thread left from an earlier run is dropped
		// and replaced.
		if (mIsRebuilding) {
			return
		}
		rebuildThread?.let {
			if (it.isAlive) {
				it.interrupt()
			}
			rebuildThread = null
		}
		rebuildThread = Thread(rebuildRunnable)
		rebuildThread?.let {
			it.start()
		}
	}

	fun cancelRebuildMediaStore() {
		// Clearing the flag is what stops the work, because the query, per-file and copy loops all
		// poll it.
		mIsRebuilding = false
		rebuildThread?.let {
			if (it.isAlive) {
				it.interrupt()
			}
			rebuildThread = null
		}
	}

}
