/*
 * Room access to stored card data: every insert replaces any row with the same key, clear empties
 * the carte table, and reads fetch a card by serial number and its sectors and signature by serial
 * number plus date.
 */
package dice.ccddroidble.repository.db.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import dice.ccddroidble.data.Carte
import dice.ccddroidble.data.Sector
import dice.ccddroidble.data.Signature

@Dao
interface CarteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateCarte(carte: Carte)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateSignature(signature: Signature)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateSectors(sector: List<Sector>)

    @Query("DELETE FROM carte")
    fun clear()

    /**
     * Returns null when no card has that serial number.
     */
    @Query("SELECT * FROM carte WHERE serialNumber = :serialNumber")
    fun get(serialNumber: String): Carte?

    @Query("SELECT * FROM sector WHERE serialNumber = :serialNumber AND date = :date")
    fun getSectors(serialNumber: String, date: Long): List<Sector>?

    @Query("SELECT * FROM signature WHERE serialNumber = :serialNumber AND date = :date")
    fun getSignature(serialNumber: String, date: Long): Signature?
}
