/*
 * Keeps app settings in a shared-preferences file named ccddroid-ble, one string preference per
 * property, each defaulting to empty or a fixed URL.
 */
package dice.ccddroidble.repository.preferences

import splitties.preferences.Preferences

object AppPreferences : Preferences("ccddroid-ble") {
    var lastUpdate: String by stringPref("")
    var lastSign: String by stringPref("")
    var url1: String by stringPref("http://ccd.example/")
    var url2: String by stringPref("http://ccd.example/")
    var readerName: String by stringPref("")
    var readerAddress: String by stringPref("")
    var imei : String by stringPref("")
}
