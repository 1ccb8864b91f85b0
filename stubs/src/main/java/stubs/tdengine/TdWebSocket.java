/*
 * Answers the statement actions of a prepared INSERT one at a time, holding each statement in
 * memory until exec hands its batched rows to the engine; unlike taosAdapter it accepts no
 * statement but an INSERT and reports every failure with the same code. Statements live in one map
 * shared by all connections, and onClose does nothing, so a statement that is never closed stays
 * after its connection ends.
 */
package stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import stubs.tdengine.TdSql.Tok;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the TDengine stand-in: taosAdapter's WebSocket statement endpoint {@code /ws} as the JDBC
 * WebSocketDriver uses it for a prepared INSERT: {@code conn}, {@code init}, {@code prepare}, a binary
 * {@code bind} frame holding the rows as a raw block, {@code add_batch}, {@code exec} (answering the
 * affected row count) and {@code close}. The rows go to the same tables as the REST path.
 */
class TdWebSocket extends WebSocketServer {
    private static final long BIND = 2;
    private final TdEngine engine;
    private final String user;
    private final String password;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Stmt> stmts = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** A prepared INSERT: its target, the columns of its placeholders, and rows bound and batched. */
    private static final class Stmt {
        String db;
        String table;
        final List<String> columns = new ArrayList<>();
        final List<Map<String, Object>> bound = new ArrayList<>();
        final List<Map<String, Object>> batch = new ArrayList<>();
    }

