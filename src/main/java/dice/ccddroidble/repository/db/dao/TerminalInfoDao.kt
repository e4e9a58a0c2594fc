/*
 * Room access to stored terminal settings, where an insert replaces any row with the same key.
 */
package dice.ccddroidble.repository.db.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import dice.ccddroidble.data.TerminalInfo

@Dao
interface TerminalInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(terminal: TerminalInfo)

    /**
     * Returns a single row, or null when the table is empty.
     */
    @Query("SELECT * FROM terminalinfo")
    fun get(): TerminalInfo?
}
