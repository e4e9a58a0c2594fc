/*
 * Stand-in for permissions-kt (com.sembozdemir.permissionskt), which no registry serves: asks
 * Android for the permissions and calls back the handlers that the activity set.
 *
 * All granted -> onGranted. Some refused: if Android would explain one of them (rationale due) ->
 * onShowRationale with all the refused ones, else (refused for good) -> onNeverAskAgain; onDenied
 * stands in for a missing handler.
 */
package com.sembozdemir.permissionskt

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissionRequest(private val activity: Activity, val permissions: Array<out String>, private val code: Int) {
    fun retry() {
        ActivityCompat.requestPermissions(activity, permissions, code)
    }
}

class PermissionsBuilder {
    internal var granted: (() -> Unit)? = null
    internal var denied: ((Array<out String>) -> Unit)? = null
    internal var rationale: ((PermissionRequest) -> Unit)? = null
    internal var neverAskAgain: ((Array<out String>) -> Unit)? = null

    fun onGranted(handler: () -> Unit) { granted = handler }
    fun onDenied(handler: (permissions: Array<out String>) -> Unit) { denied = handler }
    fun onShowRationale(handler: (request: PermissionRequest) -> Unit) { rationale = handler }
    fun onNeverAskAgain(handler: (permissions: Array<out String>) -> Unit) { neverAskAgain = handler }
}

private val pending = mutableMapOf<Int, PermissionsBuilder>()
private var nextCode = 1

fun Activity.askPermissions(vararg permissions: String, init: PermissionsBuilder.() -> Unit) {
    val builder = PermissionsBuilder().apply(init)
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
        builder.granted?.invoke()
        return
    }
    val code = nextCode++ and 0xFF
    pending[code] = builder
    ActivityCompat.requestPermissions(this, missing.toTypedArray(), code)
}

fun Activity.handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    val builder = pending.remove(requestCode) ?: return
    val refused = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
    when {
        refused.isEmpty() -> builder.granted?.invoke()
        refused.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) } -> {
            pending[requestCode] = builder
            val request = PermissionRequest(this, refused.toTypedArray(), requestCode)
            builder.rationale?.invoke(request) ?: builder.denied?.invoke(request.permissions)
        }
        else -> (builder.neverAskAgain ?: builder.denied)?.invoke(refused.toTypedArray())
    }
}