    TdWebSocket(TdEngine engine, String user, String password) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.engine = engine;
        this.user = user;
        this.password = password;
    }

    /** Starts listening and waits until it does. */
    void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject request = JSON.parseObject(message);
        String action = request.getString("action");
        JSONObject args = request.getJSONObject("args");
        // The timing field is always 0 in this stub, whereas taosAdapter reports how long the
        // action took.
        JSONObject reply = reply(action, args.getLong("req_id"), args.getLong("stmt_id"));
        try {
            switch (action) {
                case "conn":
                    if (!user.equals(args.getString("user")) || !password.equals(args.getString("password"))) {
                        throw new SQLException("Authentication failure");
                    }
                    conn.setAttachment(args.getString("db"));
                    break;
                case "init":
                    long id = ids.incrementAndGet();
                    stmts.put(id, new Stmt());
                    reply.put("stmt_id", id);
                    break;
                case "prepare":
                    prepare(stmt(args), args.getString("sql"), conn.getAttachment());
                    reply.put("is_insert", true);
                    break;
                case "add_batch":
                    Stmt stmt = stmt(args);
                    stmt.batch.addAll(stmt.bound);
                    stmt.bound.clear();
                    break;
                case "exec":
                    reply.put("affected", exec(stmt(args)));
                    break;
                case "close":
                    stmts.remove(args.getLong("stmt_id"));
                    // Close removes the statement and sends no reply.
                    return;
                default:
                    throw new SQLException("unsupported action " + action);
            }
        } catch (SQLException | RuntimeException e) {
            reply.put("code", 0x2600);
            reply.put("message", String.valueOf(e.getMessage()));
        }
        conn.send(reply.toJSONString());
    }

    private static JSONObject reply(String action, Long reqId, Long stmtId) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", 0);
        reply.put("message", "");
        reply.put("action", action);
        reply.put("req_id", reqId);
        reply.put("timing", 0);
        if (stmtId != null) {
            reply.put("stmt_id", stmtId);
        }
        return reply;
    }

    private Stmt stmt(JSONObject args) throws SQLException {
        Stmt stmt = stmts.get(args.getLong("stmt_id"));
        if (stmt == null) {
            throw new SQLException("stmt is not initialized");
        }
        return stmt;
    }

    /** INSERT INTO [db.]table (col, ...) VALUES (?, ...) */
    private static void prepare(Stmt stmt, String sql, String defaultDb) throws SQLException {
        List<Tok> t = TdSql.tokenize(sql);
        if (t.size() < 4 || !t.get(0).is("INSERT")) {
            throw new SQLException("only INSERT can be prepared here: " + sql);
        }
        boolean qualified = t.get(3).is(".");
        stmt.db = qualified ? t.get(2).text : defaultDb;
        stmt.table = t.get(qualified ? 4 : 2).text;
        int open = qualified ? 5 : 3;
        t.subList(open + 1, TdSql.close(t, open)).stream().filter(Tok::isName).forEach(x -> stmt.columns.add(x.text));
    }

    private int exec(Stmt stmt) throws SQLException {
        int count = 0;
        for (Map<String, Object> row : stmt.batch) {
            engine.write(stmt.db, stmt.table, row);
            count++;
        }
        stmt.batch.clear();
        return count;
    }

    /**
     * A bind frame: request id, statement id and action as little-endian int64, then a raw block: version,
     * length, rows, columns, flag (int32), group id (int64), per column its type (int8) and width (int32), per
     * column its data length (int32), then per column either row offsets (int32, -1 for null) and values with an
     * int16 length, or a null bitmap and fixed-width values.
     */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        ByteBuffer b = frame.order(ByteOrder.LITTLE_ENDIAN);
        long reqId = b.getLong();
        long stmtId = b.getLong();
        long action = b.getLong();
        JSONObject reply = reply("bind", reqId, stmtId);
        try {
            if (action != BIND) {
                throw new SQLException("unsupported binary action " + action);
            }
            Stmt stmt = stmts.get(stmtId);
            // Version, length, flag and group id are read past without being checked, and the
            // column widths read below are never used.
            b.getInt();
            b.getInt();
            int rows = b.getInt();
            int cols = b.getInt();
            b.getInt();
            b.getLong();
            int[] types = new int[cols];
            int[] widths = new int[cols];
            for (int c = 0; c < cols; c++) {
                types[c] = b.get();
                widths[c] = b.getInt();
            }
            int[] lengths = new int[cols];
            for (int c = 0; c < cols; c++) {
                lengths[c] = b.getInt();
            }
            List<Map<String, Object>> bound = new ArrayList<>();
            for (int r = 0; r < rows; r++) {
                bound.add(new LinkedHashMap<>());
            }
            // Column names are taken by position from the prepared column list, so a bind with
            // more columns than that list throws and is answered as an error.
            for (int c = 0; c < cols; c++) {
                String name = stmt.columns.get(c);
                if (isVariable(types[c])) {
                    int[] offsets = new int[rows];
                    for (int r = 0; r < rows; r++) {
                        offsets[r] = b.getInt();
                    }
                    int start = b.position();
                    for (int r = 0; r < rows; r++) {
                        if (offsets[r] >= 0) {
                            b.position(start + offsets[r]);
                            byte[] value = new byte[b.getShort()];
                            b.get(value);
                            bound.get(r).put(name, types[c] == 16 || types[c] == 20 ? value : new String(value, StandardCharsets.UTF_8));
                        } else {
                            bound.get(r).put(name, null);
                        }
                    }
                    b.position(start + lengths[c]);
                } else {
                    byte[] bitmap = new byte[(rows + 7) / 8];
                    b.get(bitmap);
                    for (int r = 0; r < rows; r++) {
                        Object value = fixed(b, types[c]);
                        bound.get(r).put(name, (bitmap[r / 8] & (0x80 >> (r % 8))) != 0 ? null : value);
                    }
                }
            }
            stmt.bound.addAll(bound);
        } catch (SQLException | RuntimeException e) {
            reply.put("code", 0x2600);
            reply.put("message", String.valueOf(e.getMessage()));
        }
        conn.send(reply.toJSONString());
    }

    private static boolean isVariable(int type) {
        return type == 8 || type == 10 || type == 15 || type == 16 || type == 20;
    }

    private static Object fixed(ByteBuffer b, int type) {
        switch (type) {
            case 1:
                return b.get() != 0;
            case 2:
            case 11:
                return (long) b.get();
            case 3:
            case 12:
                return (long) b.getShort();
            case 4:
            case 13:
                return (long) b.getInt();
            case 6:
                return (double) b.getFloat();
            case 7:
                return b.getDouble();
            case 9:
                return new Timestamp(b.getLong());
            default:
                return b.getLong();
        }
    }
}
