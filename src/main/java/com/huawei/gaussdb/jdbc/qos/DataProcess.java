/*
 * Measures network quality towards one host and port. Each call to monitor times a TCP connect
 * plus a short write, and keeps the last ten delays and their loss flags in two parallel windows.
 * From these it derives the average delay, the jitter and the loss percentage, and feeds valid
 * delays into an RTO estimator. When a valid delay exists, it also samples interface byte counters
 * one second apart to get download and upload speeds. It then writes a JSON-like record at debug
 * level to the qos logger. getTimeInterval exposes the one-second spacing to whoever schedules
 * monitor.
 */
package com.huawei.gaussdb.jdbc.qos;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProcess {
    private static Log LOGGER = Logger.getLogger(DataProcess.class.getName());
    private static Log fileLogger = Logger.getLogger("com.huawei.dbMonitor.qos");
    /**
     * Window length shared by delayList and lostList; monitor trims both at the same moment.
     */
    private static final int DATA_SIZE = 10; // How many delay records are kept
    private static final int TIME_INTERVAL = 1000; // the interval of ping to the same host:port,ms
    private static final String OS_TYPE = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    /**
     * Nanoseconds per millisecond. Millisecond thresholds are multiplied by it before being
     * compared with nanosecond delays, so 1000 ms becomes 1e9 ns, computed in long arithmetic.
     */
    private static final long NANO_TO_MILL = 1000000;
    /**
     * Nine ASCII bytes written after connecting; their time to send is part of the measured delay.
     */
    private static final String PACKET = "AAAAAAAAA";
    /**
     * Takes the first two whitespace-separated integers in the netstat output: group 1 is read as
     * bytes received, group 2 as bytes sent.
     */
    private static final Pattern WIN_PATTERN = Pattern.compile("(\\d+)\\s+(\\d+)");
    /**
     * Captures the interface name before the colon at the start of a /proc/net/dev row.
     */
    private static final Pattern LINUX_PATTERN = Pattern.compile("^\\s*([^:]+):");
    /**
     * Receives valid delays in milliseconds. Once validPacket is above zero, its getRTO value, in
     * milliseconds, becomes the loss threshold.
     */
    private RTO rto = new RTO();
    /**
     * Delay of each probe in nanoseconds, where -1 marks a failed connect. lostList holds the
     * matching loss flag at the same index.
     */
    private List<Long> delayList = new ArrayList<>();
    private List<Boolean> lostList = new ArrayList<>();
    private double averageDelay;
    private double jitter;
    private double lossRate;
    private double downloadSpeed;
    private double uploadSpeed;
    /**
     * Number of delays fed to rto. While it is zero, loss is judged against the fixed
     * minPacketLossTimeout.
     */
    private long validPacket = 0;

    private InetAddress dstInetAddress;

    private int dstPort;

    private int connectTimeout;

    /**
     * mini time to record packet lost
     */
    private int minPacketLossTimeout = 1000; // unit:ms

    /**
     * The loss threshold becomes the larger of 1000 ms and connectTimeout: 3000 gives 3000, and
     * 500 leaves 1000. A connectTimeout of 0 means a 2000 ms connect timeout while the threshold
     * stays at 1000.
     */
    DataProcess(InetAddress dstHost, int port, int connectTimeout) {
        this.dstInetAddress = dstHost;
        this.dstPort = port;
        // If connect timout is set over 1000ms, the packet lost will be miscalculated which is defined by the max value between 1000ms and timeout.
        if (connectTimeout > minPacketLossTimeout) {
            minPacketLossTimeout = connectTimeout;
        }
        if (connectTimeout == 0) {
            this.connectTimeout = 2000;
        } else {
            this.connectTimeout = connectTimeout;
        }
    }

    /**
     * Monitor network parameters periodically.
     */
    public void monitor() {
        // Both windows are trimmed before adding, which caps them at ten entries. lostList gets
        // its new flag only inside dataAnalyze, so the two lists stay the same size only if this
        // order is kept.
        long delay = getDelay();
        if (delayList.size() == DATA_SIZE) {
            delayList.remove(0);
            lostList.remove(0);
        }
        delayList.add(delay);
        dataAnalyze();
        saveQosResult();
    }

    /**
     * Analyze Network Delay, jitter and loss rate.
     */
    private void dataAnalyze() {
        // Only delays strictly between 0 and the loss threshold count towards the average and the
        // jitter.
        int validDelayCount = 0;
        long totalDelaySum = 0;
        for (Long delay : delayList) {
            if (delay > 0 && delay < minPacketLossTimeout * NANO_TO_MILL) {
                totalDelaySum += delay;
                validDelayCount += 1;
            }
        }
        // A negative latest delay means the connect failed, and it always counts as a loss.
        long latestDelay = delayList.get(delayList.size() - 1);
        if (latestDelay < 0) {
            lostList.add(true);
        } else {
            // With a 1000 ms threshold, the first probes count as lost at 1e9 ns or more. After
            // that, the RTO in milliseconds is scaled by 1e6 to nanoseconds.
            boolean isPacketLoss = validPacket == 0 ? latestDelay >= (minPacketLossTimeout * NANO_TO_MILL) : latestDelay >= ((double) rto.getRTO() * 1E6);
            lostList.add(isPacketLoss);
        }
        int countOfLoss = 0;
        for (Boolean isLoss : lostList) {
            if (isLoss) {
                countOfLoss += 1;
            }
        }
        // Percentage of lost probes in the window: 3 losses out of 10 gives 30.0, which
        // saveQosResult truncates to an int.
        lossRate = (double) countOfLoss / ((double) lostList.size()) * 100;
        if (latestDelay > 0 && latestDelay < minPacketLossTimeout * NANO_TO_MILL) {
            // The pre-increment means rto receives 1 for the first valid sample. The delay is
            // converted from nanoseconds to milliseconds.
            rto.update(((double) latestDelay) / 1E6, ++validPacket);
        }

        // If all the data is negative,the average delay will also be negative.
        if (validDelayCount <= 0) {
            // The speed fields keep their previous values here, because calculateNetSpeed is
            // skipped.
            averageDelay = -1.0;
            jitter = -1.0;
            return;
        }
        // Gives milliseconds: delays of 2,000,000 ns and 4,000,000 ns give 6e6 / (2 × 1e6) = 3.0
        // ms.
        averageDelay = totalDelaySum / (validDelayCount * 1E6);
        double jitterSum = 0;
        for (Long delay : delayList) {
            if (delay > 0 && delay < minPacketLossTimeout * NANO_TO_MILL) {
                jitterSum += ((delay / 1E6 - averageDelay) * (delay / 1E6 - averageDelay));
            }
        }
        // Population standard deviation of the valid delays: for 2 ms and 4 ms it is sqrt((1 + 1)
        // / 2) = 1.0 ms.
        jitter = Math.sqrt(jitterSum / validDelayCount);
        // Each direction sleeps TIME_INTERVAL, so a monitor call that reaches this point lasts at
        // least two seconds more.
        calculateNetSpeed();
    }

    /**
     * Write network quality detection results to the qos logger.
     */
    private void saveQosResult() {
        // Delay, jitter and speeds use the default locale, so the decimal separator may vary. The
        // loss value uses Locale.ROOT. A -1 sentinel prints as -1.00.
        String builder = "{" + System.lineSeparator() + "   \"Destination host:port\" : \"" + dstInetAddress.getHostAddress() + ":" + dstPort + "\","
                + System.lineSeparator()
                + "   \"Delay\" : \"" + String.format("%.2f", averageDelay) + " ms\"," + System.lineSeparator()
                + "   \"Jitter\" : \"" + String.format("%.2f", jitter) + "ms\"," + System.lineSeparator()
                + "   \"Loss\" : \"" + String.format(Locale.ROOT, "%d", (int) lossRate) + "%\"," + System.lineSeparator()
                + "   \"DownloadSpeed\" : \"" + String.format("%.3f", downloadSpeed) + "Mbps\"," + System.lineSeparator()
                + "   \"UpLoadSpeed\" : \"" + String.format("%.3f", uploadSpeed) + "Mbps\""
                + System.lineSeparator() + "}" + System.lineSeparator();
        fileLogger.debug(builder);
    }

    /**
     * Test execution interval
     *
     * @return time interval
     */
    public int getTimeInterval() {
        return TIME_INTERVAL;
    }

    /**
     * By default, timout is 2000ms. Establish a TCP connection and calculate the time spent
     *
     * @return delay in nanoseconds, or -1 if the connection failed
     */
    private long getDelay() {
        // -1 is kept when the connect throws or the socket reports that it is not connected.
        long delaySeconds = -1;
        // Get Send Time
        try (Socket socket = createSocket()) {
            // Timing starts before the connect and stops after the payload is written and output
            // is shut down. No reply is read, so the delay covers the handshake plus the local
            // send.
            long sendTime = System.nanoTime();
            socket.connect(new InetSocketAddress(this.dstInetAddress, this.dstPort), this.connectTimeout);
            if (socket.isConnected()) {
                long receiveTime = getReceiveTime(socket);
                delaySeconds = receiveTime - sendTime;
            }
        } catch (IOException e) {
            // A connect timeout arrives as a SocketTimeoutException, which is an IOException, so
            // it is logged here and -1 is returned.
            LOGGER.error("FAILURE - Cannot connect to " + this.dstInetAddress.getHostAddress() + ":" + this.dstPort + " within socketTimeout " + this.connectTimeout + "!." + e);
        }
        return delaySeconds;
    }

    private void calculateNetSpeed() {
        // -1 is what gets logged when the OS name contains neither "windows" nor "linux".
        downloadSpeed = -1.0;
        uploadSpeed = -1.0;
        if (OS_TYPE.contains("windows")) {
            downloadSpeed = getSpeedWindows(true);
            uploadSpeed = getSpeedWindows(false);
        } else if (OS_TYPE.contains("linux")) {
            downloadSpeed = getSpeedLinux(true);
            uploadSpeed = getSpeedLinux(false);
        } else {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("UnSupported system!");
            }
        }
    }

    /**
     * Takes two netstat samples one interval apart. If the sleep is interrupted, the error is
     * logged and the second sample is taken early.
     */
    private double getSpeedWindows(boolean isReceive) {
        long sendFirst = getSendByteWindows(isReceive);
        try {
            TimeUnit.MILLISECONDS.sleep(TIME_INTERVAL);
        } catch (InterruptedException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Time InterruptedException error. Error message: ", e);
            }
        }
        long sendSecond = getSendByteWindows(isReceive);
        // Byte difference over one second times 8 over 1024*1024 gives Mbit per second, as on the Linux path.
        return (sendSecond - sendFirst) * 8.0 / (1024.0 * 1024);
    }

    /**
     * Returns 0 when the command fails or no pair of integers matches.
     */
    private long getSendByteWindows(boolean isReceive) {
        String netstatOutput = null;
        try {
            netstatOutput = runCommand();
        } catch (IOException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("runCommand error. Error message: ", e);
            }
        }
        if (netstatOutput == null) {
            return 0;
        }
        Matcher matcher = WIN_PATTERN.matcher(netstatOutput);
        if (isReceive && matcher.find()) {
            return Long.parseLong(matcher.group(1));
        }
        if (!isReceive && matcher.find()) {
            return Long.parseLong(matcher.group(2));
        }
        return 0;
    }

    /**
     * Reads only standard output, and joins the lines without any separator.
     */
    private static String runCommand() throws IOException {
        Process process = Runtime.getRuntime().exec("netstat -e");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            return output.toString();
        }
    }

    /**
     * Connecting first reveals the local address, and so the interface, used to reach the
     * destination. Its counters are read before and after a one-second sleep. A difference of
     * 1,310,720 bytes gives 1,310,720 × 8 / 1,048,576 = 10.0. On failure this returns 0, not -1.
     */
    private double getSpeedLinux(boolean isReceive) {
        double speed = 0;
        try (Socket socket = createSocket()) {
            socket.connect(new InetSocketAddress(this.dstInetAddress, this.dstPort), this.connectTimeout);
            if (socket.isConnected()) {
                InetAddress localAddress = socket.getLocalAddress();
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);
                String interfaceName = networkInterface.getName();
                long bytesPerRecv = 0;
                long bytesPerSec = 0;
                // bytesPerSec holds the earlier counter reading and bytesPerRecv the later one.
                bytesPerSec = getBytesFromIfconfigOutput(interfaceName, isReceive);
                TimeUnit.MILLISECONDS.sleep(TIME_INTERVAL);
                bytesPerRecv = getBytesFromIfconfigOutput(interfaceName, isReceive);
                speed = ((double) (bytesPerRecv - bytesPerSec)) * 8.0 / (1024 * 1024);
            }
        } catch (IOException e) {
            LOGGER.error("FAILURE - Cannot connect to " + this.dstInetAddress.getHostAddress() + ":" + this.dstPort + " within socketTimeout " + this.connectTimeout + "!." + e);
        } catch (InterruptedException e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Time InterruptedException error. Error message: ", e);
            }
        }
        return speed;
    }

    /**
     * After trimming and splitting on whitespace, parts[0] is the "name:" token, parts[1] is
     * received bytes and parts[9] is transmitted bytes. Returns 0 when the interface is not found
     * or the file cannot be read.
     */
    private static long getBytesFromIfconfigOutput(String interfaceName, boolean isReceive) throws IOException {
        try (InputStreamReader isr = new InputStreamReader(Files.newInputStream(Paths.get("/proc/net/dev")), StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = LINUX_PATTERN.matcher(line);
                if (matcher.find() && interfaceName.equals(matcher.group(1))) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 10) {
                        return isReceive ? Long.parseLong(parts[1]) : Long.parseLong(parts[9]);
                    }
                }
            }

        } catch (IOException e) {
            LOGGER.error("File read /proc/net/dev failed, please check the file is existed or if get the permission" + e);
        }
        return 0;
    }

    /**
     * Create a socket bound to a random local port.
     *
     * @return socket
     * @throws IOException can not create socket
     */
    private Socket createSocket() throws IOException {
        // Binding to port 0 lets the system pick an ephemeral local port on the wildcard address
        // before connect.
        Socket socket = new Socket();
        SocketAddress localSocketAddr = new InetSocketAddress(0);
        socket.bind(localSocketAddr);
        return socket;
    }

    /**
     * Closing the stream from getOutputStream also closes the socket. The timestamp is taken after
     * the flush and the half-close.
     */
    private long getReceiveTime(Socket socket) throws IOException {
        long receiveTime;
        try (OutputStream outputStream = socket.getOutputStream()) {
            outputStream.write(PACKET.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            socket.shutdownOutput();
            receiveTime = System.nanoTime();
        }
        return receiveTime;
    }

    @Override
    public String toString() {
        // Identifies the probe only by destination address and port.
        return "DataProcess{" +
                "dstInetAddress=" + dstInetAddress +
                ", dstPort=" + dstPort +
                '}';
    }
}
