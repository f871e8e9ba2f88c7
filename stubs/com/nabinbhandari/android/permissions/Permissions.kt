/*
 * Stand-in for the permissions library com.nabinbhandari.android.permissions, which no registry
 * here serves. It keeps only the members that LogInActivity calls: it checks the real state of
 * each permission and reports to the handler; it shows no rationale or settings dialog and asks
 * for nothing.
 */
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

abstract class PermissionHandler {
    abstract fun onGranted()

    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}
}

object Permissions {
    /** The dialog titles a caller may set; this stand-in shows no dialog, so it only keeps them. */
    class Options {
        var rationaleDialogTitle = ""
        var settingsDialogTitle = ""

        fun setRationaleDialogTitle(title: String) = apply { rationaleDialogTitle = title }

        fun setSettingsDialogTitle(title: String) = apply { settingsDialogTitle = title }
    }

    /** onGranted when every permission is held, else onDenied with the ones that are not. */
    @JvmStatic
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        val denied = permissions.filterTo(ArrayList()) {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // The handler is called before check returns, whereas the library asks the user for any
        // denied permissions and reports back later.
        if (denied.isEmpty()) handler.onGranted() else handler.onDenied(context, denied)
    }
}
