/*
 * Stand-in for Splitties 2's uiLazy (splitties.checkedlazy), which no registry serves in a version
 * this Kotlin reads: a lazy value that may only be read on the main thread.
 */
package splitties.checkedlazy

import android.os.Looper

fun <T> uiLazy(initializer: () -> T): Lazy<T> {
    val value = lazy(LazyThreadSafetyMode.NONE, initializer)
    return object : Lazy<T> {
        override val value: T
            get() {
                check(Looper.myLooper() == Looper.getMainLooper()) { "Only on the main thread" }
                return value.value
            }

        override fun isInitialized() = value.isInitialized()
    }
}
