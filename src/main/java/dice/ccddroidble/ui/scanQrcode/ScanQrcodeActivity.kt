/*
 * Scans QR codes with the camera and passes accepted codes to the sync logic inherited from
 * SyncDataActivity. The scanner view gets this activity as its result handler and starts the
 * camera in onResume, then stops it in onPause. A QR code whose text starts with "http" is split
 * on semicolons and sent to syncData. Anything else shows a toast. When sync finishes,
 * MainActivity opens only if the application is unlocked.
 */
package dice.ccddroidble.ui.scanQrcode

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.ui.main.MainActivity
import dice.ccddroidble.ui.syncData.SyncDataActivity

import kotlinx.android.synthetic.main.scan_qrcode_activity.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn

class ScanQrcodeActivity : SyncDataActivity(), ZXingScannerView.ResultHandler, AnkoLogger {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scan_qrcode_activity)
    }

    override fun observeViewModel() {
        super.observeViewModel()

        syncViewModel.syncDone.observe(this, Observer {
            // When the application is not unlocked, this activity stays open after sync.
            if ((application as CcdDroidBleApplication).unlocked) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        // Start camera on resume
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        warn(rawResult.text) // Prints scan results
        warn(rawResult.barcodeFormat)

        if (rawResult.barcodeFormat == BarcodeFormat.QR_CODE &&
                rawResult.text.startsWith("http")) {
            // Start sync
            syncViewModel.syncData(rawResult.text.split(";"))
        } else {
            Toast.makeText(this, R.string.scan_qrcode_wrong_message, Toast.LENGTH_SHORT).show()
            // Only a rejected scan resumes the preview here, so the user can try another code.
            resumeCameraPreview()
        }
    }

    private fun resumeCameraPreview() {
        scannerView.resumeCameraPreview(this)
    }
}
