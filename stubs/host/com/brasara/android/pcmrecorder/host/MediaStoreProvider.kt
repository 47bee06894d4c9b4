// Stands in for the device's MediaStore provider (authority "media"): one in-memory table over
// real files in the volume folders that Host made, for content://media/<volume>/audio/media[/id].
package com.brasara.android.pcmrecorder.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.util.WeakHashMap

class MediaStoreProvider : ContentProvider() {
    private val rows = mutableListOf<MutableMap<String, Any?>>()
    private var nextId = 1L
    private val openFiles = WeakHashMap<FileDescriptor, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(this) {
        val volume = uri.pathSegments[0]
        // Only volumes that Host mounted are accepted, so an insert on MediaStore.VOLUME_EXTERNAL
        // throws here, while the real provider files it on the primary volume.
        val root = Host.root(volume) ?: throw IllegalArgumentException("Volume $volume not found")
        val row = HashMap<String, Any?>()
        values?.keySet()?.forEach { put(row, it, values.get(it)) }
        val relativePath = (row[MediaColumns.RELATIVE_PATH] as? String ?: "Music/").removeSuffix("/") + "/"
        val mime = row[MediaColumns.MIME_TYPE] as? String ?: "audio/x-wav"
        val dir = File(root, relativePath).apply { mkdirs() }
        val file = File(dir, uniqueName(dir, withExtension(row[MediaColumns.DISPLAY_NAME] as? String ?: "audio", mime)))
        file.createNewFile()
        val now = System.currentTimeMillis() / 1000
        row.putAll(mapOf(MediaColumns._ID to nextId++, MediaColumns.RELATIVE_PATH to relativePath,
            MediaColumns.MIME_TYPE to mime, MediaColumns.VOLUME_NAME to volume,
            MediaColumns.DATE_ADDED to now, MediaColumns.DATE_MODIFIED to now, MediaColumns.SIZE to 0L))
        row.putIfAbsent(MediaColumns.IS_PENDING, 0L)
        setFile(row, file)
        rows += row
        return ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume), row[MediaColumns._ID] as Long)
    }

    /**
     * sortOrder is ignored and rows come back in insertion order, unlike MediaStore, which applies
     * it as an ORDER BY.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = synchronized(this) {
        val found = match(uri, selection, selectionArgs)
        val columns = projection ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        MatrixCursor(columns).apply {
            for (row in found) {
                row[MediaColumns.SIZE] = File(row[DATA] as String).length()
                addRow(columns.map { row[it] })
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        synchronized(this) {
            val found = match(uri, selection, selectionArgs)
            for (row in found) {
                for (key in values?.keySet().orEmpty()) {
                    if (key == MediaColumns.DISPLAY_NAME) rename(row, values!!.getAsString(key)) else put(row, key, values!!.get(key))
                }
                row[MediaColumns.DATE_MODIFIED] = System.currentTimeMillis() / 1000
            }
            found.size
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = synchronized(this) {
        val found = match(uri, selection, selectionArgs)
        found.forEach { File(it[DATA] as String).delete() }
        rows.removeAll { row -> found.any { it === row } }
        found.size
    }

    /**
     * Always null, where MediaStore gives the MIME type of an item Uri.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        remember(pfd.fileDescriptor, file)
        return pfd
    }

    internal fun remember(fd: FileDescriptor, file: File) {
        synchronized(openFiles) { openFiles[fd] = file }
    }

    /** The file behind an item Uri, or null. */
    fun fileOf(uri: Uri): File? = synchronized(this) {
        if (uri.lastPathSegment?.toLongOrNull() == null) null else match(uri, null, null).firstOrNull()?.let { File(it[DATA] as String) }
    }

    /** The file opened through openFile that fd belongs to, or null. */
    fun fileOf(fd: FileDescriptor): File? = synchronized(openFiles) { openFiles[fd] }

    /** A copy of every row, with the file's path under "_data". */
    fun entries(): List<Map<String, Any?>> = synchronized(this) {
        rows.map { row -> HashMap(row).also { it[MediaColumns.SIZE] = File(row[DATA] as String).length() } }
    }

    private fun match(uri: Uri, selection: String?, selectionArgs: Array<String>?): List<MutableMap<String, Any?>> {
        val volume = uri.pathSegments.firstOrNull()
        val id = uri.lastPathSegment?.toLongOrNull()
        val test = parse(selection, selectionArgs)
        return rows.filter {
            // A row matches only its own volume name, so "external" finds nothing, whereas
            // MediaStore reads it as all external volumes together.
            it[MediaColumns.VOLUME_NAME] == volume && (id == null || it[MediaColumns._ID] == id) && test(it)
        }
    }

    /** Terms "column = ?" or "column LIKE ?" joined by AND. */
    private fun parse(selection: String?, args: Array<String>?): (Map<String, Any?>) -> Boolean {
        if (selection.isNullOrBlank()) return { true }
        var next = 0
        // Any other SQL in a selection throws IllegalArgumentException here, where MediaStore
        // hands the selection to SQLite.
        val tests = selection.trim().split(Regex("\\s+and\\s+", RegexOption.IGNORE_CASE)).map { term ->
            val m = TERM.matchEntire(term.trim()) ?: throw IllegalArgumentException("Unsupported selection: $selection")
            val (column, op) = m.destructured
            val value = args!![next++]
            val like = Regex(value.split("%").joinToString(".*") { part ->
                part.split("_").joinToString(".") { Regex.escape(it) }
            }, RegexOption.IGNORE_CASE)
            val test: (Map<String, Any?>) -> Boolean = { row ->
                val s = row[column]?.toString()
                if (op == "=") s == value else s != null && like.matches(s)
            }
            test
        }
        return { row -> tests.all { it(row) } }
    }

    private fun rename(row: MutableMap<String, Any?>, name: String?) {
        if (name.isNullOrEmpty()) return
        val old = File(row[DATA] as String)
        val file = File(old.parentFile, uniqueName(old.parentFile!!, withExtension(name, row[MediaColumns.MIME_TYPE] as String), old.name))
        if (file == old || old.renameTo(file)) setFile(row, file)
    }

    private fun setFile(row: MutableMap<String, Any?>, file: File) {
        row[DATA] = file.path
        row[MediaColumns.DISPLAY_NAME] = file.name
        row[MediaColumns.TITLE] = file.name.substringBeforeLast('.')
    }

    /** Numbers are kept as Long, as SQLite gives them back. */
    private fun put(row: MutableMap<String, Any?>, key: String, value: Any?) {
        row[key] = when (value) {
            is Boolean -> if (value) 1L else 0L
            is Int, is Short, is Byte -> (value as Number).toLong()
            else -> value
        }
    }

    /** Like MediaStore, a name gets the extension of its MIME type when it lacks it. */
    private fun withExtension(name: String, mime: String): String {
        val ext = EXTENSIONS[mime] ?: return name
        return if (name.endsWith(".$ext", true)) name else "$name.$ext"
    }

    /** Like MediaStore, a taken name becomes "name (1).ext", "name (2).ext" and so on. */
    private fun uniqueName(dir: File, name: String, own: String? = null): String {
        var candidate = name
        var n = 0
        while (candidate != own && File(dir, candidate).exists()) {
            n++
            candidate = if ('.' in name) "${name.substringBeforeLast('.')} ($n).${name.substringAfterLast('.')}" else "$name ($n)"
        }
        return candidate
    }

    companion object {
        private const val DATA = "_data"
        private val TERM = Regex("(\\w+)\\s*(=|(?i:like))\\s*\\?")
        private val EXTENSIONS = mapOf("audio/x-wav" to "wav", "audio/wav" to "wav", "audio/mp4a-latm" to "m4a", "audio/mp4" to "m4a")
    }
}
