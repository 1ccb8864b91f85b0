/*
 * Integration tests that call the redis_utils model's services and check the results on a real
 * Redis: keys, strings, hashes, lists, sets, sorted sets, a lock, publish and subscribe, and
 * copying between databases. Test keys start with rt:, and boot removes any left over. Direct
 * Jedis connections seed and inspect data where the services alone cannot. Subscriptions call back
 * into the Callback model, whose methods put what they receive on the shared MESSAGES queue that
 * the test thread polls.
 */
package com.lanrilor.iiot.apps.redis;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import stubs.host.Console;
import stubs.host.Host;
import support.TestHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of redis_utils against the Redis of stubs/servers.sh. */
class RedisJobsTest {
    private static final String REDIS_HOST = "127.0.0.1";
    /**
     * The redis.port system property picks another server without a code change.
     */
    private static final int REDIS_PORT = Integer.getInteger("redis.port", 56379);
    /**
     * Filled by subscription threads and drained by the test thread, so it must be a thread-safe
     * queue.
     */
    private static final BlockingQueue<Object> MESSAGES = new LinkedBlockingQueue<>();

    private static RecordSet redis;

    /** The model a subscription calls back. */
    @SDK.Model(name = "test_redis_callback")
    public static class Callback {
        public void onText(RecordSet rs, String channel, String message) {
            // Text messages are queued as channel:message, e.g. rt:ch:hello.
            MESSAGES.add(channel + ":" + message);
        }

        public void onBinary(RecordSet rs, byte[] channel, byte[] message) {
            // Only the message bytes are queued; the channel is dropped.
            MESSAGES.add(message);
        }
    }

    @BeforeAll
    static void boot() {
        redis = TestHost.meta().get("redis_utils");
        // Registering the callback model lets subscribe name test_redis_callback later.
        Host.register(Callback.class);
        try (Jedis jedis = new Jedis(REDIS_HOST, REDIS_PORT)) {
            // Deletes leftover rt: keys, so counts such as sadd's 3 hold on reruns.
            jedis.keys("rt:*").forEach(jedis::del);
        }
    }

    @Test
    void keys() throws InterruptedException {
        redis.call("setString", "rt:k1", "v", 100L);
        // A time of 0 leaves rt:k2 without expiry, as the ttl of -1 below shows; a ttl above 40
        // after expire 50 shows the unit is seconds.
        redis.call("setString", "rt:k2", "v", 0L);
        assertTrue(redis.<Boolean>call("exists", "rt:k1"));
        assertEquals(new HashSet<>(Arrays.asList("rt:k1", "rt:k2")), redis.call("keys", "rt:k*"));
        assertEquals(new HashSet<>(Arrays.asList("rt:k1", "rt:k2")), redis.call("scan", "rt:k*"));
        assertEquals(-1L, (long) redis.call("ttl", "rt:k2"));
        assertTrue(redis.<Boolean>call("expire", "rt:k2", 50L));
        assertTrue(redis.<Long>call("ttl", "rt:k2") > 40);
        assertTrue(redis.<Boolean>call("persist", "rt:k2"));
        assertEquals(-1L, (long) redis.call("pttl", "rt:k2"));
        // The key expires 200 ms from now, and the 400 ms sleep leaves margin before exists is
        // checked.
        assertTrue(redis.<Boolean>call("pexpireAt", "rt:k2", System.currentTimeMillis() + 200));
        Thread.sleep(400);
        assertFalse(redis.<Boolean>call("exists", "rt:k2"));
        // The array is cast to Object so it arrives as one argument instead of being taken as the
        // varargs array; only rt:k1 existed, so 1 key is deleted.
        assertEquals(1L, (long) redis.call("del", (Object) new String[]{"rt:k1", "rt:none"}));
    }

