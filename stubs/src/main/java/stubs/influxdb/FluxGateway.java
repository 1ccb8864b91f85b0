/*
 * Serves an HTTP endpoint on a local port that passes every request to an InfluxDB 1.x server,
 * except POST /api/v2/query, which it answers itself as annotated CSV. For that path, the Flux
 * text comes from the JSON body's query field, or from the raw body if the body is not JSON. read
 * lists each measurement's field keys with SHOW FIELD KEYS. It then selects the measurement's
 * points in the time range, grouped by tag set, and builds one table per measurement, tag set and
 * field for Flux to evaluate. InfluxQL errors in a statement result become FluxException and a 400
 * reply; other failures give 500.
 */
package stubs.influxdb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the query API of InfluxDB 2 in front of an InfluxDB 1.x server (Debian serves only 1.6.7, which
 * answers {@code /api/v2/query} 404). It forwards the 1.x API ({@code /ping}, {@code /query}, {@code /write})
 * to the upstream server unchanged, and answers {@code POST /api/v2/query} itself: {@link Flux} evaluates the
 * pipeline over the points read from upstream with InfluxQL, each point becoming one row per field with
 * {@code _time _value _field _measurement} and the tags, and the reply is annotated CSV.
 *
 * <p>Run: {@code java stubs.influxdb.FluxGateway <port> <upstream url>}.
 */
public class FluxGateway implements AutoCloseable {
    private static final Set<String> HOP_HEADERS = Set.of("connection", "content-length", "host", "transfer-encoding",
            "expect", "upgrade", "keep-alive");

    private final HttpServer http;
    private final HttpClient client = HttpClient.newHttpClient();
    private final String upstream;
    private final Flux flux = new Flux(this::read);

