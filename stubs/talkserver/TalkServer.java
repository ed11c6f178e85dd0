// Stand-in for the app's chat web server (not part of this project and not to be had): the
// /talk/*.php endpoints that the activities call by HTTP GET, answered as euc-kr text, with
// users, the waiting list, talks, lines and scores kept in memory. The app reaches it through the
// JVM's http.proxyHost/http.proxyPort, so requests arrive with the full URL of either host.
// Alone: java stubs/talkserver/TalkServer.java [port]
package talkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkServer {
    static final long REFUSED_MILLIS = 600 * 1000;

    final Map<String, Map<String, String>> users = new HashMap<>();
    final Map<String, Integer> scores = new HashMap<>();
    final Map<String, Long> lowSince = new HashMap<>();
    final Map<String, String> partners = new HashMap<>();
    final List<String> waiting = new ArrayList<>();
    final List<String[]> lines = new ArrayList<>(); // line idx is its place + 1: {to, the line as chat.php gives it}

    public static HttpServer start(int port) throws IOException {
        TalkServer talk = new TalkServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", talk::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("talk server on 127.0.0.1:" + server.getAddress().getPort());
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        String answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = answer.getBytes("EUC-KR");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=euc-kr");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String page, Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        switch (page) {
            case "intro.php":
                return "<html><body lang=\"" + q.get("lang") + "\"><h1>WorldTalk</h1>"
                        + "<p>Check in, meet someone from anywhere in the world and talk.</p>"
                        + "<p>Be kind: your partners rate you, and a low score keeps you out for a while.</p></body></html>";
            case "chk_user.php":
                if (!users.containsKey(id)) {
                    return "noid";
                }
                return refused(id);
            case "join.php":
                for (Map.Entry<String, Map<String, String>> user : users.entrySet()) {
                    if (!user.getKey().equals(id) && user.getValue().get("name").equals(q.get("name"))) {
                        return "name in use";
                    }
                }
                users.put(id, q);
                return "";
            case "login.php":
                String refused = refused(id);
                if (!refused.isEmpty()) {
                    return refused;
                }
                if (partners.containsKey(id)) {
                    endTalk(id, "logout_chat_me", "logout_chat_you");
                }
                waiting.remove(id);
                if (waiting.isEmpty()) {
                    waiting.add(id);
                    addLine(id, "", "", "ready_login_me");
                } else {
                    String other = waiting.remove(0);
                    partners.put(id, other);
                    partners.put(other, id);
                    addLine(id, "", "", "login_login_me" + name(other));
                    addLine(other, "", "", "login_login_you" + name(id));
                }
                return "";
            case "chat.php":
                int after = Integer.parseInt(q.getOrDefault("idx", "0"));
                StringBuilder found = new StringBuilder();
                for (String[] line : lines.subList(Math.min(after, lines.size()), lines.size())) {
                    if (line[0].equals(id)) {
                        found.append(line[1]).append('\n');
                    }
                }
                return found.toString();
            case "chat_insert.php":
                addLine(id, id, name(id), q.get("chat_context"));
                if (partners.containsKey(id)) {
                    addLine(partners.get(id), id, name(id), q.get("chat_context"));
                }
                return "";
            case "chatout.php":
                if (partners.containsKey(id)) {
                    endTalk(id, "logout_chatout_me", "logout_chatout_you");
                }
                waiting.remove(id);
                return "";
            case "score_insert.php":
                int total = scores.merge(id, Integer.parseInt(q.get("score")), Integer::sum);
                if (total < 0) {
                    lowSince.put(id, System.currentTimeMillis());
                }
                return "";
            default:
                return null;
        }
    }

    String refused(String id) {
        long left = scores.getOrDefault(id, 0) < 0
                ? lowSince.get(id) + REFUSED_MILLIS - System.currentTimeMillis() : 0;
        return left > 0 ? "noscore" + (left + 999) / 1000 : "";
    }

    String name(String id) {
        return users.containsKey(id) ? users.get(id).get("name") : "";
    }

    void endTalk(String id, String me, String you) {
        String other = partners.remove(id);
        partners.remove(other);
        addLine(id, "", "", me + name(other));
        addLine(other, "", "", you + name(id));
    }

    void addLine(String to, String fromId, String fromName, String context) {
        lines.add(new String[] {to, (lines.size() + 1) + "<!>" + fromId + "<!>" + fromName + "<!>" + context
                + "<!>" + System.currentTimeMillis() / 1000 + "<!>"});
    }
}
