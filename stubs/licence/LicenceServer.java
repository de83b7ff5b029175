// Stand-in for the licence server that WanJie posts codes to (outside this project).
// It answers POST /api.php and always refuses: the answer contains "Error" and names the code sent in c2.
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    private final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String code = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("c2=")) {
                    code = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
                }
            }
            byte[] answer = ("Error: code " + code + " is not valid").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }
}