    public FluxGateway(int port, String upstream) throws IOException {
        this.upstream = upstream.replaceAll("/+$", "");
        // The gateway listens only on the loopback address, whereas InfluxDB by default listens on
        // all interfaces.
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "influxdb-gateway");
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

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestURI().getPath().endsWith("/api/v2/query")) {
                query(exchange);
            } else {
                forward(exchange);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * No token and no org parameter are checked here, so every query is answered; InfluxDB 2
     * rejects a query that lacks a valid token or org.
     */
    private void query(HttpExchange exchange) throws IOException {
        String flux;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            flux = JSON.parseObject(body).getString("query");
        } catch (RuntimeException e) {
            flux = body;
        }
        try {
            reply(exchange, 200, "text/csv; charset=utf-8", Flux.csv(this.flux.query(flux)));
        } catch (Flux.FluxException e) {
            reply(exchange, 400, "application/json", error("invalid", e.getMessage()));
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, "application/json", error("internal error", String.valueOf(e.getMessage())));
        }
    }

    private static String error(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return JSON.toJSONString(error);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void forward(HttpExchange exchange) throws IOException, InterruptedException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(upstream + exchange.getRequestURI()))
                .method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!HOP_HEADERS.contains(name.toLowerCase())) {
                values.forEach(value -> request.header(name, value));
            }
        });
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        response.headers().map().forEach((name, values) -> {
            if (!HOP_HEADERS.contains(name.toLowerCase()) && !name.startsWith(":")) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        byte[] bytes = response.body();
        exchange.sendResponseHeaders(response.statusCode(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The points of bucket {@code db/rp} in [start, stop): one table per measurement, tag set and field. */
    private List<Flux.Table> read(String bucket, Instant start, Instant stop) throws IOException {
        String[] parts = bucket.split("/", 2);
        String db = parts[0];
        // A bucket without a retention policy reads autogen here, whatever the database's default
        // retention policy is; InfluxDB 1.8's Flux reads the database's default retention policy
        // instead.
        String rp = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : "autogen";
        Map<String, Map<String, String>> fieldTypes = new TreeMap<>();
        for (JSONObject series : influxql(db, "SHOW FIELD KEYS")) {
            Map<String, String> fields = fieldTypes.computeIfAbsent(series.getString("name"), k -> new LinkedHashMap<>());
            for (Object value : series.getJSONArray("values")) {
                fields.put(((JSONArray) value).getString(0), ((JSONArray) value).getString(1));
            }
        }
        List<Flux.Table> tables = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> measurement : fieldTypes.entrySet()) {
            String select = String.format("SELECT * FROM %s.%s.%s WHERE time >= %d AND time < %d GROUP BY *",
                    identifier(db), identifier(rp), identifier(measurement.getKey()), nanos(start), nanos(stop));
            for (JSONObject series : influxql(db, select)) {
                Map<String, String> tags = new TreeMap<>();
                JSONObject seriesTags = series.getJSONObject("tags");
                if (seriesTags != null) {
                    seriesTags.forEach((k, v) -> {
                        if (v != null && !String.valueOf(v).isEmpty()) {
                            tags.put(k, String.valueOf(v));
                        }
                    });
                }
                List<String> columns = series.getJSONArray("columns").toJavaList(String.class);
                for (Map.Entry<String, String> field : measurement.getValue().entrySet()) {
                    int index = columns.indexOf(field.getKey());
                    if (index < 0) {
                        continue;
                    }
                    Flux.Table table = new Flux.Table()
                            .column("_start", "dateTime:RFC3339", true).column("_stop", "dateTime:RFC3339", true)
                            .column("_time", "dateTime:RFC3339", false).column("_value", fluxType(field.getValue()), false)
                            .column("_field", "string", true).column("_measurement", "string", true);
                    tags.keySet().forEach(tag -> table.column(tag, "string", true));
                    for (Object point : series.getJSONArray("values")) {
                        Object value = ((JSONArray) point).get(index);
                        if (value == null) {
                            continue;
                        }
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("_start", start);
                        row.put("_stop", stop);
                        long time = ((JSONArray) point).getLongValue(0);
                        row.put("_time", Instant.ofEpochSecond(Math.floorDiv(time, 1_000_000_000L), Math.floorMod(time, 1_000_000_000L)));
                        row.put("_value", convert(value, field.getValue()));
                        row.put("_field", field.getKey());
                        row.put("_measurement", measurement.getKey());
                        row.putAll(tags);
                        table.add(row);
                    }
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    private static long nanos(Instant time) {
        return time.getEpochSecond() * 1_000_000_000L + time.getNano();
    }

    private static String identifier(String name) {
        return '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String fluxType(String influxType) {
        switch (influxType) {
            case "float":
                return "double";
            case "integer":
                return "long";
            case "boolean":
                return "boolean";
            default:
                return "string";
        }
    }

    private static Object convert(Object value, String influxType) {
        switch (influxType) {
            case "float":
                return ((Number) value).doubleValue();
            case "integer":
                return ((Number) value).longValue();
            case "boolean":
                return value;
            default:
                return String.valueOf(value);
        }
    }

    private List<JSONObject> influxql(String db, String q) throws IOException {
        URI uri = URI.create(upstream + "/query?epoch=ns&db=" + URLEncoder.encode(db, StandardCharsets.UTF_8)
                + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8));
        HttpResponse<String> response;
        try {
            response = client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        JSONObject result = JSON.parseObject(response.body());
        if (result.containsKey("error")) {
            throw new IOException(result.getString("error"));
        }
        JSONObject first = result.getJSONArray("results").getJSONObject(0);
        if (first.containsKey("error")) {
            throw new Flux.FluxException(first.getString("error"));
        }
        JSONArray series = first.getJSONArray("series");
        return series == null ? List.of() : series.toJavaList(JSONObject.class);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new FluxGateway(Integer.parseInt(args[0]), args[1]);
        System.out.println("InfluxDB gateway on port " + args[0] + " in front of " + args[1]);
        Thread.currentThread().join();
    }
}
