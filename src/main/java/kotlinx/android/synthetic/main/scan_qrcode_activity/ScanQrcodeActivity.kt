/*
 * What the Kotlin Android Extensions plugin generates for layout scan_qrcode_activity: its views
 * as synthetic properties of an Activity.
 */
package kotlinx.android.synthetic.main.scan_qrcode_activity

import android.app.Activity
import dice.ccddroidble.R
import me.dm7.barcodescanner.zxing.ZXingScannerView

val Activity.scannerView: ZXingScannerView
    get() = findViewById(R.id.scannerView)
