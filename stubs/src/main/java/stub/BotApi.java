// Stand-in for Telegram's Bot API server, on 127.0.0.1: answers the bot's calls to /bot<token>/<method>
// and hands it the updates typed on the runner's console.
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BotApi {

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Map<String, Object>> updates = new ArrayList<>();
    private final Map<String, String> statuses = new HashMap<>();

    public BotApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode request = json.readTree(exchange.getRequestBody());
        String chat = request.path("chat_id").asText();
        // The token in the path is never checked, and deleteWebhook and answerCallbackQuery always
        // succeed; Telegram rejects a bad token with 401.
        Object result = switch (path.substring(path.lastIndexOf('/') + 1).toLowerCase()) {
            case "deletewebhook", "answercallbackquery" -> true;
            // Only offset is read; any timeout the bot sends is ignored, while Telegram holds the
            // call for that timeout.
            case "getupdates" -> poll(request.path("offset").asInt());
            case "sendmessage" -> send(request, chat);
            case "getchatmember" -> member(chat, request.path("user_id").asLong());
            default -> throw new IOException("Unknown method " + path);
        };
        byte[] body = json.writeValueAsBytes(Map.of("ok", true, "result", result));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // As Telegram does, an update is kept until a getUpdates offset passes it; with none, it waits up to a second.
    private synchronized Object poll(int offset) {
        updates.removeIf(update -> (int) update.get("update_id") < offset);
        try {
            if (updates.isEmpty()) wait(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new ArrayList<>(updates);
    }

    private synchronized Object member(String chat, long user) {
        // A pair never set by a member line reads as left, even for a chat Telegram would answer
        // with chat not found.
        return Map.of("user", user(user), "status", statuses.getOrDefault(chat + " " + user, "left"));
    }

    private Object send(JsonNode request, String chat) {
        StringBuilder line = new StringBuilder("-> " + chat + ": " + request.path("text").asText());
        for (JsonNode row : request.path("reply_markup").path("inline_keyboard")) {
            for (JsonNode button : row) {
                line.append(" [").append(button.path("text").asText()).append(" | ")
                        .append(button.has("url") ? button.get("url").asText() : button.path("callback_data").asText()).append(']');
            }
        }
        Logger.getLogger("BotApi").info(line.toString());
        // The returned message has a new id but no text or markup, unlike Telegram, which returns
        // the sent message in full.
        return message(Long.parseLong(chat));
    }

    // text <userId> <text>, press <userId> <data>, member <channelId> "<userId> <status>"
    public synchronized void type(String[] words) {
        if (words[0].equals("member")) {
            String[] member = words[2].split(" ");
            statuses.put(words[1] + " " + member[0], member[1]);
            return;
        }
        long user = Long.parseLong(words[1]);
        Map<String, Object> message = message(user);
        int id = ids.incrementAndGet();
        if (words[0].equals("text")) {
            message.put("from", user(user));
            message.put("text", words[2]);
            updates.add(Map.of("update_id", id, "message", message));
        } else {
            updates.add(Map.of("update_id", id, "callback_query",
                    Map.of("id", "" + id, "from", user(user), "message", message, "chat_instance", "0", "data", words[2])));
        }
        notifyAll();
    }

    private Map<String, Object> message(long chat) {
        return new HashMap<>(Map.of("message_id", ids.incrementAndGet(), "date", System.currentTimeMillis() / 1000,
                "chat", Map.of("id", chat, "type", "private")));
    }

    private Map<String, Object> user(long id) {
        return Map.of("id", id, "is_bot", false, "first_name", "User " + id);
    }
}
