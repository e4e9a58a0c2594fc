/*
 * Serves as the app's control screen, built from a preference XML: tapping its entries starts a
 * data sync, a Bluetooth reader scan, a card read or load, or opens the QR-code scanner, and three
 * entries edit the IMEI and two server URLs. Edited values are written straight to AppPreferences
 * rather than through the preference framework. Sync completion, terminal-info changes and reader
 * scan state are all observed and routed to updatePreferences, which re-reads AppPreferences into
 * the summaries and the read/load enabled state. Both view models come from the host activity, so
 * their state is shared with anything else in that activity.
 */
package dice.ccddroidble.ui.main

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.EditTextPreference
import android.telephony.TelephonyManager

import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.repository.preferences.AppPreferences
import dice.ccddroidble.ui.scanQrcode.ScanQrcodeActivity
import dice.ccddroidble.ui.syncData.SyncDataViewModel

import splitties.systemservices.getSystemService

/**
 * MainFragment: PreferenceFragment from preferences.xml
 */
class MainFragment : PreferenceFragment() {
    /**
     * Resolved lazily on first use, which must come after the fragment is attached; a host that is
     * not an AppCompatActivity throws ClassCastException here.
     */
    private val appCompatActivity by lazy { activity as AppCompatActivity }
    /**
     * Activity-scoped, so the sync state survives fragment re-creation and matches the instance
     * other components of the same activity obtain.
     */
    private val syncViewModel by lazy { ViewModelProviders.of(appCompatActivity).get(SyncDataViewModel::class.java) }
    private val viewModel by lazy { ViewModelProviders.of(appCompatActivity).get(MainViewModel::class.java) }

    /**
     * The deviceId reads below need the phone-state permission already granted; this method never
     * checks it, and without it the call throws SecurityException.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val application = activity.application as CcdDroidBleApplication

        // The hierarchy must be loaded before any findPreference call, and updatePreferences runs
        // at once so summaries are filled before any LiveData emits.
        setPreferencesFromResource(R.xml.preferences, rootKey)
        updatePreferences()

        // Observers are bound to the activity's lifecycle, not the fragment's, so they stay active
        // as long as the activity does.
        syncViewModel.syncDone.observe(appCompatActivity, Observer {
            updatePreferences()
            // Refreshing terminal info makes the terminalInfo observer below fire, which calls
            // updatePreferences a second time with the new data.
            viewModel.refreshTerminalInfo()
        })

        viewModel.terminalInfo.observe(appCompatActivity, Observer { terminalInfo ->
            val pref = findPreference(resources.getString(R.string.pref_cards_key))
            // A null info or an empty card list keeps the default title; a list ["A", "B"] becomes
            // the title "A, B".
            pref.title = if (terminalInfo == null || terminalInfo.cartes.isEmpty()) {
                        resources.getString(R.string.pref_cards_title)
                    } else {
                        terminalInfo.cartes.joinToString(", ")
                    }
            // Needed here because read/load enabling in updatePreferences only happens once
            // terminalInfo has a value.
            updatePreferences()
        })

        // A scan may change the stored reader name, so its summary and the read/load state are
        // refreshed.
        viewModel.acsReader.scanInProgress.observe(appCompatActivity, Observer {updatePreferences()})

        /* sync preference */
        findPreference(resources.getString(R.string.pref_sync_key)).let {p ->
            p.isEnabled = true
            p.setOnPreferenceClickListener {
                // Both URLs are read at click time, so edits made just before take effect.
                syncViewModel.syncData(listOf(AppPreferences.url1, AppPreferences.url2))
                true
            }
        }

        /* scan bluetooth preference */
        findPreference(resources.getString(R.string.pref_scan_bt_key)).also {p ->
            p.isEnabled = true
            p.setOnPreferenceClickListener {
                viewModel.acsReader.startScan()
                true
            }
        }

        /* read card preference */
        findPreference(resources.getString(R.string.pref_read_key)).setOnPreferenceClickListener {
            viewModel.acsReader.readCard()
            true
        }

        /* load card preference */
        findPreference(resources.getString(R.string.pref_load_key)).setOnPreferenceClickListener {
            viewModel.acsReader.loadCard()
            true
        }

        /* admin preferences */
        findPreference(resources.getString(R.string.pref_cat_parametres_key)).isVisible = application.adminPassword

