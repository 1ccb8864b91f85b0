/*
 * Gathers driver-wide statistics for a monitoring log. collectConnection decides for each host
 * list whether the monitor property is on, lazily starts one background daemon thread, counts the
 * open and starts a QoS check for each host. The static counters are shared by all connections and
 * are incremented only for host-list keys that were enabled earlier. The daemon thread writes them
 * as a JSON-like block to the debug logger every five seconds, together with CPU and memory
 * percentages. A shutdown hook writes one last block when a handler exists, and the handler is
 * configured only when the driver log level is debug.
 */
package com.huawei.gaussdb.jdbc;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.qos.QoSTask;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.WriterHandler;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Collects connection counters and host resource usage and writes them to the monitor log.
 */
public class CollectDBData {
    /**
     * Cast to the com.sun.management extension so that system CPU load and physical memory sizes
     * are available.
     */
    private static final OperatingSystemMXBean OPERATING_SYSTEM_MXBEAN_OPERATING =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private static final Logger PARENT_LOGGER = Logger.getLogger("com.huawei.dbMonitor");

    /**
     * Sleep time in milliseconds between two snapshots written by the collector thread.
     */
    private static final int INTERVAL = 5000;

    private static final double PERCENTAGE = 100.0;

    private static Log fileLogger = com.huawei.gaussdb.jdbc.log.Logger.getLogger("com.huawei.dbMonitor.collect");

    /**
     * Handler attached to PARENT_LOGGER; volatile because the shutdown hook closes and replaces it
     * from another thread.
     */
    private static volatile java.util.logging.Handler HANDLER = null;

    private static Log LOGGER = com.huawei.gaussdb.jdbc.log.Logger.getLogger(CollectDBData.class.getName());
    /**
     * Path of the file the current handler writes to; an equal path skips reconfiguration, and the
     * shutdown hook reopens it.
     */
    private static String loggerHandlerFile;

    private static String osType = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    /**
     * Set last in initDBMonitor, so a thread passing the unsynchronized check in collectConnection
     * finds the collector thread and QoSTask already created.
     */
    private static volatile boolean isInitialized = false;

    /**
     * Caches, per host-list key from keyFromCn, whether monitoring is enabled; later connections
     * to the same hosts reuse the stored decision.
     */
    private static Map<String, Boolean> isCollectDataMap = new ConcurrentHashMap<>();

    private static QoSTask qoSTask = null;

    private static AtomicLong visitCount = new AtomicLong(0);

    private static AtomicLong openDBCount = new AtomicLong(0);

    private static AtomicLong closeDBCount = new AtomicLong(0);

    private static AtomicLong abortDBCount = new AtomicLong(0);

    public enum CollectType {
        OPEN,
        CLOSE,
        ABORT,
        VISIT
    }

    /**
     * collectConnection
     *
     * @param props Properties
     * @param connectionTimeOut connection time out
     */
    public static void collectConnection(Properties props, int connectionTimeOut) {
        //Synchronize the set of connectionProperties
        String key = keyFromCn(props);
        // On a miss the flag is read from the DB_MONITOR property and stored; a key already in the
        // map keeps its value even if later connections set the property differently.
        Boolean isCollectData = isCollectDataMap.get(key);

        if (isCollectData == null) {
            synchronized (isCollectDataMap) {
                isCollectData = PGProperty.DB_MONITOR.getBoolean(props);
                isCollectDataMap.put(key, isCollectData);
            }
        }

        //Not collect data
        if (!isCollectData) {
            // Disabled keys return before initialization, counting and QoS checks.
            return;
        }

        //Double check lock
        if (!isInitialized) {
            // Class lock plus the volatile flag make initDBMonitor run once, even with concurrent
            // first connections; the logger settings of that first enabled connection are the ones
            // used.
            synchronized (CollectDBData.class) {
                if (!isInitialized) {
                    initDBMonitor(props);
                }
            }
        }

        // Counted after the map entry exists, because increaseCount ignores keys missing from
        // isCollectDataMap.
        increaseCount(CollectType.OPEN, props);
        HostSpec[] cnLists = cnHostSpecs(props);

        for (HostSpec cnList : cnLists) {
            startQoSMonitor(cnList, connectionTimeOut);
        }
    }

