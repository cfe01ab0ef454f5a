/*
 * Stand-in for the vendor's licence and telemetry server, which can't be had here. It is not the
 * real server: as a licence server it always refuses (403), and as a telemetry server it takes
 * what is posted, answers 200 and prints a line for each post: the path, the sessionId and the
 * JSON received. Start it with: java stubs/LicenseServerStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v2313/licenses", exchange -> answer(exchange, 403));
        server.createContext("/check", exchange -> answer(exchange, 403));
        server.createContext("/telemetry/user-data", LicenseServerStub::takeTelemetry);
        server.createContext("/telemetry/license-usage", LicenseServerStub::takeTelemetry);
        server.start();
        System.out.println("License server stand-in listening on http://localhost:" + port);
    }

    private static void takeTelemetry(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String sessionId = null;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("sessionId=")) {
                sessionId = URLDecoder.decode(parameter.substring("sessionId=".length()), StandardCharsets.UTF_8);
            }
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + sessionId + " " + body);
        answer(exchange, 200);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
