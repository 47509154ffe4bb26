/*
 * Restarts background work after a device boot or an update of this package. Trigger rules refresh
 * on every such event; the keep-alive service and the RUN and PREPARE broadcasts to this package
 * follow only when the stored settings are armed.
 */
package io.nordeza.transcof

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED && intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }
        // This runs before the armed check, so rules refresh even when the app is disarmed.
        TriggerRuleRepository.refreshAsync(context, true)
        try {
            val store = SecureStore(context)
            if (!store.settings().armed) return
            TranscofKeepAliveService.start(context)
            context.sendBroadcast(Intent("io.nordeza.transcof.RUN").setPackage(context.packageName))
            context.sendBroadcast(Intent("io.nordeza.transcof.PREPARE").setPackage(context.packageName))
        } catch (error: Throwable) {
            // Un échec au démarrage est journalisé sans faire tomber le processus de l'application.
            TranscofLog.add(context, "BOOT_RECOVERED", "Démarrage différé après ${error.javaClass.simpleName}")
        }
    }
}
