/*
 * An HttpServer on a free local port serves the version JSON and the APK from two volatile fields,
 * and the manifest meta-data is rewritten to point at it. Each test taps the update button, then
 * reads the status text, the started activities and the updates cache folder.
 */
package io.nordeza.transcof

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update button and the resumed install, against an update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts served requests, so a test can show that a step made no network call.
     */
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Volatile because the server's threads read what the test thread publishes.
     */
    @Volatile private var versionJson = ""
    @Volatile private var apk = ByteArray(0)

    @Before
    fun startServer() {
        server.createContext("/version.json") { it.reply(versionJson.toByteArray()) }
        server.createContext("/transcof.apk") { it.reply(apk) }
        server.start()
        // The manifest's update addresses, pointed at this server.
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
        metaData.putString("io.nordeza.transcof.UPDATE_METADATA_URL", "http://127.0.0.1:${server.address.port}/version.json")
        metaData.putString("io.nordeza.transcof.UPDATE_APK_URL", "http://127.0.0.1:${server.address.port}/transcof.apk")
        // Install permission is granted by default; one test revokes it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps its paths per authority for the process; each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun HttpExchange.reply(body: ByteArray) {
        requests.incrementAndGet()
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /**
     * Sets the APK and writes version JSON carrying the file's own SHA-256 in hex unless a digest
     * is passed. The default versionCode is 59; a published 58 is reported as up to date.
     */
    private fun publish(file: ByteArray, code: Long = 59L, applicationId: String = "io.nordeza.transcof", sha256: String? = null) {
        apk = file
        val digest = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        versionJson = JSONObject().put("version", "2.5.2").put("versionCode", code)
            .put("applicationId", applicationId).put("sha256", sha256 ?: digest).toString()
    }

    /** A manifest-only APK, made by aapt as the release build would carry the package and code. */
    private fun apkOf(packageName: String, versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode" />""")
        val output = File(dir, "update.apk")
        // Needs aapt on the path and the framework resources at that file; a non-zero exit fails
        // the test.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", output.path)
            .inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return output.readBytes()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Waits until the button is enabled again, which marks the updater as no longer busy, then
     * returns the status.
     */
    private fun MainActivity.tapUpdate(): String {
        val button = findViewById<Button>(R.id.btnUpdate)
        button.performClick()
        awaitMain { button.isEnabled }
        return findViewById<TextView>(R.id.textUpdateStatus).text.toString()
    }

    /**
     * Downloaded files land in cache/updates; an absent folder counts as empty.
     */
    private fun updateFiles() = File(app.cacheDir, "updates").listFiles().orEmpty().toList()

    @Test
    fun aTapDownloadsTheVerifiedUpdateAndOpensTheInstaller() {
        publish(apkOf("io.nordeza.transcof", 59))
        assertEquals("Version téléchargée · confirmez maintenant Installer.", launch().get().tapUpdate())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a FileProvider content URI, the APK MIME type and read
        // permission, not a file path.
        assertEquals("content://io.nordeza.transcof.updates/updates/transcof.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, updateFiles().single().readBytes())
    }

    @Test
    fun onlyAnArchiveOfTheNewerPublishedVersionIsTaken() {
        val activity = launch().get()
        // A published versionCode of 58 is reported as up to date.
        publish(apkOf("io.nordeza.transcof", 58), code = 58L)
        assertEquals("Application à jour · version 2.5.1", activity.tapUpdate())
        publish(apkOf("io.nordeza.transcof", 60))
        // A published 59 whose archive declares 60 is refused and leaves no file and no installer.
        assertEquals("Mise à jour impossible : version APK incohérente", activity.tapUpdate())
        assertEquals(emptyList<File>(), updateFiles())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun refusedUpdatesSayWhyAndLeaveNoFile() {
        val activity = launch().get()
        val release = apkOf("io.nordeza.transcof", 59)
        // Each pair republishes one mismatch: a wrong digest, another published application id, or
        // an archive of another package.
        val refusals = listOf(
            { publish(release, sha256 = "0".repeat(64)) } to "contrôle de sécurité du fichier refusé",
            { publish(release, applicationId = "com.example.other") } to "application publiée incompatible",
            { publish(apkOf("com.example.other", 59)) } to "APK téléchargé incompatible"
        )
        for ((publishRefused, reason) in refusals) {
            publishRefused()
            assertEquals("Mise à jour impossible : $reason", activity.tapUpdate())
            // Every refusal leaves the cache folder empty.
            assertEquals(emptyList<File>(), updateFiles())
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aPendingFileWaitsForThePermissionThenResumeOpensTheInstallerWithoutNetwork() {
        // Without install permission, the updater keeps the checked file and sends the user to
        // this package's unknown-sources settings page.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        publish(apkOf("io.nordeza.transcof", 59))
        val controller = launch()
        assertEquals("Autorisez TRANSCOF à installer sa mise à jour.", controller.get().tapUpdate())
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:io.nordeza.transcof", settings.data.toString())
        // The request count is noted here; the later taps and resumes must not raise it.
        val served = requests.get()
        // The verified file is offered again without the network, and resume asks for the permission.
        controller.get().tapUpdate()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Resuming while still not permitted changes the status to a prompt to come back.
        controller.pause().resume()
        assertEquals(
            "Autorisez TRANSCOF à installer sa mise à jour, puis revenez ici.",
            controller.get().findViewById<TextView>(R.id.textUpdateStatus).text.toString()
        )
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once permission is granted, resume opens the installer from the kept file with no new
        // request.
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertEquals(served, requests.get())
    }
}
