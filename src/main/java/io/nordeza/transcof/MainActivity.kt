/*
 * Builds the update screen: the button starts InAppUpdater.checkAndInstall, the status callback
 * fills the text view, and each resume continues an install left waiting.
 */
package io.nordeza.transcof

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var updater: InAppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val button = findViewById<Button>(R.id.btnUpdate)
        val status = findViewById<TextView>(R.id.textUpdateStatus)
        // The update addresses are the manifest's meta-data.
        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // The button is disabled while the updater reports busy, so a second tap cannot start
        // another check.
        updater = InAppUpdater(
            this,
            metaData.getString("io.nordeza.transcof.UPDATE_METADATA_URL").orEmpty(),
            metaData.getString("io.nordeza.transcof.UPDATE_APK_URL").orEmpty(),
            "transcof.apk",
            onStatus = { status.text = it },
            onBusy = { busy -> button.isEnabled = !busy }
        )
        button.setOnClickListener { updater.checkAndInstall() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first; updater is set in onCreate, which always
        // comes before this.
        updater.resumePendingInstall()
    }
}
