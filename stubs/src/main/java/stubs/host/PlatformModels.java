package stubs.host;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.SDK;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-ins for the snest platform's own models that the apps call by name (the platform cannot be had here).
 * Each keeps only the behaviour the apps rely on.
 */
public final class PlatformModels {
    private static final Logger LOGGER = LoggerFactory.getLogger("iiot_log_loki");

    private PlatformModels() {
    }

    public static void register() {
        Host.register(BaseMonitor.class);
        Host.register(ApiProxy.class);
        Host.register(LogLoki.class);
        Host.register(SystemConfiguration.class);
        Host.register(BaseDbDatasource.class);
        Host.register(ImportExportExcel.class);
    }

    /** App start-up status, kept as records of {@code iiot_base_monitor} whose id is the app name. */
    @SDK.Model(name = "iiot_base_monitor")
    public static class BaseMonitor {
        public void initApp(RecordSet rs, String app) {
            updateAppStartupStatus(rs, app, "启动中", "");
        }

        public void updateAppStartupStatus(RecordSet rs, String app, String status, String message) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", app);
            row.put("app", app);
            row.put("status", status);
            row.put("message", message);
            rs.create(row);
        }
    }

    /** The name of this service in a distributed deployment: setting {@code engine.service.name}. */
    @SDK.Model(name = "ApiProxy")
    public static class ApiProxy {
        public String getCurServiceName(RecordSet rs) {
            return ConfigUtils.getOrDefault("engine.service.name", "server");
        }
    }

    /** Key logs with labels, written to the log. */
    @SDK.Model(name = "iiot_log_loki")
    public static class LogLoki {
        public void debugWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.debug("{} {}", labels, content);
        }

        public void infoWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.info("{} {}", labels, content);
        }

        public void warnWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.warn("{} {}", labels, content);
        }

        public void errorWithLabels(RecordSet rs, String content, Map<String, String> labels) {
            LOGGER.error("{} {}", labels, content);
        }
    }

    /** System settings: records with {@code key} and {@code value}. */
    @SDK.Model(name = "iiot_system_configuration")
    public static class SystemConfiguration {
        public String getByKey(RecordSet rs, String key) {
            List<Map<String, Object>> rows = rs.search(Filter.equal("key", key), Collections.singletonList("value"), 1, 0, "");
            return rows.isEmpty() || rows.get(0).get("value") == null ? null : String.valueOf(rows.get(0).get("value"));
        }

        public String getByKeyWithoutCache(RecordSet rs, String key) {
            return getByKey(rs, key);
        }
    }

    /**
     * The platform database: settings {@code iiot.datasource.url/username/password}, else the url, username
     * and password of {@code dbcp.properties}.
     */
    @SDK.Model(name = "iiot_base_db_datasource")
    public static class BaseDbDatasource {
        public Map<String, Object> getIiotDatasource(RecordSet rs) {
            Properties dbcp = ConfigUtils.load("dbcp.properties");
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : new String[]{"url", "username", "password"}) {
                result.put(key, ConfigUtils.getOrDefault("iiot.datasource." + key, dbcp.getProperty(key)));
            }
            return result;
        }
    }

    /** Exports sheets of rows as CSV to a file of that name in the folder of setting {@code export.dir}. */
    @SDK.Model(name = "iiot_importexportexcel")
    public static class ImportExportExcel {
        public String fileExport(RecordSet rs, Map<String, List<Map<String, Object>>> sheets, String fileName) {
            Path file = Paths.get(ConfigUtils.getOrDefault("export.dir", "target/exports")).resolve(fileName);
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> sheet : sheets.entrySet()) {
                lines.add("# " + sheet.getKey());
                Set<String> columns = new LinkedHashSet<>();
                sheet.getValue().forEach(row -> columns.addAll(row.keySet()));
                lines.add(csv(new ArrayList<>(columns)));
                for (Map<String, Object> row : sheet.getValue()) {
                    List<Object> cells = new ArrayList<>();
                    columns.forEach(column -> cells.add(row.get(column)));
                    lines.add(csv(cells));
                }
            }
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return file.toString();
        }

        private static String csv(List<?> cells) {
            List<String> quoted = new ArrayList<>();
            for (Object cell : cells) {
                String text = cell == null ? "" : String.valueOf(cell);
                quoted.add(text.matches(".*[\",\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
            }
            return String.join(",", quoted);
        }
    }
}
