package dice.ccddroidble.ui.main

import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.widget.Toast
import dice.ccddroidble.R
import dice.ccddroidble.ui.syncData.SyncDataActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import splitties.checkedlazy.uiLazy

class MainActivity : SyncDataActivity() {

    // Vars
    private var dialog: ProgressDialog? = null
    val viewModel by uiLazy { ViewModelProviders.of(this).get(MainViewModel::class.java) }

    // Methodes de l'activité
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Créer le fragment s'il ne l'ai pas
        if(fragmentManager.findFragmentById(android.R.id.content) == null) {
            // After recreation the fragment is restored in the container, and adding it again
            // would duplicate it.
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, MainFragment())
                .commit()
        }
    }

    override fun observeViewModel() {
        // Keep the base class observers.
        super.observeViewModel()

        //Observe si on doit montrer le dialog du scan bluetooth
        viewModel.acsReader.scanInProgress.observe(this, Observer {
            // The scan, read and load observers share one dialog field, and a false from any of
            // them dismisses the current one.
            dialog = if(it == true) indeterminateProgressDialog(R.string.bt_scan_message, R.string.bt_scan_title) {
                 // The dialog can't be cancelled, so it closes only when the state turns false.
                 setCancelable(false)
            } else {
                dialog?.dismiss()
                null
            }
        })

        //Observe si on doit montrer le dialog pour le lecture de la carte
        viewModel.acsReader.readCardInProgress.observe(this, Observer {
            // The dialog starts with the current message id, and later changes arrive through the
            // dialogMessageId observer.
            dialog = if(it == true) indeterminateProgressDialog(viewModel.acsReader.dialogMessageId.value, R.string.read_card_title) {
                 setCancelable(false)
            } else {
                dialog?.dismiss()
                null
            }
        })

        //Affiche les infos de la carte
        viewModel.acsReader.infosVigik.observe(this, Observer {
            if (null == it) return@Observer

            this.alert("Numéro de série : ${it.serialNumber}" +
                    "\nDébut validité : ${it.date.toLocaleString()}" +
                    "\nCompteur d'utilisation : ${it.compteur}") {
                // Both ways out of the alert clear the info. A non-null value still held would be
                // redelivered to a new observer and open the alert again.
                onCancelled { viewModel.acsReader.clearInfoVigik() }
                positiveButton(android.R.string.ok) { viewModel.acsReader.clearInfoVigik() }
                show()
            }
        })

        //Observe si on doit montrer le dialog pour le chargement de la carte
        viewModel.acsReader.loadCardInProgress.observe(this, Observer {
            dialog = if(it == true) indeterminateProgressDialog(viewModel.acsReader.dialogMessageId.value, R.string.load_card_title) {
                 setCancelable(false)
            } else {
                dialog?.dismiss()
                null
            }
        })

        //Observe si on doit montrer le toast pour le chargement de la carte
        viewModel.acsReader.loadCardSuccess.observe(this, Observer {
            if (true != it) return@Observer

            val text = R.string.load_card_succes
            val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
            toast.show()

            // Reset to false after the toast so that a redelivered value does not show it again
            // when the activity is recreated.
            viewModel.acsReader.loadCardSuccess.postValue(false)
        })

        //Observe le message à afficher dans le dialog (uniquement dans le cas où il y a déjà un dialog d'afficher)
        viewModel.acsReader.dialogMessageId.observe(this, Observer {
            if (null == dialog || null == it) return@Observer
            dialog?.setMessage(resources.getString(it))
        })

        //Observe l'erreur pour l'afficher
        viewModel.acsReader.error.observe(this, Observer {
            if (null == it) return@Observer

            val typeErreur = it.errorId
            val message = it.errorMessage

            // An error id takes priority, then the raw message with its resolved title, else the
            // title alone.
            if(null != typeErreur) {
                this.alert(typeErreur, it.errorTitleId) {
                    onCancelled { viewModel.acsReader.clearError() }
                    positiveButton(android.R.string.ok) { viewModel.acsReader.clearError() }
                    show()
                }
            } else if (null != message) {
                this.alert(message, resources.getString(it.errorTitleId)) {
                    onCancelled { viewModel.acsReader.clearError() }
                    positiveButton(android.R.string.ok) { viewModel.acsReader.clearError() }
                    show()
                }
            } else {
                this.alert(it.errorTitleId) {
                    onCancelled { viewModel.acsReader.clearError() }
                    positiveButton(android.R.string.ok) { viewModel.acsReader.clearError() }
                    show()
                }
            }
        })
    }

}