    /**
     * isInitialized is assigned only after the logger, thread and QoSTask are set up.
     */
    private static void initDBMonitor(Properties props) {
        osType = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        setupLoggerFromProperties(props);
        CollectDBThread collectDBThread = new CollectDBThread();
        collectDBThread.start();
        qoSTask = new QoSTask();
        isInitialized = true;
    }

    /**
     * Acts only when the driver logger level is exactly "debug". The target is the LOGGER_FILE
     * path if it opens, otherwise the DriverManager log writer, then its log stream, then
     * System.err.
     */
    private static void setupLoggerFromProperties(final Properties props) {
        String driverLogLevel = PGProperty.LOGGER_LEVEL.get(props);
        if (!"debug".equals(driverLogLevel)) {
            return;
        }

        PARENT_LOGGER.setLevel(Level.FINE);

        String dbMonitorLogFile = PGProperty.LOGGER_FILE.get(props);

        // Same file as the handler already installed, so nothing changes.
        if (dbMonitorLogFile != null && dbMonitorLogFile.equals(loggerHandlerFile)) {
            return;
        }

        // Every existing handler is closed and removed before the new one is added, so records are
        // not written twice.
        for (Handler handlers : PARENT_LOGGER.getHandlers()) {
            handlers.close();
            PARENT_LOGGER.removeHandler(handlers);
            loggerHandlerFile = null;
        }

        if (dbMonitorLogFile != null) {
            try {
                // If the file cannot be opened, the error is logged and the DriverManager and
                // System.err fallbacks below are tried while HANDLER is still null.
                HANDLER = new FileHandler(dbMonitorLogFile);
                loggerHandlerFile = dbMonitorLogFile;
            } catch (IOException e) {
                LOGGER.error("Cannot enable FileHandler, fallback to ConsoleHandler.", e);
            }
        }

        Formatter dbMonitorFormatter = new SimpleFormatter();

        if (HANDLER == null) {
            if (DriverManager.getLogWriter() != null) {
                HANDLER = new WriterHandler(DriverManager.getLogWriter());
            } else if (DriverManager.getLogStream() != null) {
                HANDLER = new StreamHandler(DriverManager.getLogStream(), dbMonitorFormatter);
            } else {
                HANDLER = new StreamHandler(System.err, dbMonitorFormatter);
            }
        } else {
            // A file handler gets SimpleFormatter instead of FileHandler's default XML format.
            HANDLER.setFormatter(dbMonitorFormatter);
        }

        HANDLER.setLevel(PARENT_LOGGER.getLevel());
        // Keeps records from also reaching the root logger's handlers.
        PARENT_LOGGER.setUseParentHandlers(false);
        PARENT_LOGGER.addHandler(HANDLER);
    }

    /**
     * Two property sets share a map entry only when their host specs print identically and in the
     * same order.
     */
    private static String keyFromCn(Properties props) {
        HostSpec[] hostSpecs = cnHostSpecs(props);
        return Arrays.toString(hostSpecs);
    }

    private static HostSpec[] cnHostSpecs(Properties props) {
        // Hosts are split into at most as many pieces as there are ports, and each is paired with
        // the port at the same index. PGHOST "h1,h2" with PGPORT "5432,5433" gives h1:5432 and
        // h2:5433. "h1,h2,h3" with two ports gives "h1" and "h2,h3", and extra ports are ignored.
        // A non-numeric port throws NumberFormatException.
        String[] ports = props.getProperty("PGPORT").split(",");
        String[] hosts = props.getProperty("PGHOST").split(",", ports.length);
        HostSpec[] hostSpecs = new HostSpec[hosts.length];
        for (int i = 0; i < hostSpecs.length; i++) {
            hostSpecs[i] = new HostSpec(hosts[i], Integer.parseInt(ports[i]));
        }
        return hostSpecs;
    }

    /**
     * Increase counter
     *
     * @param collectType collect type, Enum type
     * @param props connectionProperties
     */
    public static void increaseCount(CollectType collectType, Properties props) {
        String key = keyFromCn(props);
        // A missing key counts as disabled, so calls for hosts never seen by collectConnection are
        // ignored.
        Boolean isCollectData = (isCollectDataMap.get(key) == null) ? false : isCollectDataMap.get(key);

        if (!isCollectData) {
            return;
        }

        switch (collectType) {
            case OPEN:
                openDBCount.incrementAndGet();
                break;
            case CLOSE:
                closeDBCount.incrementAndGet();
                break;
            case ABORT:
                abortDBCount.incrementAndGet();
                break;
            case VISIT:
                visitCount.incrementAndGet();
                break;
            default:
                break;
        }
    }

