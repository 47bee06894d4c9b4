// Plays the host's parts that Robolectric lacks, for the start and the tests: mounted storage
// volumes with free space, MediaStore's provider, and starting/binding the app's services.
package com.brasara.android.pcmrecorder.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.ConcurrentHashMap

/** The entry point; needs the shadows of HostShadows.kt registered. */
object Host {
    const val PRIMARY = MediaStore.VOLUME_EXTERNAL_PRIMARY

    private var app: Application? = null
    private val roots = LinkedHashMap<String, File>()
    private lateinit var base: File

    /** The MediaStore provider stand-in of the current install. */
    lateinit var provider: MediaStoreProvider
        private set

    internal val installed get() = app != null && app === RuntimeEnvironment.getApplication()

    /** Call once per test (or at the start) before the app runs; a second call for the same application does nothing. */
    fun install(application: Application) {
        if (application === app && installed) return
        app = application
        roots.clear()
        HostServices.clear()
        base = RuntimeEnvironment.getTempDirectory().create("host-storage").toFile()
        val primary = File(base, "emulated/0")
        ShadowEnvironment.setExternalStorageDirectory(primary.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        addVolume(PRIMARY, primary, 8L shl 30) { it.setIsPrimary(true).setIsEmulated(true) }
        provider = Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media").get()
    }

    /** Mounts a removable volume (an SD card); returns its MediaStore volume name, e.g. "1234-abcd". */
    fun addRemovableVolume(uuid: String = "1234-ABCD", freeBytes: Long = 4L shl 30): String {
        val name = uuid.lowercase()
        addVolume(name, File(base, uuid), freeBytes) { it.setIsPrimary(false).setIsRemovable(true).setFsUuid(uuid) }
        return name
    }

    private fun addVolume(name: String, root: File, freeBytes: Long, setup: (StorageVolumeBuilder) -> StorageVolumeBuilder) {
        root.mkdirs()
        roots[name] = root
        val volume = setup(StorageVolumeBuilder(name, root, name, Process.myUserHandle(), Environment.MEDIA_MOUNTED)).build()
        shadowOf(app!!.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        val blocks = (freeBytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(root, blocks * 2, blocks, blocks)
    }

    /** The folder of a MediaStore volume, or null when it is not mounted. */
    fun root(volume: String = PRIMARY): File? = roots[volume]

    /** The app's external files dir on each mounted volume, primary first. */
    internal fun filesDirs(type: String?): Array<File> = roots.values.map { root ->
        File(root, "Android/data/${app!!.packageName}/files" + (type?.let { "/$it" } ?: "")).apply { mkdirs() }
    }.toTypedArray()

    /** Adds a WAV file holding [seconds] of a 440 Hz tone to MediaStore; returns its Uri. */
    fun putWav(name: String, seconds: Double = 2.0, sampleRate: Int = 44100, channels: Int = 1, bits: Int = 16,
               volume: String = PRIMARY, relativePath: String = "Music/Recorder/"): Uri {
        val uri = provider.insert(MediaStore.Audio.Media.getContentUri(volume), ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav")
        })
        WavInfo.write(provider.fileOf(uri)!!, seconds, sampleRate, channels, bits)
        return uri
    }

    /** Every MediaStore row (columns as MediaStore names them, the file's path under "_data"). */
    fun entries(): List<Map<String, Any?>> = provider.entries()

    /** The file behind a file: or content: Uri, or null. */
    fun fileOf(uri: Uri): File? = when (uri.scheme) {
        null, "file" -> uri.path?.let(::File)
        "content" -> if (installed) provider.fileOf(uri) else null
        else -> null
    }

    internal fun fileOf(fd: FileDescriptor): File? = if (installed) provider.fileOf(fd) else null

    /** The running instance of a service class, or null. */
    fun <T : Service> service(cls: Class<T>): T? = HostServices.running(cls.name)?.let(cls::cast)

    internal val application get() = app!!
}

/**
 * Android's part in starting and binding services: one instance per class, created on the first
 * start or bind, destroyed once it is neither started nor bound. Callbacks run on the main looper.
 */
internal object HostServices {
    private class Running(val service: Service) {
        var started = false
        var startId = 0
        var binder: IBinder? = null
    }

    private val running = ConcurrentHashMap<String, Running>()
    private val bound = ConcurrentHashMap<ServiceConnection, String>()

    fun clear() {
        running.clear()
        bound.clear()
    }

    fun running(name: String): Service? = running[name]?.service

    /** The service class an explicit intent names, or null when it is not one of the app's services. */
    private fun serviceClass(intent: Intent): Class<out Service>? {
        val cls = try {
            Class.forName(intent.component?.className ?: return null)
        } catch (e: ClassNotFoundException) {
            return null
        }
        return if (Service::class.java.isAssignableFrom(cls)) cls.asSubclass(Service::class.java) else null
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun ensure(cls: Class<out Service>): Running {
        running[cls.name]?.let { return it }
        val service = cls.getDeclaredConstructor().newInstance()
        val app = Host.application
        ReflectionHelpers.callInstanceMethod<Any>(Service::class.java, service, "attach",
            from(Context::class.java, app.baseContext), from(Class.forName("android.app.ActivityThread"), null),
            from(String::class.java, cls.name), from(IBinder::class.java, null),
            from(Application::class.java, app), from(Any::class.java, null))
        return Running(service).also {
            running[cls.name] = it
            service.onCreate()
        }
    }

    private fun destroyIfIdle(name: String) {
        val r = running[name] ?: return
        if (!r.started && !bound.containsValue(name)) {
            running.remove(name)
            r.service.onDestroy()
        }
    }

    fun start(intent: Intent): Boolean {
        val cls = serviceClass(intent) ?: return false
        post {
            val r = ensure(cls)
            r.started = true
            r.service.onStartCommand(intent, 0, ++r.startId)
        }
        return true
    }

    /** Null when the intent is not for one of the app's services. */
    fun stop(intent: Intent): Boolean? {
        val cls = serviceClass(intent) ?: return null
        post {
            running[cls.name]?.started = false
            destroyIfIdle(cls.name)
        }
        return running[cls.name]?.started == true
    }

    fun bind(intent: Intent, conn: ServiceConnection): Boolean {
        val cls = serviceClass(intent) ?: return false
        bound[conn] = cls.name
        post {
            if (bound[conn] != cls.name) return@post
            val r = ensure(cls)
            if (r.binder == null) r.binder = r.service.onBind(intent)
            r.binder?.let { conn.onServiceConnected(ComponentName(Host.application.packageName, cls.name), it) }
        }
        return true
    }

    fun unbind(conn: ServiceConnection): Boolean {
        val name = bound.remove(conn) ?: return false
        post { destroyIfIdle(name) }
        return true
    }
}
