/*
 * Builds the single AppDatabase in a background coroutine and signals completion through
 * isDatabaseCreated. Both repositories read database when first used, so the build must finish
 * before then.
 */
package dice.ccddroidble.repository.db

import android.arch.lifecycle.MutableLiveData
import android.arch.persistence.room.Room
import android.content.Context
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch
import java.util.concurrent.atomic.AtomicBoolean

object DatabaseCreator {

    lateinit var database: AppDatabase

    private val isDatabaseCreated = MutableLiveData<Boolean>()

    private val mInitializing = AtomicBoolean(true)

    fun createDb(context: Context) {
        // The flag starts true, so only the first call passes; every later call returns here.
        if (!mInitializing.compareAndSet(true, false)) return  // Already initializing
        isDatabaseCreated.value = false
        launch(CommonPool) {
            try {
                database = Room
                    .databaseBuilder(context, AppDatabase::class.java, AppDatabase.DATABASE_NAME)
                    .build()
                isDatabaseCreated.postValue(true)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

}