        /* imei preference */
        (findPreference(resources.getString(R.string.pref_imei_key))
                as EditTextPreference).also { pref ->

            pref.setOnPreferenceClickListener {
                // Prefills the editor: a non-blank stored IMEI wins; otherwise Android O and later
                // get an empty field, and older versions get the TelephonyManager device ID.
                pref.text = if (AppPreferences.imei.isNullOrBlank()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ""
                    else
                        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                }
                else
                    AppPreferences.imei
                true
            }
            pref.setOnPreferenceChangeListener { p, newValue ->
                AppPreferences.imei = newValue.toString()
                p.summary = AppPreferences.imei
                pref.setDefaultValue(AppPreferences.imei)
                // Returning false stops the framework from saving the value itself; AppPreferences
                // holds it and the summary is set by hand.
                false
            }

            // Same fallback as the prefill, except that on O and later a placeholder summary
            // string is shown instead of an empty text.
            pref.summary = if (AppPreferences.imei.isNullOrBlank()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        resources.getString(R.string.pref_imei_summary)
                    else
                        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                }
                else
                    AppPreferences.imei
        }

        /* url preferences */
        (findPreference(resources.getString(R.string.pref_url1_key))
                as EditTextPreference).also { pref ->

            pref.setOnPreferenceClickListener {
                pref.text = if (AppPreferences.url1.isNullOrBlank())
                        "http://server.example/"
                    else
                        AppPreferences.url1
                true
            }
            pref.setOnPreferenceChangeListener { p, newValue ->
                AppPreferences.url1 = newValue.toString()
                p.summary = AppPreferences.url1
                pref.setDefaultValue(AppPreferences.url1)
                false
            }

            // Uses isEmpty, so a whitespace-only URL is shown as the summary, while the click
            // prefill above treats it as missing.
            pref.summary = if (AppPreferences.url1.isEmpty())
                resources.getString(R.string.pref_url1_summary)
            else
                AppPreferences.url1
        }
        (findPreference(resources.getString(R.string.pref_url2_key))
                as EditTextPreference).also { pref ->

            pref.setOnPreferenceClickListener {
                pref.text = if (AppPreferences.url2.isNullOrBlank())
                    "http://server.example/"
                else
                    AppPreferences.url2
                true
            }
            pref.setOnPreferenceChangeListener { p, newValue ->
                AppPreferences.url2 = newValue.toString()
                p.summary = AppPreferences.url2
                pref.setDefaultValue(AppPreferences.url2)
                false
            }

            pref.summary = if (AppPreferences.url2.isEmpty())
                resources.getString(R.string.pref_url2_summary)
            else
                AppPreferences.url2
        }

        findPreference(resources.getString(R.string.pref_flash_key)).setOnPreferenceClickListener {
            activity.startActivity(Intent(activity, ScanQrcodeActivity::class.java))
            // The host activity is closed once the scanner starts, so leaving the scanner does not
            // return to this screen; false leaves the click unconsumed.
            activity.finish()
            false
        }
    }

    /**
     * Re-reads every stored value into summaries, falling back to a resource string for each empty
     * one; it is safe to call repeatedly.
     */
    private fun updatePreferences() {
        findPreference(resources.getString(R.string.pref_scan_bt_key)).summary = AppPreferences.readerName

        findPreference(resources.getString(R.string.pref_last_sync_key)).summary =
                if (AppPreferences.lastUpdate.isEmpty())
                    resources.getString(R.string.pref_last_sync_summary)
                else
                    AppPreferences.lastUpdate

        findPreference(resources.getString(R.string.pref_last_sign_key)).summary =
                if (AppPreferences.lastSign.isEmpty())
                    resources.getString(R.string.pref_last_sign_summary)
                else
                    AppPreferences.lastSign

        findPreference(resources.getString(R.string.pref_url1_key)).summary =
                if (AppPreferences.url1.isEmpty())
                    resources.getString(R.string.pref_url1_summary)
                else
                    AppPreferences.url1

        findPreference(resources.getString(R.string.pref_url2_key)).summary =
                if (AppPreferences.url2.isEmpty())
                    resources.getString(R.string.pref_url2_summary)
                else
                    AppPreferences.url2

        // Until terminal info has loaded, read/load keep their XML enabled state; afterwards they
        // are enabled only when a reader name is stored.
        if (viewModel.terminalInfo.value != null) {
            findPreference(resources.getString(R.string.pref_read_key)).isEnabled =
                    AppPreferences.readerName.isNotEmpty()
            findPreference(resources.getString(R.string.pref_load_key)).isEnabled =
                    AppPreferences.readerName.isNotEmpty()
        }
    }
}
