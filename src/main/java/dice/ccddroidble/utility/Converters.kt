package dice.ccddroidble.utility

import android.arch.persistence.room.TypeConverter
import java.util.Date

/**
 * Room type converters: dates as timestamps, lists of strings as one comma-separated string.
 */
class Converters {
    @TypeConverter
    fun timestampToDate(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun stringListFromString(value: String?): List<String>? =
            value?.let { if (it.isEmpty()) listOf() else it.split(",") }

    @TypeConverter
    fun stringFromStringList(list: List<String>?): String? = list?.joinToString(",")
}
