/*
 * Fetches a JSON version record and compares it with the installed version. If the published
 * version code is higher, it downloads the APK into the cache while hashing it, checks the
 * SHA-256, package name and version code, then opens the system installer through a FileProvider
 * content URI. checkAndInstall does the network work on one background thread, guarded by the
 * running flag, and status and busy callbacks are posted back to the UI thread. A
 * SharedPreferences flag marks a verified file that is waiting to be installed.
 * resumePendingInstall or a later checkAndInstall can then reopen the installer without
 * downloading again.
 */
package io.nordeza.transcof

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Mise à jour intégrée de TRANSCOF.
 * L'archive publiée est vérifiée par SHA-256 avant l'ouverture de l'installateur de paquets Android.
 */
class InAppUpdater(
    private val activity: AppCompatActivity,
    private val metadataUrl: String,
    private val apkUrl: String,
    private val apkFileName: String,
    private val onStatus: (String) -> Unit,
    private val onBusy: (Boolean) -> Unit,
) {
    /**
     * This is set by busy(). The compareAndSet in checkAndInstall lets only one download thread
     * start while it is true.
     */
    private val running = AtomicBoolean(false)
    private val preferences =
        activity.getSharedPreferences("in_app_updater", Context.MODE_PRIVATE)
    /**
     * The key includes the file name, so updaters with different APK names keep separate pending
     * flags.
     */
    private val pendingKey = "pending_$apkFileName"
    /**
     * The path is recomputed on each access as cacheDir/updates/apkFileName.
     */
    private val updateFile: File
        get() = File(File(activity.cacheDir, "updates"), apkFileName)

    fun checkAndInstall() {
        // A verified file left by an earlier run skips the network and goes straight to the
        // installer.
        if (
            preferences.getBoolean(pendingKey, false) &&
            updateFile.isFile
        ) {
            requestInstaller(updateFile)
            return
        }
        if (!running.compareAndSet(false, true)) return
        activity.busy(true)
        activity.status("Vérification de la dernière version…")
        Thread(
            {
                try {
                    val published = readPublishedVersion()
                    // An equal or lower published code means there is nothing to install; for
                    // example, published 12 against installed 12 stops here.
                    if (published.code <= installedVersionCode()) {
                        val installedName =
                            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                        activity.status("Application à jour · version $installedName")
                        activity.busy(false)
                        return@Thread
                    }
                    activity.status("Téléchargement de la version ${published.name}…")
                    val verified = downloadAndVerify(published)
                    // The flag is set before the installer is requested, so the file can be reused
                    // if the user is first sent to the permission screen.
                    preferences.edit().putBoolean(pendingKey, true).apply()
                    activity.runOnUiThread { requestInstaller(verified) }
                } catch (error: Throwable) {
                    // Any failure, including a hash or version mismatch, discards the file and the
                    // pending flag, so the next attempt starts from scratch.
                    updateFile.delete()
                    preferences.edit().remove(pendingKey).apply()
                    val reason = error.message ?: "erreur réseau"
                    activity.status("Mise à jour impossible : $reason")
                    activity.busy(false)
                }
            },
            "transcof-in-app-update",
        ).start()
    }

    /**
     * This does nothing unless a pending verified file exists. Without the install permission it
     * only shows a message and does not reopen settings.
     */
    fun resumePendingInstall() {
        if (!preferences.getBoolean(pendingKey, false) || !updateFile.isFile) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.status("Autorisez TRANSCOF à installer sa mise à jour, puis revenez ici.")
            return
        }
        requestInstaller(updateFile)
    }

    private fun readPublishedVersion(): PublishedVersion {
        // The timestamp makes each request URL distinct, alongside the no-cache header.
        val connection = open("$metadataUrl?t=${System.currentTimeMillis()}")
        try {
            requireSuccess(connection)
            val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
            // The whole body has already been read here; this only rejects texts longer than
            // 65,536 characters before parsing.
            require(payload.length <= 65_536) { "réponse de version invalide" }
            val json = JSONObject(payload)
            return PublishedVersion(
                name = json.getString("version"),
                code = json.getLong("versionCode"),
                applicationId = json.getString("applicationId"),
                sha256 = json.getString("sha256").lowercase(Locale.ROOT),
            ).also { published ->
                require(published.applicationId == activity.packageName) {
                    "application publiée incompatible"
                }
                // The digest was lowercased above, so uppercase hex from the server still passes,
                // but it must be exactly 64 hex characters.
                require(published.sha256.matches(Regex("^[0-9a-f]{64}$"))) {
                    "empreinte publiée invalide"
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadAndVerify(published: PublishedVersion): File {
        val parent = updateFile.parentFile ?: error("dossier de mise à jour indisponible")
        require(parent.exists() || parent.mkdirs()) { "création du dossier impossible" }
        val temporary = File(parent, "$apkFileName.part")
        // Removes a partial file left by an interrupted download.
        temporary.delete()
        val connection = open("$apkUrl?v=${published.code}")
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            requireSuccess(connection)
            val announcedLength = connection.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, which passes here; the running
            // total below still enforces the cap.
            require(announcedLength <= MAX_APK_SIZE) { "fichier de mise à jour trop volumineux" }
            connection.inputStream.use { input ->
                temporary.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The size is checked per chunk, so a body over 100 MiB is aborted
                        // mid-stream rather than after the full download.
                        require(total <= MAX_APK_SIZE) { "fichier de mise à jour trop volumineux" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(total > 0) { "fichier de mise à jour vide" }
            val actual = digest
                .digest()
                .joinToString(separator = "") { "%02x".format(it) }
            // Both sides are 64 lowercase hex characters.
            require(actual == published.sha256) { "contrôle de sécurité du fichier refusé" }
            updateFile.delete()
            // The rename happens only after the hash matches, so updateFile only ever holds a
            // checked archive. After a successful rename, the delete in finally finds nothing.
            require(temporary.renameTo(updateFile)) { "préparation du fichier impossible" }
        } finally {
            connection.disconnect()
            temporary.delete()
        }
        // A second check reads the archive itself: its package name and version code must match
        // what the metadata announced.
        val packageInfo = activity.packageManager.getPackageArchiveInfo(updateFile.absolutePath, 0)
            ?: error("APK téléchargé illisible")
        require(packageInfo.packageName == activity.packageName) { "APK téléchargé incompatible" }
        val downloadedCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        require(downloadedCode == published.code) { "version APK incohérente" }
        return updateFile
    }

    private fun requestInstaller(file: File) {
        if (!file.isFile) {
            preferences.edit().remove(pendingKey).apply()
            activity.status("Le fichier de mise à jour doit être téléchargé à nouveau.")
            activity.busy(false)
            return
        }
        // The pending flag stays set here, so resumePendingInstall can continue once the user
        // grants the permission and returns.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.status("Autorisez TRANSCOF à installer sa mise à jour.")
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            activity.busy(false)
            return
        }
        // The authority is the package name plus ".updates"; getUriForFile throws if no
        // FileProvider with that authority covers the file.
        val contentUri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        val installIntent =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // ClipData carries the URI, so the read grant flag applies to it as well.
                clipData = ClipData.newRawUri("Mise à jour TRANSCOF", contentUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        // The flag is cleared once the installer is launched, while the file stays in the cache.
        preferences.edit().remove(pendingKey).apply()
        activity.status("Version téléchargée · confirmez maintenant Installer.")
        activity.startActivity(installIntent)
        activity.busy(false)
    }

    private fun installedVersionCode(): Long {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun open(value: String): HttpURLConnection =
        (URL(value).openConnection() as HttpURLConnection).apply {
            // The timeouts are in milliseconds: 15 s to connect and 60 s per read.
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
            setRequestProperty("Cache-Control", "no-cache")
        }

    private fun requireSuccess(connection: HttpURLConnection) {
        // Any status outside 200 to 299, including redirects that are not followed, raises an
        // error whose message carries the code.
        require(connection.responseCode in 200..299) { "serveur indisponible (${connection.responseCode})" }
    }

    private fun AppCompatActivity.status(value: String) {
        runOnUiThread {
            // The message is dropped if the activity is finishing or destroyed.
            if (!isFinishing && !isDestroyed) onStatus(value)
        }
    }

    private fun AppCompatActivity.busy(value: Boolean) {
        // The flag changes immediately on the calling thread; only the callback is posted to the
        // UI thread.
        running.set(value)
        runOnUiThread {
            if (!isFinishing && !isDestroyed) onBusy(value)
        }
    }

    private data class PublishedVersion(
        val name: String,
        val code: Long,
        val applicationId: String,
        val sha256: String,
    )

    private companion object {
        /**
         * 100 MiB, which is 104,857,600 bytes.
         */
        const val MAX_APK_SIZE = 100L * 1024L * 1024L
    }
}
