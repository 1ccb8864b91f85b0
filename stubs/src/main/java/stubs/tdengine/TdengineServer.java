/*
 * Puts both endpoints behind one port by reading each connection's request head and then copying
 * bytes both ways to an internal HTTP or WebSocket server, each on its own ephemeral loopback
 * port; unlike taosAdapter, every socket here binds only to the loopback address.
 */
package stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for a TDengine server (none can be had here): the REST endpoint of taosAdapter,
 * {@code POST /rest/sql[/<db>]} with Basic authentication and the SQL as the body, answering
 * {@code {"code":0,"column_meta":[…],"data":[…],"rows":n}} or {@code {"code":N,"desc":"…"}}, and its WebSocket
 * statement endpoint {@code /ws} ({@link TdWebSocket}), both on one port, over {@link TdEngine}, which keeps the
 * data in an in-process H2 database. It also stands in for the platform's write proxy:
 * {@code POST /TDengineProxyGzip?database=&measurement=} with gzip JSON {@code [{tags, fields}]}.
 *
 * <p>Run: {@code java stubs.tdengine.TdengineServer <port> [user] [password]}.
 */
public class TdengineServer implements AutoCloseable {
    private final ServerSocket front;
    private final HttpServer http;
    private final TdWebSocket ws;
    final TdEngine engine;
    private final String auth;

    public TdengineServer(int port, String user, String password) throws IOException, SQLException {
        this.engine = new TdEngine();
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        http.createContext("/rest/sql", this::handleSql);
        http.createContext("/TDengineProxyGzip", this::handleProxy);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "tdengine-rest")));
        http.start();
        this.ws = new TdWebSocket(engine, user, password);
        try {
            ws.startAndWait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        this.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept, "tdengine-front").start();
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        front.close();
        http.stop(0);
        try {
            ws.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends each connection to the WebSocket server when it asks for an upgrade, else to the HTTP server. */
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                daemon(() -> route(client), "tdengine-route").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void route(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).contains("\r\n\r\n") && head.size() < 65536) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), upgrade ? ws.getPort() : http.getAddress().getPort())) {
                server.getOutputStream().write(head.toByteArray());
                Thread back = daemon(() -> pump(server, c), "tdengine-pump");
                back.start();
                pump(c, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the peer went away
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    /** The platform's write proxy: rows {tags, fields} of a super table; the sub-table is named after its tags. */
    private void handleProxy(HttpExchange exchange) throws IOException {
        // The proxy endpoint checks no credentials and always answers HTTP 200, with "success" or
        // the exception text as the body.
        String reply = "success";
        try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
            Map<String, String> query = new LinkedHashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            for (Object item : JSON.parseArray(new String(body.readAllBytes(), StandardCharsets.UTF_8))) {
                JSONObject values = (JSONObject) item;
                JSONObject tags = values.getJSONObject("tags");
                Map<String, Object> row = new LinkedHashMap<>(tags);
                row.putAll(values.getJSONObject("fields"));
                row.put("tbname", query.get("measurement") + "_" + String.join("_", tags.values().stream().map(String::valueOf).toArray(String[]::new)));
                engine.write(query.get("database"), query.get("measurement"), row);
            }
        } catch (SQLException | RuntimeException e) {
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handleSql(HttpExchange exchange) throws IOException {
        JSONObject reply;
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply = error(0x0357, "Authentication failure");
        } else {
            String path = exchange.getRequestURI().getPath();
            String db = path.length() > "/rest/sql/".length() ? URLDecoder.decode(path.substring("/rest/sql/".length()), StandardCharsets.UTF_8) : null;
            String sql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                reply = reply(engine.execute(sql, db));
            } catch (SQLException | RuntimeException e) {
                reply = error(0x2600, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        byte[] body = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(int code, String desc) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("desc", desc);
        return reply;
    }

    static JSONObject reply(TdEngine.Result result) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", 0);
        JSONArray meta = new JSONArray();
        JSONArray data = new JSONArray();
        if (result.affected >= 0) {
            meta.add(JSONArray.parseArray("[\"affected_rows\",\"INT\",4]"));
            data.add(List.of(result.affected));
        } else {
            for (String[] column : result.meta) {
                meta.add(List.of(column[0], column[1], Integer.parseInt(column[2])));
            }
            for (List<Object> row : result.rows) {
                JSONArray values = new JSONArray();
                for (Object value : row) {
                    values.add(value instanceof Timestamp ? TdFunctions.toIso8601((Timestamp) value, "Z")
                            : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value);
                }
                data.add(values);
            }
        }
        reply.put("column_meta", meta);
        reply.put("data", data);
        reply.put("rows", data.size());
        return reply;
    }

    public static void main(String[] args) throws Exception {
        // root and taosdata are TDengine's default user and password, used when none are given.
        TdengineServer server = new TdengineServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "root",
                args.length > 2 ? args[2] : "taosdata");
        System.out.println("TDengine stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
