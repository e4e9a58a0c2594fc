/*
 * Holds terminal settings as a Room entity that can also be built from a JSON response body
 * through Fuel's deserializer interface, with Gson filling the properties.
 */
package dice.ccddroidble.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

@Entity
data class TerminalInfo constructor(
        @SerializedName("Cartes")
        var cartes: List<String>,
        @SerializedName("KeyB")
        var keyB: String,
        @SerializedName("MotDePasse")
        var motDePasse: String,
        @SerializedName("NBJourDroits")
        var nBJourDroits: Int,
        @SerializedName("Url1")
        var url1: String,
        @SerializedName("Url2")
        var url2: String,
        @SerializedName("VersionApp")
        var versionApp: String
) {
    /**
     * Every new instance starts with id 1, so all instances share one primary key.
     */
    @PrimaryKey var id=1

    class Deserializer: ResponseDeserializable<TerminalInfo> {
        /**
         * Builds a new Gson on each call; JSON keys match properties through the SerializedName
         * annotations rather than the Kotlin names.
         */
        override fun deserialize(content: String): TerminalInfo? =
                Gson().fromJson(content, TerminalInfo::class.java)
    }
}
