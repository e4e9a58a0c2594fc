/*
 * Base activity that turns the sync state published by a SyncDataViewModel into dialogs and
 * navigation. onCreate registers all observers once. Each LiveData then drives one thing: a
 * progress dialog, an error alert, an update prompt, or a move to CodeActivity. A null value
 * closes the matching dialog. Dismissing an error or update prompt calls the matching clear method
 * on the view model.
 */
package dice.ccddroidble.ui.syncData

import android.arch.lifecycle.Observer
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.arch.lifecycle.ViewModelProviders
import android.support.v7.app.AppCompatActivity
import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.ui.code.CodeActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.progressDialog
import splitties.checkedlazy.uiLazy

abstract class SyncDataActivity: AppCompatActivity() {

	/**
	 * ViewModelProviders scopes the view model to this activity, so it outlives configuration
	 * changes.
	 */
	val syncViewModel: SyncDataViewModel by uiLazy {
		ViewModelProviders.of(this).get(SyncDataViewModel::class.java)
	}

	/**
	 * Null means no progress dialog is showing, so the next non-null progress value creates a new
	 * dialog instead of updating one.
	 */
	private var syncProgressDialog: ProgressDialog? = null
	var syncDialog: DialogInterface? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		observeViewModel()
	}

	/**
	 * Observe view model.
	 */
	protected open fun observeViewModel() {
		syncViewModel.syncProgressInfo.observe(this, Observer { progressInfo: SyncProgressInfo? ->
			if (progressInfo != null)
				if (syncProgressDialog == null)     // Create new progress dialog
					syncProgressDialog = progressDialog(progressInfo.messageId, R.string.sync_title) {
						setCancelable(false)
						// A totalStep of 0 shows a spinner with no count. For example, step 3 with
						// totalStep 10 shows progress 3 of 10.
						isIndeterminate = progressInfo.totalStep == 0
						if (!isIndeterminate) {
							progress = progressInfo.step
							max = progressInfo.totalStep
						}
					}
				else                            // Modify current dialog
					(syncProgressDialog as ProgressDialog).apply {
						setMessage(resources.getString(progressInfo.messageId))
						isIndeterminate = progressInfo.totalStep == 0
						if (!isIndeterminate) {
							progress = progressInfo.step
							max = progressInfo.totalStep
						}
					}
			else {                          // Close the progress dialog
				syncProgressDialog?.dismiss()
				syncProgressDialog = null
			}
		})

		syncViewModel.syncError.observe(this, Observer {
			// The shown alert is kept so that a later null error can dismiss it.
			syncDialog = if (it != null)
				alert(it, resources.getString(R.string.sync_error_title)) {
					onCancelled { syncViewModel.syncClearError() }
				}.show()
			else {
				syncDialog?.dismiss()
				null
			}
		})

		syncViewModel.syncHaveNewVersion.observe(this, Observer { url ->
			if (url != null) {
				alert(R.string.new_version_available, R.string.new_version_available_title) {
					positiveButton(R.string.yes) {
						// The file name is appended directly to url, so url must end with a slash.
						startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url + "applications/ccdDroid-ble.apk")))
						syncViewModel.syncClearHaveNewVersion()
					}
					negativeButton(R.string.no) {
						syncViewModel.syncClearHaveNewVersion()
					}
					onCancelled { syncViewModel.syncClearHaveNewVersion() }
				}.show()
			}
		})

		syncViewModel.syncDone.observe(this, Observer {
			// Any emitted value, even null, triggers this check. A still-locked app is sent to
			// CodeActivity and this activity finishes.
			if (!(application as CcdDroidBleApplication).unlocked) {
				startActivity(Intent(this, CodeActivity::class.java))
				finish()
			}
		})
	}
}
