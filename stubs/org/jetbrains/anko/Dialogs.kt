/*
 * Stand-in for Anko's dialogs (org.jetbrains.anko), which no registry serves: only the builders
 * this app calls, on Android's own AlertDialog and ProgressDialog.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(ctx: Context, message: CharSequence, title: CharSequence?) {
    private val builder = AlertDialog.Builder(ctx).setMessage(message).setTitle(title)

    fun positiveButton(buttonTextResource: Int, onClicked: DialogInterface.() -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> dialog.onClicked() }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: DialogInterface.() -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> dialog.onClicked() }
    }

    fun onCancelled(handler: DialogInterface.() -> Unit) {
        builder.setOnCancelListener { it.handler() }
    }

    fun show(): DialogInterface = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null) =
        AlertBuilder(this, message, title).apply { init?.invoke(this) }

fun Context.alert(messageResource: Int, titleResource: Int? = null, init: (AlertBuilder.() -> Unit)? = null) =
        alert(getText(messageResource), titleResource?.let { getText(it) }, init)

fun Context.progressDialog(message: Int? = null, title: Int? = null, init: (ProgressDialog.() -> Unit)? = null) =
        progressDialog(false, message, title, init)

fun Context.indeterminateProgressDialog(message: Int? = null, title: Int? = null, init: (ProgressDialog.() -> Unit)? = null) =
        progressDialog(true, message, title, init)

private fun Context.progressDialog(indeterminate: Boolean, message: Int?, title: Int?, init: (ProgressDialog.() -> Unit)?) =
        ProgressDialog(this).apply {
            isIndeterminate = indeterminate
            if (!indeterminate) setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            message?.let { setMessage(getText(it)) }
            title?.let { setTitle(it) }
            init?.invoke(this)
            show()
        }
