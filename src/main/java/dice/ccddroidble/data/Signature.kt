package dice.ccddroidble.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.Ignore
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * One day of a card's rights: date is the day (midnight, local time).
 */
@Entity(primaryKeys = ["serialNumber", "date"],
        foreignKeys = [ForeignKey(entity = Carte::class, parentColumns = ["serialNumber"],
                childColumns = ["serialNumber"], onDelete = ForeignKey.CASCADE)])
data class Signature constructor(
        var serialNumber: String,
        @SerializedName("Date")
        var date: Date
) {
    /**
     * Received from the server, stored in their own table.
     */
    @Ignore
    @SerializedName("Sectors")
    var sectors: List<Sector> = listOf()
}
