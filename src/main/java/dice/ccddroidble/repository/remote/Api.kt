/*
 * Builds GET requests from host, a fixed service path and query parameters. Each call blocks for
 * up to sixty seconds each to connect and to read, then maps the body with the matching model's
 * Deserializer.
 */
package dice.ccddroidble.repository.remote

import com.github.kittinunf.fuel.httpGet

import dice.ccddroidble.data.Carte
import dice.ccddroidble.data.TerminalInfo

object Api {
    /**
     * Read on every call, so a change affects the next request; it needs a trailing slash because
     * the service path is appended directly.
     */
    var host = ""
    private const val servicePath = "ws/ccddroid.svc/"

    fun GetTerminalInfo(imei: String, ble : Boolean) =
            ("$host$servicePath" +
                    "GetTerminalInfo?imei=$imei&ble=$ble")
                    .httpGet()
                    .timeout(60000)
                    .timeoutRead(60000)
                    .responseObject(TerminalInfo.Deserializer())

    fun GetCarteInfo(serialNumber : String) =
            ("$host$servicePath" +
                    "GetCarteInfo?serialNumber=$serialNumber")
                    .httpGet()
                    .timeout(60000)
                    .timeoutRead(60000)
                    .responseObject(Carte.Deserializer())
}
