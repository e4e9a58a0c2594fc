/*
 * Declares one Room schema, at version 1, holding terminal info, cards, signatures and sectors,
 * and exposes one DAO per repository. Columns of non-primitive types such as dates go through
 * Converters.
 */
package dice.ccddroidble.repository.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import dice.ccddroidble.data.Carte
import dice.ccddroidble.data.Sector
import dice.ccddroidble.data.Signature
import dice.ccddroidble.data.TerminalInfo
import dice.ccddroidble.repository.db.dao.CarteDao
import dice.ccddroidble.repository.db.dao.TerminalInfoDao
import dice.ccddroidble.utility.Converters

@Database(
    entities = [ TerminalInfo::class, Carte::class, Signature::class, Sector::class ],
    exportSchema = true, version = 1
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun terminalInfoDao(): TerminalInfoDao

    abstract fun carteDao(): CarteDao

    companion object {
        /**
         * Room's builder in DatabaseCreator uses this as the file name.
         */
        const val DATABASE_NAME = "ccddroid-ble.db"
    }
}
