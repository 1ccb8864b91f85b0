package stubs.gaussdb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a GaussDB server (none can be had here): a TCP relay from the GaussDB JDBC driver to a
 * PostgreSQL server. It turns the driver's startup packet (protocol 3.51) into protocol 3.0, answers the
 * GaussDB-only start-up queries, turns GaussDB's MySQL-style DDL and identifiers into PostgreSQL's, and
 * relays everything else byte for byte.
 *
 * <p>Run: {@code java stubs.gaussdb.GaussdbRelay <listenPort> <pgHost> <pgPort> [compatibility] [workingVersionNum]}.
 */
public class GaussdbRelay implements AutoCloseable {

    private static final int SSL_REQUEST = 80877103;
    private static final int CANCEL_REQUEST = 80877102;
    private static final int GSS_REQUEST = 80877104;
    private static final int PROTOCOL_3_0 = 3 << 16;
    private static final int VARCHAR_OID = 1043;
    private static final Pattern DML = Pattern.compile("(?i)\\s*(insert|update)\\b");

    private static final Pattern DATCOMPATIBILITY = Pattern.compile(
            "(?is)\\s*select\\s+datcompatibility\\s+from\\s+pg_catalog\\.pg_database\\s+where\\s+datname\\s*=.*");
    private static final Pattern WORKING_VERSION_NUM = Pattern.compile("(?i)pg_catalog\\.working_version_num\\(\\)");
    private static final Pattern COLUMN_TYPE = Pattern.compile("(?i)(\"\\s+)(tinyint|boolean)\\b");
    private static final Pattern UNIQUE_CLAUSE = Pattern.compile("(?i)\\bUNIQUE\\s+(\"(?:[^\"]|\"\")+\")\\s*\\(([^)]*)\\)");
    private static final Pattern ORDER_WORD = Pattern.compile("(?i)\\s+(ASC|DESC)\\b");

    private final ServerSocket serverSocket;
    private final String pgHost;
    private final int pgPort;
    private final String compatibility;
    private final Integer workingVersionNum;

    /**
     * @param port              port to listen on (0 picks a free one)
     * @param compatibility     answer to {@code datcompatibility} (A, B, C or PG)
     * @param workingVersionNum answer to {@code working_version_num()}, or null to let PostgreSQL fail it
     */
    public GaussdbRelay(int port, String pgHost, int pgPort, String compatibility, Integer workingVersionNum)
            throws IOException {
        // Only loopback connections are accepted here. A real server can listen on other
        // interfaces, according to its configuration.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.pgHost = pgHost;
        this.pgPort = pgPort;
        this.compatibility = compatibility == null ? "B" : compatibility;
        this.workingVersionNum = workingVersionNum;
        Thread acceptor = new Thread(this::acceptLoop, "gaussdb-relay-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread t = new Thread(() -> serve(client), "gaussdb-relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] startup;
            while (true) {
                int len = in.readInt();
                if (len < 8 || len > 10000) {
                    return; // not a startup packet (e.g. the driver's monitor probe)
                }
                byte[] body = new byte[len - 4];
                in.readFully(body);
                int code = ByteBuffer.wrap(body).getInt();
                if (code == SSL_REQUEST || code == GSS_REQUEST) {
                    // Encryption is always declined: SSLRequest and GSSENCRequest both get 'N', so
                    // every connection runs in plain text. A PostgreSQL-protocol server with SSL
                    // enabled answers 'S' to an SSLRequest and starts a TLS handshake, and one
                    // with GSSAPI encryption answers 'G' to a GSSENCRequest.
                    out.write('N');
                    out.flush();
                    continue;
                }
                startup = ByteBuffer.allocate(len).putInt(len).put(body).array();
                if (code != CANCEL_REQUEST) {
                    ByteBuffer.wrap(startup).putInt(4, PROTOCOL_3_0);
                }
                break;
            }
            try (Socket server = new Socket(pgHost, pgPort)) {
                server.setTcpNoDelay(true);
                c.setTcpNoDelay(true);
                OutputStream toServer = server.getOutputStream();
                toServer.write(startup);
                toServer.flush();
                Session session = new Session();
                Thread back = new Thread(() -> relayBackend(server, c, session), "gaussdb-relay-back");
                back.setDaemon(true);
                back.start();
                relayFrontend(in, toServer, session);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the peer went away
        }
    }

