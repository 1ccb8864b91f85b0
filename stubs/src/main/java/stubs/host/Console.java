package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import stubs.gaussdb.GaussdbRelay;
import stubs.influxdb.FluxGateway;
import stubs.tdengine.TdengineServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the snest platform's front end (the platform cannot be had here): boots the host with every
 * model class of the project, runs each {@code startUp}, then reads typed calls from standard input, one per
 * line: {@code <model>[:<id>,<id>…] <service> <JSON array of arguments>}, and prints each result as JSON.
 *
 * <p>Run: {@code Console <settings.properties> <seed.json>}.
 */
public final class Console {
    private static final Pattern LINE = Pattern.compile("\\s*([\\w.]+)(?::([^\\s]*))?\\s+(\\w+)\\s*(.*)");
    private static boolean booted;

    private Console() {
    }

    /**
     * Loads the settings, registers the models, loads the seed records and runs each model's startUp, once.
     */
    public static synchronized void boot(Path settings, Path seed) throws IOException {
        if (booted) {
            return;
        }
        booted = true;
        ConfigUtils.init(settings);
        startStandIns();
        BaseContextHandler.setMeta(new Meta());
        List<String> models = Host.registerPackages("com.lanrilor.iiot.apps");
        PlatformModels.register();
        JSONObject records = JSON.parseObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        for (String model : records.keySet()) {
            for (Object row : records.getJSONArray(model)) {
                Host.records(model).create((JSONObject) row);
            }
        }
        Meta meta = BaseContextHandler.getMeta();
        for (String model : models) {
            if (Host.hasMethod(model, "startUp")) {
                meta.get(model).call("startUp");
            }
        }
    }

    /** Starts the stand-in servers that the settings ask for (stubs.*.port). */
    private static void startStandIns() throws IOException {
        String gaussdbPort = ConfigUtils.get("stubs.gaussdb.port");
        if (gaussdbPort != null) {
            new GaussdbRelay(Integer.parseInt(gaussdbPort), ConfigUtils.getOrDefault("stubs.gaussdb.pg.host", "127.0.0.1"),
                    Integer.parseInt(ConfigUtils.getOrDefault("stubs.gaussdb.pg.port", "55432")),
                    ConfigUtils.getOrDefault("stubs.gaussdb.compatibility", "B"), null);
        }
        String influxdbPort = ConfigUtils.get("stubs.influxdb.port");
        if (influxdbPort != null) {
            new FluxGateway(Integer.parseInt(influxdbPort), ConfigUtils.getOrDefault("stubs.influxdb.upstream", "http://127.0.0.1:58086"));
        }
        String tdenginePort = ConfigUtils.get("stubs.tdengine.port");
        if (tdenginePort != null) {
            try {
                new TdengineServer(Integer.parseInt(tdenginePort), ConfigUtils.getOrDefault("stubs.tdengine.user", "root"),
                        ConfigUtils.getOrDefault("stubs.tdengine.password", "taosdata"));
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /** Runs one typed call and returns the printed result. */
    public static String run(String line) {
        Matcher m = LINE.matcher(line);
        if (!m.matches()) {
            return "error: expected <model>[:<id>,…] <service> <JSON array>";
        }
        try {
            String[] ids = m.group(2) == null || m.group(2).isEmpty() ? new String[0] : m.group(2).split(",");
            JSONArray args = m.group(4).isBlank() ? new JSONArray() : JSON.parseArray(m.group(4));
            Meta meta = new Meta();
            BaseContextHandler.setMeta(meta);
            Object result = meta.get(m.group(1), ids).call(m.group(3), args.toArray());
            if (result instanceof Future) {
                result = ((Future<?>) result).get();
            }
            if (result instanceof RecordSet) {
                RecordSet set = (RecordSet) result;
                List<Map<String, Object>> records = set.read(Collections.singletonList("*"));
                result = records.isEmpty() ? set.getIds() : records;
            }
            return JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
        } catch (ExecutionException e) {
            return "error: " + e.getCause();
        } catch (RuntimeException | InterruptedException e) {
            return "error: " + e;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Console <settings.properties> <seed.json>");
            System.exit(2);
        }
        boot(Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("ready: <model>[:<id>,…] <service> <JSON array of arguments>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println(run(line));
            }
        }
        System.exit(0);
    }
}
