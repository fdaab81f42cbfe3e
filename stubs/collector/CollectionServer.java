// Stand-in for the analytics collection server that the config's "appurl" names, which can't be
// had here. It listens on 127.0.0.1, answers 200 to each record and prints each record's query
// string, decoded, one line a record.
//   java stubs/collector/CollectionServer.java 8800
package collector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class CollectionServer {

    /**
     * Starts the server on the given port (0: any free one) and hands each record's raw query
     * string to onRecord.
     */
    public static HttpServer start(int port, Consumer<String> onRecord) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            onRecord.accept(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, record -> {
            System.out.println(URLDecoder.decode(record, StandardCharsets.UTF_8));
            System.out.flush();
        });
        System.out.println("collection stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
