/*
 * Holds a progress message resource with its current step and total.
 */
package dice.ccddroidble.ui.syncData

import android.support.annotation.StringRes

class SyncProgressInfo(@StringRes val messageId: Int, val step: Int, val totalStep: Int)
