/*
 * Mutable holder for a date, a serial number and a nullable counter.
 */
package dice.ccddroidble.card

import java.util.Date

class InfosVigik(
    var date: Date,
    var serialNumber: String,
    var compteur: Int?
)
