/*
 * Gates the app behind a code entry screen. On creation it asks for camera, fine location and
 * phone state permissions, and only when they are granted does it either forward straight to
 * MainActivity (when the application reports it is already unlocked) or show the code layout and
 * start observing CodeViewModel. From then on the view model drives the screen through LiveData: a
 * valid code opens MainActivity, a wrong code shows a toast, a timeout closes the screen, and
 * missing parameters offer to open ScanQrcodeActivity. Every denial path ends by finishing the
 * activity.
 */
package dice.ccddroidble.ui.code

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import com.sembozdemir.permissionskt.askPermissions
import com.sembozdemir.permissionskt.handlePermissionsResult

import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.databinding.CodeActivityBinding
import dice.ccddroidble.ui.main.MainActivity
import dice.ccddroidble.ui.scanQrcode.ScanQrcodeActivity

import kotlin.reflect.KClass

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

import org.jetbrains.anko.alert

import splitties.checkedlazy.uiLazy

class CodeActivity : AppCompatActivity() {

    /**
     * uiLazy defers creating the view model until first use on the UI thread, so it is never
     * created on the already-unlocked path, which neither binds nor observes.
     */
    private val viewModel: CodeViewModel by uiLazy {
        ViewModelProviders.of(this).get(CodeViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        askPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE) {

            onGranted {

                // An unlocked application skips the code screen entirely, so no layout is set and
                // no observers are registered on this path.
                if ((application as CcdDroidBleApplication).unlocked) {
                    startActivityDelayed(100, MainActivity::class)
                } else {
                    onDataBinding(DataBindingUtil.setContentView(this@CodeActivity, R.layout.code_activity))
                    observeViewModel()

                    // Focusing the input and forcing the soft keyboard visible lets the user type
                    // the code straight away.
                    findViewById<EditText>(R.id.inputCode).requestFocus()
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                }
            }

            onDenied {
                alert(R.string.permissions_denied_message, R.string.permissions_alert_title) {
                    negativeButton(android.R.string.cancel) {
                        finish()
                    }
                    onCancelled {
                        finish()
                    }
                }.show()
            }

            // The rationale text joins one string per permission in the request, and unknown
            // permissions add nothing; for example, a request for CAMERA and READ_PHONE_STATE
            // gives the camera text followed directly by the phone state text, which then fills
            // the permissions_rationale format.
            onShowRationale { request ->

                var denied_permissions = ""

                for (p in request.permissions)
                    denied_permissions += when (p) {
                        Manifest.permission.CAMERA -> resources.getString(R.string.permissions_rationale_camera)
                        Manifest.permission.ACCESS_FINE_LOCATION -> resources.getString(R.string.permissions_rationale_position)
                        Manifest.permission.READ_PHONE_STATE -> resources.getString(R.string.permissions_rationale_phone_state)
                        else -> ""
                    }

                alert(resources.getString(R.string.permissions_rationale, denied_permissions), resources.getString(R.string.permissions_alert_title)) {
                    negativeButton(android.R.string.cancel) {
                        finish()
                    }
                    onCancelled {
                        finish()
                    }
                    positiveButton(R.string.permissions_rationale_retry) {
                        // Retrying asks again for the same permissions, so the result comes back
                        // through these same callbacks.
                        request.retry()
                    }
                }.show()

            }

            onNeverAskAgain {
                alert(R.string.permissions_denied_message, R.string.permissions_alert_title) {
                    negativeButton(android.R.string.cancel) {
                        finish()
                    }
                    onCancelled {
                        finish()
                    }
                }.show()
            }
        }
    }

    /**
     * Forwards the system result to the permissions library, which then runs the matching
     * onGranted, onDenied, onShowRationale or onNeverAskAgain block above.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        handlePermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onDataBinding(binding: CodeActivityBinding) {
        binding.viewModel = viewModel
        // Setting the lifecycle owner lets the layout observe the view model's LiveData and
        // refresh as values change.
        binding.lifecycleOwner = this
    }

    private fun observeViewModel() {
        viewModel.validCode.observe(this, Observer {
            if (it == true) {

                // Code is valid, open the main activity
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        })

        viewModel.wrongCode.observe(this, Observer {
            if (it == true) {
                val toast = Toast.makeText(this, R.string.wrong_code, Toast.LENGTH_SHORT)
                toast.show()

                // Resetting the flag to false stops a stale true value from showing the toast
                // again when the observer is re-attached; postValue queues the reset on the main
                // thread.
                viewModel.wrongCode.postValue(false)
            }
        })

        // Any emitted timeout value, whatever its content, closes the screen.
        viewModel.timeout.observe(this, Observer {
            finish()
        })

        viewModel.noParameters.observe(this, Observer {
            alert(R.string.no_params, R.string.no_params_tilte) {
                positiveButton(R.string.yes) {
                    startActivity(Intent(this@CodeActivity, ScanQrcodeActivity::class.java))
                    finish()
                }
                // Choosing no only dismisses the dialog and leaves the code screen open.
                negativeButton(R.string.no) {

                }
            }.show()
        })
    }

    /**
     * Waits time milliseconds in a background coroutine, then switches to the UI context to start
     * the target activity and finish this one; for example, 100 gives a delay of about a tenth of
     * a second.
     */
    private fun <T : Activity> startActivityDelayed(time: Int, activity: KClass<T>) {
        launch {
            delay(time)
            launch(UI) {
                startActivity(Intent(this@CodeActivity, activity.java))
                finish()
            }
        }
    }
}
