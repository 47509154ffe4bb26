/*
 * Builds and resumes the manifest's launcher activity under Robolectric, then prints its title,
 * class name, the update button's label and state, and the status text.
 */
package io.nordeza.transcof

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: launches the app's launcher activity in its host, Robolectric, as
 * Android does from the home screen, and prints what the screen shows. Its name is no test's, so
 * the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The class comes from the manifest's launcher entry rather than a fixed name; without
        // such an entry, the !! throws.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() runs create, start and resume, so onResume's update call has already happened.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val button = activity.findViewById<Button>(R.id.btnUpdate)
        // An empty status prints as (vide), so that line is never blank.
        val status = activity.findViewById<TextView>(R.id.textUpdateStatus).text.ifEmpty { "(vide)" }
        println(
            """
            |==== ${activity.title} · ${activityClass.simpleName} ====
            |[ ${button.text} ] ${if (button.isEnabled) "actif" else "inactif"}
            |Statut : $status
            |""".trimMargin()
        )
    }
}
