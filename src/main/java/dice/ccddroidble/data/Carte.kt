/*
 * Card row keyed by its serial number. Gson fills it from server JSON through the SerializedName
 * keys. Room stores only the serial, because the signatures list is ignored and kept in its own
 * table. Deserializer lets a response body be parsed into a Carte.
 */
package dice.ccddroidble.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

@Entity
data class Carte constructor(
        @PrimaryKey
        @SerializedName("SerialNumber")
        var serialNumber: String
) {
    /**
     * Received from the server, stored in their own table.
     */
    @Ignore
    @SerializedName("Signatures")
    var signatures: List<Signature> = listOf()

    class Deserializer: ResponseDeserializable<Carte> {
        override fun deserialize(content: String): Carte? =
                Gson().fromJson(content, Carte::class.java)
    }
}