    /**
     * Parameter types of one connection that the relay left unspecified, to be reported to the driver as it
     * declared them: by statement name from Parse, then queued per Describe of a statement, tagged with the
     * number of the Sync (or Query) batch it belongs to.
     */
    private static final class Session {
        final Map<String, int[]> declared = new ConcurrentHashMap<>();
        final Queue<Object[]> describes = new ConcurrentLinkedQueue<>();
        volatile int batch;
    }

    /** Backend messages are relayed as they come, but for ParameterDescription of statements with untyped parameters. */
    private static void relayBackend(Socket from, Socket to, Session session) {
        try {
            DataInputStream in = new DataInputStream(from.getInputStream());
            OutputStream out = to.getOutputStream();
            int readyCount = -1;
            while (true) {
                int type = in.read();
                if (type < 0) {
                    return;
                }
                int len = in.readInt();
                byte[] body = new byte[len - 4];
                in.readFully(body);
                if (type == 'Z') {
                    readyCount++;
                } else if (type == 't') {
                    Object[] entry = session.describes.poll();
                    while (entry != null && (int) entry[0] < readyCount) {
                        entry = session.describes.poll();
                    }
                    int[] declared = entry == null ? null : (int[]) entry[1];
                    ByteBuffer buffer = ByteBuffer.wrap(body);
                    for (int i = 0; declared != null && i < declared.length && i < buffer.getShort(0); i++) {
                        buffer.putInt(2 + 4 * i, declared[i]);
                    }
                }
                out.write(ByteBuffer.allocate(5 + body.length).put((byte) type).putInt(len).put(body).array());
                if (in.available() == 0) {
                    out.flush();
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Frontend messages: a type byte, an int32 length, a body. Query and Parse carry SQL to translate. */
    private void relayFrontend(DataInputStream in, OutputStream toServer, Session session) throws IOException {
        try {
            while (true) {
                int type = in.read();
                if (type < 0) {
                    return;
                }
                int len = in.readInt();
                byte[] body = new byte[len - 4];
                in.readFully(body);
                if (type == 'Q') {
                    int end = indexOfZero(body, 0);
                    String sql = translate(new String(body, 0, end, StandardCharsets.UTF_8));
                    body = concat(sql.getBytes(StandardCharsets.UTF_8), new byte[]{0});
                } else if (type == 'P') {
                    int nameEnd = indexOfZero(body, 0);
                    int sqlEnd = indexOfZero(body, nameEnd + 1);
                    String sql = translate(new String(body, nameEnd + 1, sqlEnd - nameEnd - 1, StandardCharsets.UTF_8));
                    byte[] head = new byte[nameEnd + 1];
                    System.arraycopy(body, 0, head, 0, head.length);
                    byte[] tail = new byte[body.length - sqlEnd];
                    System.arraycopy(body, sqlEnd, tail, 0, tail.length);
                    String name = new String(body, 0, nameEnd, StandardCharsets.UTF_8);
                    session.declared.remove(name);
                    if (DML.matcher(sql).lookingAt()) {
                        session.declared.put(name, untypeVarcharParameters(tail));
                    }
                    body = concat(concat(head, sql.getBytes(StandardCharsets.UTF_8)), tail);
                }
                if (type == 'D' && body[0] == 'S') {
                    String name = new String(body, 1, indexOfZero(body, 1) - 1, StandardCharsets.UTF_8);
                    session.describes.add(new Object[]{session.batch, session.declared.get(name)});
                }
                toServer.write(ByteBuffer.allocate(5 + body.length).put((byte) type).putInt(4 + body.length).put(body).array());
                if (type == 'Q' || type == 'S') {
                    session.batch++;
                }
                if (type == 'Q' || type == 'S' || type == 'H' || type == 'X') {
                    toServer.flush();
                }
            }
        } finally {
            toServer.flush();
        }
    }

    /**
     * GaussDB converts text parameters to the column type on insert and update (e.g. '2024-01-01 00:00:00' into
     * a timestamp); PostgreSQL does so only for parameters of unspecified type. The tail of a Parse message is
     * the terminating zero of the SQL, an int16 count, then one int32 type oid per parameter.
     */
    private static int[] untypeVarcharParameters(byte[] tail) {
        ByteBuffer buffer = ByteBuffer.wrap(tail);
        int[] declared = new int[buffer.getShort(1)];
        for (int i = 0; i < declared.length; i++) {
            declared[i] = buffer.getInt(3 + 4 * i);
            if (declared[i] == VARCHAR_OID) {
                buffer.putInt(3 + 4 * i, 0);
            }
        }
        return declared;
    }

    private static int indexOfZero(byte[] b, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == 0) {
                return i;
            }
        }
        return b.length;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Turns one statement of GaussDB SQL into PostgreSQL's. */
    String translate(String sql) {
        if (DATCOMPATIBILITY.matcher(sql).matches()) {
            // The database name in the query is ignored, so every database gets the same
            // configured value. A real server reads the datcompatibility column from the
            // pg_database row of the named database and returns no row for a name that does not
            // exist.
            return "select '" + compatibility + "'::name as datcompatibility";
        }
        if (workingVersionNum != null && WORKING_VERSION_NUM.matcher(sql).find()) {
            // Every call in the statement becomes the same fixed literal from the constructor, in
            // place of the value the server itself would compute.
            return WORKING_VERSION_NUM.matcher(sql).replaceAll(workingVersionNum + "::int4");
        }
        if (sql.indexOf('`') < 0) {
            return sql;
        }
        StringBuilder out = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            char ch = sql.charAt(i);
            if (ch == '\'' || ch == '"' || ch == '`') {
                int j = i + 1;
                StringBuilder quoted = new StringBuilder();
                while (j < sql.length()) {
                    if (sql.charAt(j) == ch) {
                        if (j + 1 < sql.length() && sql.charAt(j + 1) == ch) {
                            quoted.append(ch);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    quoted.append(sql.charAt(j++));
                }
                if (ch == '\'') {
                    out.append(mysqlToPg(plain.toString())).append(sql, i, Math.min(j + 1, sql.length()));
                    plain.setLength(0);
                } else {
                    plain.append('"').append(quoted.toString().replace("\"", "\"\"")).append('"');
                }
                i = j + 1;
            } else {
                plain.append(ch);
                i++;
            }
        }
        out.append(mysqlToPg(plain.toString()));
        return out.toString();
    }

    /** Rewrites a stretch of SQL that holds no string literal (identifiers are already double-quoted). */
    private static String mysqlToPg(String text) {
        String s = COLUMN_TYPE.matcher(text).replaceAll("$1smallint");
        Matcher m = UNIQUE_CLAUSE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String columns = ORDER_WORD.matcher(m.group(2)).replaceAll("");
            m.appendReplacement(sb, Matcher.quoteReplacement("CONSTRAINT " + m.group(1) + " UNIQUE (" + columns + ")"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        GaussdbRelay relay = new GaussdbRelay(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                args.length > 3 ? args[3] : "B", args.length > 4 ? Integer.valueOf(args[4]) : null);
        System.out.println("GaussDB relay on 127.0.0.1:" + relay.getPort() + " -> " + args[1] + ":" + args[2]);
        Thread.currentThread().join();
    }
}