    @Test
    void strings() {
        assertEquals("OK", redis.call("setString", "rt:s", "v", 60L));
        assertEquals("v", redis.call("getString", "rt:s"));
        // Console takes its arguments as JSON text and gives the result JSON-encoded, so OK comes
        // back in quotes.
        assertEquals("\"OK\"", Console.run("redis_utils setString [\"rt:typed\", \"t\", 60]"));
        assertEquals("\"t\"", Console.run("redis_utils getString [\"rt:typed\"]"));
        // rt:n does not exist yet, so incr starts it at 1; then 1 + 5 = 6 and 6 + 1.5 = 7.5.
        assertEquals(1L, (long) redis.call("incr", "rt:n"));
        assertEquals(6L, (long) redis.call("incrBy", "rt:n", 5L));
        assertEquals(7.5, redis.<Double>call("incrByFloat", "rt:n", 1.5), 1e-9);
        redis.call("msetString", (Object) new String[]{"rt:m1", "a", "rt:m2", "b"});
        // The missing rt:m3 gives null in its place, keeping the list aligned with the keys.
        assertEquals(Arrays.asList("a", "b", null), redis.call("mgetString", (Object) new String[]{"rt:m1", "rt:m2", "rt:m3"}));

        // A failed command gives its connection back to the pool once, so the next call reuses it open.
        try (Jedis admin = new Jedis(REDIS_HOST, REDIS_PORT)) {
            // The admin connection is opened before the first reading, so only connections the
            // service opens can change the count; hget on a string key fails and gives null.
            String connections = connectionsReceived(admin);
            assertNull(redis.call("hget", "rt:s", "f"));
            assertEquals("v", redis.call("getString", "rt:s"));
            assertEquals(connections, connectionsReceived(admin));
        }
    }

    @Test
    void hashes() {
        assertEquals(1L, (long) redis.call("hset", "rt:h", "f1", "1"));
        // The integer 2 is stored as text and reads back as "2".
        redis.call("hsetObject", "rt:h", "f2", 2);
        Map<String, String> more = new LinkedHashMap<>();
        more.put("f3", "3");
        assertTrue(redis.<Boolean>call("hmset", "rt:h", more));
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        all.put("rt:h2", more);
        assertTrue(redis.<Boolean>call("hmsetAll", all));
        assertEquals("2", redis.call("hget", "rt:h", "f2"));
        assertTrue(redis.<Boolean>call("hexists", "rt:h", "f3"));
        assertEquals(3, redis.<Map<?, ?>>call("hgetAll", "rt:h").size());
        assertEquals(new HashSet<>(Arrays.asList("f1", "f2", "f3")), redis.call("hkeys", "rt:h"));
        // rt:h has 3 fields and rt:h2 has 1, so the total is 4.
        assertEquals(4L, (long) redis.call("hlenAll", Arrays.asList("rt:h", "rt:h2")));
        assertEquals(Arrays.asList("1", "3"), redis.call("hmget", "rt:h", new String[]{"f1", "f3"}));
        assertEquals(3, redis.<List<?>>call("hvals", "rt:h").size());
        assertEquals(3, redis.<List<?>>call("hscan", "rt:h", "f*").size());
        // f1 holds "1", so adding 11 gives 12.
        assertEquals(12L, (long) redis.call("hincrBy", "rt:h", "f1", 11L));
        assertEquals(1L, (long) redis.call("hdel", "rt:h", Arrays.asList("f2")));
        assertEquals(2L, (long) redis.call("hlen", "rt:h"));
    }

