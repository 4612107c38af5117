// Stand-in for the recipe search API: a small local server answering from recipes.json.
package recipesearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * POST {"keyword": "..."} to http://127.0.0.1:PORT/search_recipe answers a JSON array of the
 * recipes whose name holds the keyword, ignoring case (an empty array when none does).
 */
public class RecipeSearchServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String PATH = "/search_recipe";

    private final JsonArray recipes;
    private HttpServer server;

    /** Reads the recipes from recipes.json beside this class on the class path. */
    public RecipeSearchServer() throws IOException {
        try (Reader in = new InputStreamReader(
                RecipeSearchServer.class.getResourceAsStream("recipes.json"), StandardCharsets.UTF_8)) {
            recipes = JsonParser.parseReader(in).getAsJsonArray();
        }
    }

    /** Listens on the loopback address only. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::search);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String keyword;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            keyword = JsonParser.parseReader(in).getAsJsonObject().get("keyword").getAsString();
        }
        String wanted = keyword.trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement recipe : recipes) {
            String name = recipe.getAsJsonObject().get("name").getAsString();
            if (name.toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(recipe);
            }
        }
        byte[] body = found.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new RecipeSearchServer().start(port);
        System.out.println("Recipe search: POST http://127.0.0.1:" + port + PATH);
    }
}
