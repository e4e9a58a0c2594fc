/*
 * Stand-in for Splitties 2's system services (splitties.systemservices), which no registry serves
 * in a version this Kotlin reads: services of the application context.
 */
package splitties.systemservices

import android.content.Context
import android.telephony.TelephonyManager
import splitties.init.appCtx

fun getSystemService(name: String): Any? = appCtx.getSystemService(name)

val telephonyManager get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