    @Test
    void lists() {
        assertEquals(2L, (long) redis.call("rpush", "rt:l", new String[]{"a", "c"}));
        assertEquals(3L, (long) redis.call("lpush", "rt:l", new String[]{"z"}));
        assertEquals(4L, (long) redis.call("linsert", "rt:l", "BEFORE", "c", "b"));
        assertEquals("OK", redis.call("lset", "rt:l", 0L, "y"));
        // After rpush a,c, lpush z and inserting b before c, the list is z,a,b,c, and lset at
        // index 0 replaces z with y.
        assertEquals(Arrays.asList("y", "a", "b", "c"), redis.call("lrange", "rt:l", 0L, -1L));
        assertEquals("b", redis.call("lindex", "rt:l", 2L));
        // Count 0 removes every y; the pops then take a from the left and c from the right,
        // leaving only b.
        assertEquals(1L, (long) redis.call("lrem", "rt:l", 0L, "y"));
        assertEquals(Arrays.asList("a"), redis.call("lpop", "rt:l", 1));
        assertEquals(Arrays.asList("c"), redis.call("rpop", "rt:l", 1));
        // A blocking pop gives the key and the value, and it empties the list.
        assertEquals(Arrays.asList("rt:l", "b"), redis.call("blpop", "rt:l", 1));
        assertEquals(0L, (long) redis.call("llen", "rt:l"));
        long start = System.currentTimeMillis();
        // On the empty list brpop waits out its 1-second timeout and gives null; 900 ms allows for
        // timer jitter.
        assertNull(redis.call("brpop", "rt:l", 1));
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    void sets() {
        assertEquals(3L, (long) redis.call("sadd", "rt:a", new String[]{"1", "2", "3"}));
        redis.call("sadd", "rt:b", new String[]{"2", "3", "4"});
        // After removing 1, rt:a is {2,3} and rt:b is {2,3,4}; the difference, intersection and
        // union below follow from these.
        assertEquals(1L, (long) redis.call("srem", "rt:a", new String[]{"1"}));
        assertEquals(2L, (long) redis.call("scard", "rt:a"));
        assertEquals(set("4"), redis.call("sdiff", (Object) new String[]{"rt:b", "rt:a"}));
        assertEquals(set("2", "3"), redis.call("sinter", (Object) new String[]{"rt:a", "rt:b"}));
        assertEquals(set("2", "3", "4"), redis.call("sunion", (Object) new String[]{"rt:a", "rt:b"}));
        // The expected results treat this two-argument call as a membership test: 2 is in rt:a, 9
        // is not, and smembers shows rt:a unchanged.
        assertTrue(redis.<Boolean>call("linsert", "rt:a", "2"));
        assertFalse(redis.<Boolean>call("linsert", "rt:a", "9"));
        assertEquals(set("2", "3"), redis.call("smembers", "rt:a"));
    }

    @Test
    void sortedSets() {
        assertEquals(1L, (long) redis.call("saddOne", "rt:z", 2.0, "b"));
        Map<String, Double> scores = new LinkedHashMap<>();
        scores.put("a", 1.0);
        scores.put("c", 3.0);
        // With b at 2.0, adding a at 1.0 and c at 3.0 gives the score order a, b, c that the range
        // calls below rely on.
        assertEquals(2L, (long) redis.call("sadd", "rt:z", scores));
        assertEquals(Arrays.asList("a", "b", "c"), redis.call("zrange", "rt:z", 0L, -1L));
        assertEquals("a", redis.call("zfirst", "rt:z"));
        assertEquals("c", redis.call("zlast", "rt:z"));
        Tuple<String, Double> last = redis.call("zLastWithScores", "rt:z");
        assertEquals("c", last.getItem1());
        assertEquals(3.0, last.getItem2());
        assertEquals(2, redis.<List<?>>call("zrangeWithScores", "rt:z", 0L, 1L).size());
        // Score bounds are inclusive and go min then max; the reverse call takes max first and
        // lists from high to low.
        assertEquals(Arrays.asList("b", "c"), redis.call("zrangeByScore", "rt:z", "2", "3"));
        assertEquals(Arrays.asList("c", "b"), redis.call("zrevrangeByScore", "rt:z", "3", "2"));
        assertEquals(Arrays.asList("c", "b", "a"), redis.call("zrevrange", "rt:z", 0L, -1L));
        assertEquals(1, redis.<List<?>>call("zrevrangeWithScores", "rt:z", 0L, 0L).size());
        // Scores 1.5 to 3.0 hold b and c; ranks count from 0, so b is 1 ascending and c is 0
        // descending.
        assertEquals(2L, (long) redis.call("zcount", "rt:z", 1.5, 3.0));
        assertEquals(1L, (long) redis.call("zrank", "rt:z", "b"));
        assertEquals(0L, (long) redis.call("zrevrank", "rt:z", "c"));
        assertEquals(2.0, redis.<Double>call("zscore", "rt:z", "b"));
        // Removing scores 0 to 1 takes only a, then zrem takes b, leaving c alone.
        assertEquals(1L, (long) redis.call("zremrangeByScore", "rt:z", "0", "1"));
        assertEquals(1L, (long) redis.call("zrem", "rt:z", new String[]{"b"}));
        assertEquals(1L, (long) redis.call("zcard", "rt:z"));
    }

    @Test
    void lock() {
        assertTrue(redis.<Boolean>call("tryGetLock", "rt:lock", "me", 30));
        // While me holds the lock, another owner is refused, and its release fails and leaves the
        // lock in place; after me releases, other can take it.
        assertFalse(redis.<Boolean>call("tryGetLock", "rt:lock", "other", 30));
        assertFalse(redis.<Boolean>call("releaseLock", "rt:lock", "other"));
        assertTrue(redis.<Boolean>call("releaseLock", "rt:lock", "me"));
        assertTrue(redis.<Boolean>call("tryGetLock", "rt:lock", "other", 30));
    }

    @Test
    void publishSubscribe() throws InterruptedException {
        // A subscription blocks its thread, so each runs on a daemon thread that does not keep the
        // JVM alive after the tests.
        startDaemon(() -> redis.call("subscribe", Arrays.asList("rt:ch"), "test_redis_callback", "onText"));
        startDaemon(() -> redis.call("subscribe_binary", "rt:bin".getBytes(), "test_redis_callback", "onBinary"));
        Object message = null;
        // A message published before the subscription is registered is lost, so publishing is
        // repeated every 100 ms for up to 50 tries until one arrives.
        for (int i = 0; i < 50 && message == null; i++) {
            redis.call("publish", "rt:ch", "hello");
            message = MESSAGES.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("rt:ch:hello", message);
        // Clears extra copies from the repeated publishes, so they cannot be polled as a later
        // result.
        MESSAGES.clear();
        Object binary = null;
        // The loop waits for a byte[] specifically, so a late text message is skipped instead of
        // being taken as the result.
        for (int i = 0; i < 50 && !(binary instanceof byte[]); i++) {
            redis.call("publish_binary", "rt:bin".getBytes(), new byte[]{1, 2, 3});
            binary = MESSAGES.poll(100, TimeUnit.MILLISECONDS);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) binary);
        MESSAGES.clear();
        redis.call("publishBatch", "rt:ch", Arrays.asList("x", "y"));
        // Both messages of the batch must arrive, x before y, within 2 seconds each.
        assertEquals("rt:ch:x", MESSAGES.poll(2, TimeUnit.SECONDS));
        assertEquals("rt:ch:y", MESSAGES.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void transferBetweenDatabases() {
        try (Jedis source = new Jedis(REDIS_HOST, REDIS_PORT); Jedis target = new Jedis(REDIS_HOST, REDIS_PORT)) {
            // Databases 5 and 6 are flushed first, so the copy is checked against known contents
            // only.
            source.select(5);
            target.select(6);
            source.flushDB();
            target.flushDB();
            source.set("s", "v");
            source.rpush("l", "1", "2");
            source.hset("h", "f", "x");
            source.sadd("set", "m");
            source.zadd("z", 1.5, "m");
            // The 60-second expiry on s shows whether transfer keeps a remaining TTL, seen as a
            // positive pttl in the target.
            source.pexpire("s", 60000);
            redis.call("transfer", 5, 6);
            assertEquals("v", target.get("s"));
            assertTrue(target.pttl("s") > 0);
            assertEquals(Arrays.asList("1", "2"), target.lrange("l", 0, -1));
            assertEquals("x", target.hget("h", "f"));
            assertEquals(set("m"), target.smembers("set"));
            assertEquals(1.5, target.zscore("z", "m"));
        }
    }

    private static String connectionsReceived(Jedis admin) {
        // The whole total_connections_received line from INFO stats is compared; a missing line
        // throws NoSuchElementException.
        return admin.info("stats").lines().filter(line -> line.startsWith("total_connections_received:")).findFirst().orElseThrow();
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
