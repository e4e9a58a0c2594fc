/*
 * Stand-in for the terminals' web service (ws/ccddroid.svc), which can't be had here: a small HTTP
 * server, JDK only, that answers
 *   GET <host>ws/ccddroid.svc/GetTerminalInfo?imei=IMEI&ble=true  with  <data>/terminals/IMEI.json
 *   GET <host>ws/ccddroid.svc/GetCarteInfo?serialNumber=SERIAL    with  <data>/cartes/SERIAL.json
 * and 404 for a terminal or card that the data folder doesn't hold. The files are the JSON that
 * TerminalInfo.Deserializer and Carte.Deserializer read (dates as yyyy-MM-dd).
 *
 * Start: java stubs/ws/CcdWebService.java PORT DATA_FOLDER
 */
package ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CcdWebService {

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ws/ccddroid.svc/GetTerminalInfo", e -> answer(e, data.resolve("terminals"), "imei"));
        server.createContext("/ws/ccddroid.svc/GetCarteInfo", e -> answer(e, data.resolve("cartes"), "serialNumber"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder, String key) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) id = URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
        }
        Path file = id == null ? null : folder.resolve(id + ".json");
        boolean found = file != null && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", found ? "application/json; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("ws/ccddroid.svc on http://127.0.0.1:" + args[0] + "/ with data from " + args[1]);
    }
}
