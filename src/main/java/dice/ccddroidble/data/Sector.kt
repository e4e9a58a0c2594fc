package dice.ccddroidble.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The data (hex) of one badge sector for one signature; see AcsReader for where it is written.
 */
@Entity(primaryKeys = ["serialNumber", "date", "number"],
        foreignKeys = [ForeignKey(entity = Signature::class, parentColumns = ["serialNumber", "date"],
                childColumns = ["serialNumber", "date"], onDelete = ForeignKey.CASCADE)])
data class Sector constructor(
        var serialNumber: String,
        var date: Date,
        @SerializedName("Number")
        var number: Int,
        @SerializedName("Id")
        var id: Short,
        @SerializedName("Data")
        var data: String
)
