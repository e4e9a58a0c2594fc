/*
 * Stand-in for Splitties 2's appCtx (splitties.init), which no registry serves in a version this
 * Kotlin reads: the manifest's AppCtxInitProvider hands it the application context at start.
 */
package splitties.init

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri

@SuppressLint("StaticFieldLeak")
lateinit var appCtx: Context
    private set

class AppCtxInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        appCtx = context!!.applicationContext ?: context!!
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
