/*
 * Stand-in for Splitties 2's Preferences (splitties.preferences), which no registry serves in a
 * version this Kotlin reads: string properties kept in the named SharedPreferences.
 */
package splitties.preferences

import android.content.Context
import android.content.SharedPreferences
import splitties.init.appCtx
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class Preferences(name: String) {

    val prefs: SharedPreferences by lazy { appCtx.getSharedPreferences(name, Context.MODE_PRIVATE) }

    /**
     * Stored under the property's name.
     */
    protected fun stringPref(defaultValue: String) = object : ReadWriteProperty<Preferences, String> {
        override fun getValue(thisRef: Preferences, property: KProperty<*>): String =
                prefs.getString(property.name, defaultValue) ?: defaultValue

        override fun setValue(thisRef: Preferences, property: KProperty<*>, value: String) {
            prefs.edit().putString(property.name, value).apply()
        }
    }
}
