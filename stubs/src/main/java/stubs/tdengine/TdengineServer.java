package stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for a TDengine server (none can be had here): the REST endpoint of taosAdapter,
 * {@code POST /rest/sql[/<db>]} with Basic authentication and the SQL as the body, answering
 * {@code {"code":0,"column_meta":[…],"data":[…],"rows":n}} or {@code {"code":N,"desc":"…"}}, over
 * {@link TdEngine}, which keeps the data in an in-process H2 database.
 *
 * <p>Run: {@code java stubs.tdengine.TdengineServer <port> [user] [password]}.
 */
public class TdengineServer implements AutoCloseable {
    private final HttpServer http;
    final TdEngine engine;
    private final String auth;

    public TdengineServer(int port, String user, String password) throws IOException, SQLException {
        this.engine = new TdEngine();
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/rest/sql", this::handleSql);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tdengine-rest");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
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
        TdengineServer server = new TdengineServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "root",
                args.length > 2 ? args[2] : "taosdata");
        System.out.println("TDengine stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