    /**
     * An UnknownHostException is logged and swallowed, so one bad host does not stop the checks of
     * the remaining hosts.
     */
    private static void startQoSMonitor(HostSpec hostSpec, int connectionTimeOut) {
        String ip = hostSpec.getHost();
        Integer port = hostSpec.getPort();

        try {
            qoSTask.monitor(ip, port, connectionTimeOut);
        } catch (UnknownHostException e) {
            LOGGER.error("Interrupted while sleeping: " + e);
        }
    }

    /**
     * getCpuUsage
     *
     * @return returned percentage cpu usage, a double value round to 0.00.
     */
    protected static String getCpuUsage() {
        int sampleCount = 10;
        double cpuUsage = 0.0;
        // Samples up to ten times while the reading is exactly 0 or exactly 100, treating those as
        // unusable. Readings 0.0, 0.0, 37.5 stop after three calls with 37.5.
        while (sampleCount > 0 && (Double.compare(cpuUsage, 0.0) == 0 || Double.compare(cpuUsage, PERCENTAGE) == 0)) {
            cpuUsage = calculateCPUUsage();
            sampleCount--;
        }

        // All ten samples stayed at 0 or 100, so the result is reported as 0.00.
        if (sampleCount == 0 && (Double.compare(cpuUsage, 0.0) == 0 || Double.compare(cpuUsage, PERCENTAGE) == 0)) {
            cpuUsage = 0.0;
        }
        // Two decimals, so 37.456 becomes "37.46"; DecimalFormat uses the default locale's
        // symbols.
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(cpuUsage);
    }

    private static double calculateCPUUsage() {
        double cpuUsage = 0.0;
        if (OPERATING_SYSTEM_MXBEAN_OPERATING != null && osType.contains("windows") || osType.contains("linux")) {
            // getSystemCpuLoad gives a fraction from 0 to 1, or a negative value when unavailable;
            // multiplying by 100 turns it into a percentage.
            cpuUsage = OPERATING_SYSTEM_MXBEAN_OPERATING.getSystemCpuLoad() * PERCENTAGE;
        } else {
            LOGGER.error("Unsupported operating system: " + osType);
        }

        return cpuUsage;
    }

    /**
     * getMemoryUsage
     *
     * @return returned percentage of memory usage, a double value round to 0.00.
     */
    protected static String getMemoryUsage() {
        int sampleCount = 10;
        double memoryUsage = 0.0;

        while (sampleCount > 0 && (Double.compare(memoryUsage, 0.0) == 0
                || Double.compare(memoryUsage, PERCENTAGE) == 0)) {
            memoryUsage = calculateMemoryUsage();
            sampleCount--;
        }

        if (sampleCount == 0 && (Double.compare(memoryUsage, 0.0) == 0
                || Double.compare(memoryUsage, PERCENTAGE) == 0)) {
            // Unlike the CPU path, a failed memory reading is logged.
            LOGGER.error("Failed to retrieve memory usage!");
            memoryUsage = 0.0;
        }

        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(memoryUsage);
    }

    private static double calculateMemoryUsage() {
        try {
            long totalMemory = 0L;
            long freeMemory = 0L;
            double memoryUsage = 0.0;

            if (OPERATING_SYSTEM_MXBEAN_OPERATING != null && osType.contains("windows")) {
                totalMemory = OPERATING_SYSTEM_MXBEAN_OPERATING.getTotalPhysicalMemorySize();
                freeMemory = OPERATING_SYSTEM_MXBEAN_OPERATING.getFreePhysicalMemorySize();

                //totalMemory can not be zero.
                if (totalMemory == 0L) {
                    return memoryUsage;
                }

                // Used share of physical memory: total 16 GiB with 4 GiB free gives 75.0.
                memoryUsage = (double) (totalMemory - freeMemory) / (double) totalMemory * PERCENTAGE;

            } else if (osType.contains("linux")) {
                // Reads /proc/meminfo and uses MemAvailable as the free amount. Values stay in the
                // file's kB unit, which cancels in the ratio.
                try (InputStreamReader isr = new InputStreamReader(Files.newInputStream(Paths.get("/proc/meminfo")),
                        StandardCharsets.UTF_8)) {
                    try (BufferedReader reader = new BufferedReader(isr)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith("MemTotal:")) {
                                totalMemory = parseMemoryValue(line);
                            }

                            if (line.startsWith("MemAvailable:")) {
                                freeMemory = parseMemoryValue(line);
                            }
                        }
                    }
                }
                // Both values must be found and positive, otherwise 0.0 is returned and
                // getMemoryUsage samples again. MemTotal 8000000 with MemAvailable 2000000 gives
                // 75.0.
                if (totalMemory > 0L && freeMemory > 0L) {
                    memoryUsage = (double) (totalMemory - freeMemory) / totalMemory * PERCENTAGE;
                }
            } else {
                LOGGER.error("Unsupported operating system: " + osType);
            }

