// Stand-in for the backup server that the user runs: a small HTTP server on a loopback port that
// stores uploads in a folder, one folder per backup name, and answers the app's calls.
// Start: java stubs/BackupServer.java PORT TOKEN DATA_DIR [MAX_FILE_BYTES]   (PORT 0 picks a free one)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves a loopback HTTP API in which every request but the health check must carry the bearer
 * token given at start, and each account's data lives under DATA_DIR/ACCOUNT. A sync goes through
 * plan, which returns a random sync id and the listed paths whose stored file is missing or
 * differs in size, then file uploads written to a .part file and moved into place unless larger
 * than the byte limit, then finish, which appends a line to runs.log. Upload paths pass through
 * safe so they stay under the account's files folder, and any RuntimeException becomes a 400
 * reply.
 */
public class BackupServer {
    static final Pattern ACCOUNT = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,63}");
    static String token;
    static Path data;
    static long maxFile = Long.MAX_VALUE;

    public static void main(String[] args) throws IOException {
        token = args[1];
        data = Paths.get(args[2]).toAbsolutePath();
        if (args.length > 3) maxFile = Long.parseLong(args[3]);
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", BackupServer::handle);
        server.start();
        System.out.println("Backup server on http://127.0.0.1:" + server.getAddress().getPort() + " storing in " + data);
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.equals("/api/health")) {
                send(x, 200, "application/json", "{\"service\":\"chatvault\",\"version\":1}");
                return;
            }
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                send(x, 401, "text/plain", "token refused");
                return;
            }
            if (path.equals("/api/accounts")) {
                List<String> names = new ArrayList<>();
                try (Stream<Path> s = Files.list(data)) { s.filter(Files::isDirectory).forEach(p -> names.add(p.getFileName().toString())); }
                send(x, 200, "application/json", "{\"accounts\":" + json(names) + "}");
                return;
            }
            // The other calls are /api/CALL/ACCOUNT and /view/ACCOUNT.
            String[] parts = path.split("/");
            String call = parts.length == 4 && parts[1].equals("api") ? parts[2] : parts.length == 3 ? parts[1] : "";
            String account = parts[parts.length - 1];
            if (!ACCOUNT.matcher(account).matches()) {
                send(x, 404, "text/plain", "no such call");
                return;
            }
            Path home = data.resolve(account);
            Path files = home.resolve("files");
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            switch (call) {
                case "plan": {
                    List<String> upload = new ArrayList<>();
                    for (String line : body(x).split("\n")) {
                        if (line.isEmpty()) continue;
                        String[] f = line.split("\t", 2);
                        Path p = safe(files, f[1]);
                        if (p != null && (!Files.exists(p) || Files.size(p) != Long.parseLong(f[0]))) upload.add(f[1]);
                    }
                    String id = UUID.randomUUID().toString();
                    send(x, 200, "application/json", "{\"syncId\":\"" + id + "\",\"upload\":" + json(upload) + "}");
                    return;
                }
                case "file": {
                    Path p = safe(files, query.getOrDefault("path", ""));
                    if (p == null) {
                        send(x, 400, "text/plain", "bad path");
                        return;
                    }
                    Files.createDirectories(p.getParent());
                    Path part = Paths.get(p + ".part");
                    long n;
                    try (InputStream in = x.getRequestBody()) { n = Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING); }
                    if (n > maxFile) {
                        Files.delete(part);
                        send(x, 413, "text/plain", "file larger than " + maxFile + " bytes");
                        return;
                    }
                    Files.move(part, p, StandardCopyOption.REPLACE_EXISTING);
                    send(x, 200, "application/json", "{}");
                    return;
                }
                case "finish": {
                    Files.createDirectories(home);
                    int onPhone = body(x).split("\n", -1).length - 1;
                    String run = new Date() + "\tsync " + query.get("syncId") + "\tcomplete " + query.get("complete") + "\tuploaded "
                        + query.get("uploaded") + " (" + query.get("uploadedBytes") + " bytes)\ton phone " + onPhone + "\n";
                    Files.write(home.resolve("runs.log"), run.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(x, 200, "application/json", "{}");
                    return;
                }
                case "contacts": {
                    Files.createDirectories(home);
                    Files.write(home.resolve("contacts.json"), body(x).getBytes(StandardCharsets.UTF_8));
                    send(x, 200, "application/json", "{}");
                    return;
                }
                case "view": {
                    StringBuilder page = new StringBuilder("<!doctype html><meta charset=utf-8><title>" + account
                        + "</title><h1>Backup " + html(account) + "</h1><table>");
                    if (Files.isDirectory(files)) {
                        try (Stream<Path> s = Files.walk(files)) {
                            s.filter(Files::isRegularFile).sorted().forEach(p -> page.append("<tr><td>")
                                .append(html(files.relativize(p).toString())).append("</td><td>").append(p.toFile().length()).append(" bytes</td></tr>"));
                        }
                    }
                    send(x, 200, "text/html; charset=utf-8", page + "</table>");
                    return;
                }
                default:
                    send(x, 404, "text/plain", "no such call");
            }
        } catch (RuntimeException e) {
            send(x, 400, "text/plain", String.valueOf(e));
        }
    }

    /** The file under root that a phone's path names, or null when it would leave root. */
    static Path safe(Path root, String path) {
        Path p = root.resolve(path).normalize();
        return path.isEmpty() || !p.startsWith(root) || p.equals(root) ? null : p;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static String body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static String json(List<String> list) {
        StringBuilder b = new StringBuilder("[");
        for (String s : list) {
            if (b.length() > 1) b.append(',');
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
        return b.append(']').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
        x.close();
    }
}
