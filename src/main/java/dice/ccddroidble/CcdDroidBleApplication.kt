/*
 * Creates the database when the app starts and keeps two in-memory flags, both initially false.
 */
package dice.ccddroidble

import android.app.Application

import dice.ccddroidble.repository.db.DatabaseCreator

class CcdDroidBleApplication : Application() {
    var unlocked: Boolean = false
    var adminPassword: Boolean = false

    override fun onCreate() {
        super.onCreate()
        DatabaseCreator.createDb(this)
    }
}