            return memoryUsage;
        } catch (IOException e) {
            LOGGER.error("File read /proc/meminfo failed, please check the file is existed or if get the permission" + e);
            return 0.0;
        }
    }

    /**
     * Takes the second whitespace-separated token, so "MemTotal:   8000000 kB" yields 8000000; a
     * missing or non-numeric token yields 0.
     */
    private static long parseMemoryValue(String line) {
        String[] parts = line.split("\\s+");
        if (parts.length >= 2) {
            try {
                return Long.parseLong(parts[1]);
            } catch (NumberFormatException e) {
                LOGGER.error("Parse memory failed, please check the format is right" + e);
                return 0;
            }
        }
        return 0;
    }

    //Storage monitoring data.
    private static String saveCollectResult() {
        // Each call resamples CPU and memory; all values are quoted strings, and the usage fields
        // carry a percent sign.
        return "{" + System.lineSeparator() +
                "   \"openCount\": \"" + getOpenCount() + "\"," + System.lineSeparator() +
                "   \"closeCount\": \"" + getCloseCount() + "\"," + System.lineSeparator() +
                "   \"abortedCount\": \"" + getAbortCount() + "\"," + System.lineSeparator() +
                "   \"visitCount\": \"" + getVisitCount() + "\"," + System.lineSeparator() +
                "   \"cpuUsage\": \"" + getCpuUsage() + "%\"," + System.lineSeparator() +
                "   \"memoryUsage\": \"" + getMemoryUsage() + "%\"" + System.lineSeparator() +
                "}" + System.lineSeparator();
    }

    protected static long getVisitCount() {
        return visitCount.get();
    }

    protected static long getOpenCount() {
        return openDBCount.get();
    }

    protected static long getCloseCount() {
        return closeDBCount.get();
    }

    protected static long getAbortCount() {
        return abortDBCount.get();
    }

    /**
     * Daemon thread, so it does not keep the JVM alive on its own.
     */
    private static class CollectDBThread extends Thread {
        private volatile boolean isRunning = true;

        public CollectDBThread() {
            super.setName("DBMonitorThread");
            setDaemon(true);
        }

        public void run() {
            // The hook is registered when the thread starts. It clears the enable map and releases
            // the QoS task. When a handler was installed, it reopens loggerHandlerFile in append
            // mode, writes a final snapshot and closes it.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    isCollectDataMap.clear();
                    qoSTask.release();
                    if (HANDLER == null) {
                        return;
                    }

                    try {
                        HANDLER.close();
                        HANDLER = new FileHandler(loggerHandlerFile, true);
                        HANDLER.setLevel(Level.ALL);
                        HANDLER.setFormatter(new SimpleFormatter());
                        PARENT_LOGGER.addHandler(HANDLER);
                        PARENT_LOGGER.setLevel(Level.FINE);
                        fileLogger.debug(saveCollectResult());
                        HANDLER.close();
                    } catch (IOException e) {
                        LOGGER.error("reInitFinalizeLogger failed!" + e);
                    }
                }
            });

            while (isRunning) {
                try {
                    // Sleep comes first, so the first snapshot appears about five seconds after
                    // initialization; an interrupt is logged and the loop carries on.
                    TimeUnit.MILLISECONDS.sleep(INTERVAL);
                    fileLogger.debug(saveCollectResult());
                } catch (InterruptedException e) {
                    LOGGER.error("Interrupted while sleeping: " + e);
                }
            }
        }
    }
}
