/*
 * Wraps a Redis connection pool as a platform data model. A static initializer reads the database
 * index from the system configuration records, writing a default record when none exists. It then
 * builds a single-node or sentinel pool from the redis.* settings and stores it in a static field
 * that every instance shares. Apart from transfer, each public operation borrows a connection from
 * that pool, runs one command or a pipeline, and returns the connection. Failures become a log
 * entry and a fallback value such as 0L, false, null or "0" rather than an exception. The leading
 * RecordSet parameter is read only by the two subscribe methods, which block the caller and hand
 * each message to a model method in a fresh context.
 */
package com.lanrilor.iiot.apps.redis.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.redis.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.args.ListPosition;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.util.Pool;

/**
 * RedisUtils 提供了一套完整的 redis 存储能力
 */
@SDK.Model(name = "redis_utils", type = SDK.Model.ModelType.Data, displayName = "Redis模型", description = "参考 https://www.runoob.com/redis/redis-commands.html")
public class  RedisUtils extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RedisUtils.class);
    //数据库连接
    static Pool<Jedis> redis_pool = null;
    /**
     * Database index chosen once during class initialization and passed to whichever pool builder
     * the redis.mode setting selects; transfer ignores it and builds pools for the indexes it is
     * given.
     */
    private static Integer db;


    static {
        // This holds the current context until it is replaced by a fresh child Meta. The finally
        // block closes the child Meta and puts the earlier context back.
        Meta previousMeta = BaseContextHandler.getMeta();
        // Starts equal to the caller's context, so if createNewMeta throws, the finally block sees
        // no child context and leaves the caller's context open.
        Meta meta = previousMeta;
        try {
            CommonUtils.setMetaIfNull();
            // A child context is installed as current so that the configuration lookup and the
            // default-record insert below run inside it; the finally block closes it again.
            meta = BaseContextHandler.getMeta().createNewMeta();
            BaseContextHandler.setMeta(meta);
            RecordSet configRs = meta.get("iiot_system_configuration");
            CommonUtils.setToken(configRs);
            String redisKey = "redis.db";
            // Looks up the configuration record whose key is redis.db; a missing or blank value
            // falls through to the default branch, any other value must parse as an integer.
            String dbValue = (String) configRs.call("getByKeyWithoutCache", redisKey);
            if (StringUtils.isBlank(dbValue)) {
                // Falls back to the redis.db setting from ConfigUtils and then to "0". For
                // example, with neither a record nor a setting, db becomes 0 and a record with
                // value "0" is written so later starts find it in the configuration table.
                final String defaultDb = ConfigUtils.getOrDefault(redisKey, "0");
                db = Integer.parseInt(defaultDb);
                try {
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "redis");
                        put("level", "20");
                        put("key", redisKey);
                        put("value", defaultDb);
                        put("description", "redis db值");
                    }});
                    // Flush and commit happen before the child context is closed in finally,
                    // otherwise the inserted record would not be persisted; if they fail only an
                    // error is logged and db keeps the default already parsed, so pool creation
                    // still proceeds.
                    configRs.getMeta().flush();
                    configRs.getMeta().commit();
                } catch (Exception e) {
                    logger.error("redis 初始化，插入默认redis.db异常");
                }
            }else {
                // A non-numeric stored value throws NumberFormatException here, which reaches the
                // outer catch and leaves redis_pool null.
                db = Integer.parseInt(dbValue);
            }
            // Only "single" and "sentinel" are accepted; any other value throws, and the outer
            // catch turns that into a logged error with no pool.
            String mode = ConfigUtils.getOrDefault("redis.mode", "single");
            if ("single".equals(mode)) {
                redis_pool = initializeSingleMode(db);
            } else if ("sentinel".equals(mode)) {
                redis_pool = initializeSentinelMode(db);
            } else {
                throw new RuntimeException("Unsupported Redis mode: " + mode);
            }
        } catch (Exception ex) {
            // Every failure in this block ends here, including a refused test connection inside
            // the pool builders. The class still loads, but redis_pool stays null, so each later
            // command throws inside its own try block and returns its fallback value.
            logger.error("=====================================redis无法连接=======================================");
            logger.error("redis-->连接异常，请检测配置，异常信息：", ex);
        } finally {
            // Closes only the child context created above, never the caller's own context.
            if (meta != null && meta != previousMeta) {
                meta.close();
            }
            // Puts the caller's context back; when the caller had none, nothing is restored.
            if (previousMeta != null) {
                BaseContextHandler.setMeta(previousMeta);
            }
        }
    }

    /**
     * 单机模式初始化Redis连接池
     * @return JedisPool实例
     * @throws Exception 配置错误或连接失败时抛出
     */
    private static JedisPool initializeSingleMode(final int database) throws Exception {
        // 单机模式特有配置
        String host = ConfigUtils.get("redis.host");
        // An absent redis.port becomes "6379" through Objects.toString; a non-numeric value throws
        // NumberFormatException out of this method and into the caller's catch.
        int port = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.port"), "6379"));

        // 通用配置
        String password = ConfigUtils.get("redis.password");
        // Single-mode pool defaults: at most 8 connections in total, up to 8 idle, none kept warm,
        // and a borrower waits up to 5000 ms before getResource gives up.
        int maxTotal = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_total"), "8"));
        int maxIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_idle"), "8"));
        int minIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.min_idle"), "0"));
        long max_wait_millis = Long.parseLong(Objects.toString(ConfigUtils.get("redis.max_wait_millis"), "5000"));
        // Both timeouts are milliseconds: connectionTimeout bounds establishing the socket,
        // socketTimeout bounds waiting for each reply.
        int connectionTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.connection_timeout"), "2000"));
        int socketTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.socket_timeout"), "2000"));

        // 校验必要配置
        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("redis.host cannot be blank");
        }

        // 连接池配置
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(maxTotal);
        jedisPoolConfig.setMaxIdle(maxIdle);
        jedisPoolConfig.setMinIdle(minIdle);
        jedisPoolConfig.setMaxWait(Duration.ofMillis(max_wait_millis));
        // With testOnBorrow each connection is validated as it leaves the pool, so a connection
        // the server dropped is replaced before a command is sent on it.
        jedisPoolConfig.setTestOnBorrow(true);

        // 创建连接池
        JedisPool jedisPool = new JedisPool(
                jedisPoolConfig,
                host,
                port,
                connectionTimeout,
                socketTimeout,
                password,
                database, // 数据库索引
                null,
                false
        );

        // 测试连接
        Jedis resource = jedisPool.getResource();
        // Borrowing once forces a real connection, including authentication and database
        // selection, so an unreachable host or a wrong password fails here at startup rather than
        // on the first command; close returns the connection to the pool.
        if (resource != null) {
            resource.close();
        }

        return jedisPool;
    }

    /**
     * 哨兵模式初始化Redis连接池
     * @return JedisSentinelPool实例
     * @throws Exception 配置错误或连接失败时抛出
     */
    private static JedisSentinelPool initializeSentinelMode(final int database) throws Exception {
        // 哨兵模式特有配置 - 严格要求配置
        String sentinelHosts = ConfigUtils.get("redis.cluster.nodes");
        // Sentinel addresses are read from the redis.cluster.nodes setting as comma-separated
        // host:port entries.
        if (StringUtils.isBlank(sentinelHosts)) {
            throw new IllegalArgumentException("redis.sentinel.nodes cannot be blank in Sentinel mode");
        }

        // The master name is read from redis.master and tells the sentinels which monitored master
        // this pool should connect to.
        String masterName = ConfigUtils.get("redis.master");
        if (StringUtils.isBlank(masterName)) {
            throw new IllegalArgumentException("redis.master.name cannot be blank in Sentinel mode");
        }

        // 通用配置
        String password = ConfigUtils.get("redis.password");
        // The default maximum total is 80 here, against 8 in single mode; the idle, wait and
        // timeout defaults are the same as in single mode.
        int maxTotal = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_total"), "80"));
        int maxIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_idle"), "8"));
        int minIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.min_idle"), "0"));
        long max_wait_millis = Long.parseLong(Objects.toString(ConfigUtils.get("redis.max_wait_millis"), "5000"));
        int connectionTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.connection_timeout"), "2000"));
        int socketTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.socket_timeout"), "2000"));

        // No client name is sent, so connections from this pool appear unnamed on the server.
        String clientName = null;
        // 连接池配置
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(maxTotal);
        jedisPoolConfig.setMaxIdle(maxIdle);
        jedisPoolConfig.setMinIdle(minIdle);
        jedisPoolConfig.setMaxWait(Duration.ofMillis(max_wait_millis));
        jedisPoolConfig.setTestOnBorrow(true);

        // 解析哨兵节点
        List<String> sentinelHostList = Arrays.asList(StringUtils.split(sentinelHosts, ","));
        // The HashSet drops repeated entries and loses their order; for example
        // "a:26379,b:26379,a:26379" yields the two sentinels a:26379 and b:26379.
        Set<String> sentinelSet = new HashSet<>(sentinelHostList);

        // 创建哨兵连接池
        JedisSentinelPool jedisPool = new JedisSentinelPool(
                masterName,
                sentinelSet,
                jedisPoolConfig,
                connectionTimeout,
                socketTimeout,
                StringUtils.isBlank(password) ? null : password,
                database, // 数据库索引
                clientName
        );
        // 测试连接
        Jedis resource = jedisPool.getResource();
        // Same start-up probe as in single mode: the first borrow must reach the current master,
        // or the exception propagates to the caller.
        if (resource != null) {
            resource.close();
        }
        return jedisPool;
    }


    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * key 相关
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/

    /**
     * 删除key
     */
    @SDK.MethodService(name = "del", description = "删除key")
    public Long del(RecordSet rs, final String[] keys) {
        // Resource pattern repeated in every command method below: borrow inside try, so a null
        // pool also lands in catch. On an exception the catch closes the connection and sets it to
        // null so finally does not close it a second time; on success finally returns it to the
        // pool.
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // DEL returns how many of the given keys existed and were removed; for example
            // {"a","b"} with only a present returns 1.
            return jedis.del(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常del，keys:{}", keys, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        // The failure fallback 0L is the same value a call on absent keys returns.
        return 0L;
    }

    /**
     * 判断是否存在key
     *
     * @param key
     * @return
     */
    @SDK.MethodService(name = "exists", description = "判断key存在与否")
    public Boolean exists(RecordSet rs, final String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // EXISTS on a single key is mapped to a Boolean by Jedis.
            return jedis.exists(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常exists，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        // A failure returns false, the same answer as for an absent key.
        return false;
    }

    /**
     * 设置key的过期时间
     *
     * @param key
     * @param seconds
     * @return
     */
    public Boolean expire(RecordSet rs, final String key, final long seconds) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // EXPIRE replies 1 when the timeout was set and 0 when the key does not exist, so
            // false covers both an absent key and a failed call.
            return jedis.expire(key, seconds) == 1;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常expire，key:{}, seconds:{}", key, seconds, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 通过key来在指定的时间截(时间戳：毫秒级)前更新key的过期时间
     *
     * @param key
     * @param ts
     * @return
     */
    public Boolean pexpireAt(RecordSet rs, final String key, final long ts) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // ts is an absolute Unix time in milliseconds, for example the current time plus 60000
            // for one minute ahead; a time already in the past makes Redis delete the key at once.
            return jedis.pexpireAt(key, ts) == 1;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常pexpireAt，key:{}, ts:{}", key, ts, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 查找所有符合给定模式的key
     *
     * @param pattern
     * @return
     */
    public Set<String> keys(RecordSet rs, String pattern) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // KEYS walks the whole keyspace in one command and blocks the server while it runs;
            // scan below reaches the same result in steps.
            return jedis.keys(pattern);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常keys，pattern:{}", pattern, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        // null signals a failure, while a pattern with no matches yields an empty set.
        return null;
    }

    /**
     * 通过scan迭代查找符合给定模式的key
     *
     * @param pattern
     * @return
     */
    public Set<String> scan(RecordSet rs, String pattern) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The cursor starts at 0 and the loop stops when Redis hands 0 back, for example 0
            // then 1728 then 0, which is two round trips.
            int scanCursor = 0;
            // A HashSet collects the batches because SCAN may return the same key in more than one
            // batch during a full iteration.
            Set<String> results = new HashSet<>();
            ScanParams params = new ScanParams();
            params.match(pattern);
            // COUNT 10000 is only a hint for how much of the keyspace each step examines; a step
            // may return fewer keys or none, which does not end the loop.
            params.count(10000);
            do {
                ScanResult<String> scanResult = jedis.scan(String.valueOf(scanCursor), params);
                // The cursor string is parsed as an int and sent back as the next cursor; only its
                // value of zero ends the iteration.
                scanCursor = Integer.parseInt(scanResult.getCursor());
                results.addAll(scanResult.getResult());
            } while (scanCursor > 0);
            return results;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常scan，pattern:{}", pattern, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 移除key的过期时间
     *
     * @param key
     * @return
     */
    public Boolean persist(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // PERSIST replies 1 only when a timeout existed and was removed; a key without a
            // timeout or an absent key gives false.
            return jedis.persist(key) == 1;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常persist，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 返回key的剩余过期时间(pttl精确到毫秒)
     *
     * @param key
     * @return
     */
    public Long pttl(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // PTTL replies with remaining milliseconds, -1 for a key without expiry and -2 for an
            // absent key.
            return jedis.pttl(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常pttl，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        // The failure fallback is 0L, which differs from both -1 and -2.
        return 0L;
    }

    /**
     * 返回key的剩余过期时间(单位：秒)
     *
     * @param key
     * @return
     */
    public Long ttl(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // TTL has the same -1 and -2 replies as PTTL but counts whole seconds, for example
            // 1500 ms left shows as 1 second.
            return jedis.ttl(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常ttl，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * String 相关
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/

    /**
     * 设置key和过期时间
     *
     * @param key
     * @param value
     * @param expire
     * @return
     */
    @SDK.MethodService(name = "setString", description = "根据键设置值")
    public String setString(RecordSet rs, final String key, final String value, final Long expire) {
        Jedis jedis = null;
        // A null value is stored as the empty string, since the client does not send null values.
        String temp = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // expire is in seconds: 60 stores the value with SETEX for one minute, while 0 or a
            // negative number uses plain SET, which also drops any timeout the key had. A null
            // expire fails unboxing inside try and returns "0".
            if (expire > 0) {
                return jedis.setex(key, expire, temp);
            } else {
                return jedis.set(key, temp);
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常setString，key:{}", key, e);
            // "0" marks a failure; a successful SET or SETEX returns "OK".
            return "0";
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }


    /**
     * 原子加一操作(key不存在，先赋值为0，再原子加一操作)
     * <p>
     *     返回 key 的新值，即key对应的value + 1
     *
     * @param key
     * @return
     */
    public Long incr(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // INCR on a value that is not an integer string is rejected by Redis, and this method
            // then returns null.
            return jedis.incr(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incr，key:{}", key, e);
            // null on failure keeps it apart from every real counter value, including 0.
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 将原子加 increment 操作(key不存在，先赋值为0，再原子加 increment操作)
     * <p>
     *     返回 key 的新值，即key对应的value + increment
     *
     * @param key
     * @return
     */
    public Long incrBy(RecordSet rs, String key, long increment) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // increment may be negative, for example -5 on a stored "12" gives 7.
            return jedis.incrBy(key, increment);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incrBy，key:{}", key, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 将原子加 increment 操作(key不存在，先赋值为0，再原子加 increment操作)，可加减小数
     * <p>
     *     返回 key 的新值，即key对应的value + increment
     *
     * @param key
     * @return
     */
    public Double incrByFloat(RecordSet rs, String key, double increment) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Works on values that parse as floating point; for example 1.5 added to "10" gives
            // 11.5 and stores "11.5".
            return jedis.incrByFloat(key, increment);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incrByFloat，key:{},increment:{}", key, increment, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 同时设置多个key的值
     *
     * @param keysvalues
     * @return
     */
    public String msetString(RecordSet rs, final String[] keysvalues) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // keysvalues alternates keys and values, for example {"a","1","b","2"}; all pairs are
            // written in one atomic MSET and an odd-length array fails, returning "0".
            return jedis.mset(keysvalues);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常msetString，key:{}", keysvalues, e);
            return "0";
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 根据key获取值
     *
     * @param key
     * @return
     */
    @SDK.MethodService(name = "getString", description = "根据键获取值")
    public String getString(RecordSet rs, final String key) {
        Jedis jedis = null;
        String value = null;
        try {
            jedis = redis_pool.getResource();
            // GET replies null for an absent key, so after a failure the value also stays null and
            // the caller sees the same result.
            value = jedis.get(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常getString，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return value;
    }

    /**
     * 获取多个key的值
     *
     * @param keys
     * @return
     */
    public List<String> mgetString(RecordSet rs, final String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The list is aligned with keys by position, with null at each position whose key is
            // absent or not a string.
            return jedis.mget(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常mgetString，key:{}", keys, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * hash 相关
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/

    /**
     * 哈希表 key 中的域 field 的值设为 value
     *
     * @param key
     * @param field
     * @param value
     * @return 结果
     */
    public Long hset(RecordSet rs, final String key, final String field, final String value) {
        Jedis jedis = null;
        // A null value is written as an empty field value rather than removing the field.
        String temp = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // HSET replies 1 when the field is new and 0 when an existing field was overwritten;
            // the failure fallback 0L matches the overwrite reply.
            return jedis.hset(key, field, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hset，key:{}", field, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 向hash表中添加一个元素(key : field - value)，其中value为对象类型
     *
     * @param key
     * @param field
     * @param value
     * @return
     */
    public Long hsetObject(RecordSet rs, final String key, final String field, final Object value) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            String temp = "";
            if (null != value) {
                // The value is serialized to a JSON string with fastjson, for example a map with
                // entry a=1 is stored as {"a":1}; a null value is stored as the empty string.
                temp = JSON.toJSONString(value);
            }
            return jedis.hset(key, field, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hsetObject，key:{}, field:{}, value:{}", key, field, value, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 同时将多个 field-value (域-值)对设置到哈希表 key 中
     *
     * @param key
     * @param hash
     * @return
     */
    public Boolean hmset(RecordSet rs, final String key, final Map<String, String> hash) {
        // An empty or null map is rejected before borrowing a connection, because HMSET needs at
        // least one field-value pair.
        if (hash == null || hash.size() == 0) {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // True only when the server answers "OK".
            return "OK".equals(jedis.hmset(key, hash));
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hmset，key:{}, hash:{}", key, hash, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 通过hmset批量设置hash表的set方法
     * <p>
     * 使用Pipeline
     *
     * @param hashes
     * @return
     */
    public Boolean hmsetAll(RecordSet rs, final Map<String, Map<String, String>> hashes) {
        if (hashes == null || hashes.size() == 0) {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Pipelining sends every HMSET without waiting for replies, so a batch costs one round
            // trip instead of one per key.
            Pipeline pipeline = jedis.pipelined();
            for (Map.Entry<String, Map<String, String>> entry : hashes.entrySet()) {
                pipeline.hmset(entry.getKey(), entry.getValue());
            }
            // sync flushes the queued commands and reads all replies; the method returns true once
            // sync completes and does not look at the reply of each HMSET.
            pipeline.sync();
            return true;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hmsetAll，hashes:{}", hashes, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 删除哈希表 key 中的域(fields)
     *
     * @param key
     * @param field
     * @return
     */
    public Long hdel(RecordSet rs, final String key, List<String> field) {
        // A null or empty field list returns 0L without contacting Redis.
        if (field != null && field.size() != 0) {
            Jedis jedis = null;
            try {
                jedis = redis_pool.getResource();
                // HDEL returns how many of the listed fields existed and were removed.
                return jedis.hdel(key, field.toArray(new String[0]));
            } catch (Exception e) {
                if (null != jedis) {
                    jedis.close();
                    jedis = null;
                }
                logger.error("redis异常hdel，key:{},field:{}", key, field, e);
            } finally {
                if (null != redis_pool) {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
            return 0L;
        }
        return 0L;
    }

    /**
     * 检查field是否存在hash中
     *
     * @param fieid 字段名
     * @param key   rediskey
     * @return 存在为true
     * @note 存储存储key的hash表中是否存在filed字段
     */
    public Boolean hexists(RecordSet rs, String key, String fieid) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Answers whether fieid is a field of the hash at key; an absent key also gives false.
            return jedis.hexists(key, fieid);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hexists，key:{},field:{}", key, fieid, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 得到hash field的值
     *
     * @param key   key
     * @param field field
     * @return value of hash field
     * @note 获取存储key的hash中键为filed的值
     */
    public String hget(RecordSet rs, String key, String field) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // null covers an absent key, an absent field and a failed call alike.
            return jedis.hget(key, field);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis获取值异常，hget命令, key:{},field:{}", key, field, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 获取给定key下hash表的所有key-value
     *
     * @param key
     * @return
     */
    public Map<String, String> hgetAll(RecordSet rs, final String key) {
        Jedis jedis = null;

        try {
            jedis = redis_pool.getResource();
            // An absent key yields an empty map, a failure yields null.
            return jedis.hgetAll(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hgetAll，key:{}", key, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 获取key对应hash表中所有的field
     *
     * @param key
     * @return Set类型
     * @note 获取key的hash中的key
     */
    public Set<String> hkeys(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent key yields an empty set, a failure yields null.
            return jedis.hkeys(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hkeys，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 得到hash表中键值对的个数
     *
     * @param key key
     * @return the number of entries（key-value） in the hash map
     * @note 获取该hash的值的数量
     */
    public Long hlen(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent key counts as 0, the same as the failure fallback.
            return jedis.hlen(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hlen，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 统计keys的hash表键值对个数
     *
     * @param keys
     * @return
     */
    public Long hlenAll(RecordSet rs, List<String> keys) {
        Jedis jedis = null;
        Pipeline pipeline = null;
        try {
            jedis = redis_pool.getResource();
            // All HLEN commands go out in one pipeline; each Response is a placeholder that can be
            // read only after sync.
            pipeline = jedis.pipelined();
            Long result = 0L;
            List<Response<Long>> resultList = new ArrayList<>();
            for (String key : keys) {
                // A key whose hash is absent contributes 0; a null keys list fails here and the
                // method returns 0L.
                Response<Long> resultByKey = pipeline.hlen(key);
                resultList.add(resultByKey);
            }
            pipeline.sync();
            for (Response<Long> resultItem : resultList) {
                // Sums the per-key counts, for example hashes with 3 and 5 fields plus one absent
                // key give 8.
                result += resultItem.get();
            }
            return result;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hlenAll，keys:{}", keys, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
                // The pipeline is closed in addition to the connection once the results are read.
                if (null != pipeline) {
                    pipeline.close();
                }

            }
        }
        return 0L;
    }


    /**
     * 获取key对应多个字段的值
     *
     * @param key
     * @param fields
     * @return
     */
    public List<String> hmget(RecordSet rs, final String key, final String[] fields) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The list is aligned with fields, with null for each absent field.
            return jedis.hmget(key, fields);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hmget，key:{},fields:{}", key, fields, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 获取hash表中所有值
     * @param key redisKey
     * @return 所有值列表
     */
    public List<String> hvals(RecordSet rs, final String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Values come back in the same order HKEYS and HGETALL would use, without their field
            // names.
            return jedis.hvals(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hvals，key:{}", key, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }


    /**
     * 通过hscan迭代获取hash表中符合给定模式的field-value
     */
    public List<Map.Entry<String,String>> hscan(RecordSet rs, final String key, String pattern){
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Same cursor loop as scan, walking the fields of one hash; the match pattern applies
            // to field names.
            int scanCursor = 0;
            // Entries are kept in a list without removing repeats, so a field returned by two
            // steps appears twice.
            List<Map.Entry<String,String>> results = new ArrayList<>();
            ScanParams params = new ScanParams();
            params.match(pattern);
            params.count(10 * 1000);
            do {
                ScanResult<Map.Entry<String,String>> scanResult = jedis.hscan(key, String.valueOf(scanCursor), params);
                scanCursor = Integer.parseInt(scanResult.getCursor());
                results.addAll(scanResult.getResult());
            } while (scanCursor > 0);
            return results;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hscan，key:{}", key, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 为给定 key 中 field 存储的数字增加 increment
     * <p>
     *     返回增加increment 之后 key 中 field 字段的值。
     * @param key
     * @return
     */
    public Long hincrBy(RecordSet rs, String key, String field, long increment) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Creates the field at 0 before adding when it is absent, so hincrBy(key, "n", 3) on a
            // new hash returns 3.
            return jedis.hincrBy(key, field, increment);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incrBy，key:{}", key, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }


    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * list 相关
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/

    /**
     * 在列表key中值pivot的前面或后面插入value
     *
     * @param key
     * @param where  before/after
     * @param pivot
     * @param value
     * @return
     */
    public Long linsert(RecordSet rs, final String key, ListPosition where, final String pivot,
                        final String value) {
        Jedis jedis = null;
        String temp = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // where is BEFORE or AFTER relative to the first element equal to pivot; Redis replies
            // with the new list length, or -1 when pivot is absent.
            return jedis.linsert(key, where, pivot, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常linsert，key:{},where:{},pivot:{},value:{}", key, where, pivot, temp, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        // The failure fallback -1L is also the reply for a pivot that was not found.
        return -1L;
    }

    /**
     * 将一个或多个值 value 插入到列表 key 的表头
     *
     * @param key    列表名
     * @param values 值
     * @return
     */
    public Long lpush(RecordSet rs, final String key, String[] values) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Values are pushed one by one onto the head, so {"a","b"} leaves b before a; the
            // reply is the new list length.
            return jedis.lpush(key, values);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lpush，key:{},values:{}", key, values, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 从尾部加值
     *
     * @param key
     * @param values
     * @return
     */
    public Long rpush(RecordSet rs, final String key, String[] values) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Values are appended in array order, so {"a","b"} leaves a before b at the tail.
            return jedis.rpush(key, values);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常rpush，key:{},values:{}", key, values, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 修改一个指定值的key
     *
     * @param key
     * @param index
     * @param value
     * @return
     */
    public String lset(RecordSet rs, final String key, final Long index, final String value) {
        Jedis jedis = null;
        String temp = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // A negative index counts from the tail, -1 being the last element; an index outside
            // the list makes Redis reply with an error, and the method returns null.
            return jedis.lset(key, index, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lset，key:{},index:{},value:{}", key, index, temp, e);
            return null;
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 删除列表中指定的值
     *
     * @param key   列表名
     * @param count 删除个数
     * @param value 值
     * @return
     */
    public Long lrem(RecordSet rs, final String key, final long count, final String value) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // count above 0 removes matches from the head, below 0 from the tail, and 0 removes
            // every match; for example count 2 on [x,y,x,x] removes the first two x.
            return jedis.lrem(key, count, value);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lrem，key:{},count:{},value:{}", key, count, value, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 从尾部开始移除count个元素
     *
     * @param key
     * @param count
     * @return
     */
    public List<String> rpop(RecordSet rs, final String key, final int count) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Removes up to count elements from the tail; an absent key gives null rather than an
            // empty list.
            return jedis.rpop(key, count);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常rpop，key:{},count:{}", key, count, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 从头部开始移除count个元素
     *
     * @param key
     * @param count
     * @return
     */
    public List<String> lpop(RecordSet rs, final String key, final int count) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Removes up to count elements from the head in head-first order; an absent key gives
            // null.
            return jedis.lpop(key, count);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lpop，key:{},count:{}", key, count, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 获取列表指定范围内的元素
     *
     * @param key
     * @param start
     * @param stop
     * @return
     */
    public List<String> lrange(RecordSet rs, final String key, final long start, final long stop) {

        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Both indexes are inclusive and may be negative, so 0 and -1 return the whole list.
            return jedis.lrange(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lrange，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 从头部开始移除value元素(阻塞)
     *
     * @param key
     * @param timeout
     * @return
     */
    public List<String> blpop(RecordSet rs, final String key, final int timeout) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // timeout is in seconds and 0 waits with no limit; the borrowed connection is held for
            // the whole wait. The reply holds the key followed by the popped value, or is null
            // when the wait runs out.
            return jedis.blpop(timeout, key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常blpop，key:{},timeout:{}", key, timeout, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 从尾部开始移除value元素(阻塞)
     *
     * @param key
     * @param timeout
     * @return
     */
    public List<String> brpop(RecordSet rs, final String key, final int timeout) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Same blocking behaviour as blpop but pops from the tail.
            return jedis.brpop(timeout, key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常brpop，key:{},timeout:{}", key, timeout, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }


    /**
     * 获取列表中指定下标的值
     *
     * @param key
     * @param index
     * @return
     */
    public String lindex(RecordSet rs, final String key, final long index) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // A negative index counts from the tail; an index outside the list yields null, the
            // same as the failure fallback.
            return jedis.lindex(key, index);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lindex，key:{},index:{}", key, index, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 获取长度
     *
     * @param key
     * @return
     */
    public Long llen(RecordSet rs, final String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent key has length 0.
            return jedis.llen(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常llen，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * set 相关
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/

    /**
     * 添加set值
     *
     * @param key
     * @param members
     * @return
     */
    public Long sadd(RecordSet rs, final String key, final String[] members) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Returns how many members were actually new; members already present or repeated in
            // the array are not counted.
            return jedis.sadd(key, members);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sadd，key:{}, members:{}", key, members, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 移除set中的指定元素
     *
     * @param key
     * @param members
     * @return
     */
    public Long srem(RecordSet rs, final String key, final String[] members) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Returns how many of the given members were present and removed.
            return jedis.srem(key, members);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常srem，key:{}, members:{}", key, members, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 获取Set数量
     *
     * @param key
     * @return
     */
    public Long scard(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent key counts as 0.
            return jedis.scard(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常scard，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }


    /**
     * 返回第一个集合与其他集合之间的差异。也可以认为说第一个集合的独有元素。
     *
     * @param keys
     * @return
     */
    public Set<String> sdiff(RecordSet rs, final String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // For example {a,b,c} as the first set and {c,d} as the second gives {a,b}; absent
            // keys count as empty sets.
            return jedis.sdiff(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sdiff，keys:{}", keys, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 返回给定所有集合的交集
     *
     * @param keys
     * @return
     */
    public Set<String> sinter(RecordSet rs, final String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Any absent key counts as an empty set, so the intersection is then empty.
            return jedis.sinter(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sinter，keys:{}", keys, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 返回给定所有集合的并集
     *
     * @param keys
     * @return
     */
    public Set<String> sunion(RecordSet rs, final String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Absent keys add nothing to the union.
            return jedis.sunion(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sunion，keys:{}", keys, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * 判断member元素是否集合key的成员
     *
     * @param key
     * @param member
     * @return
     */
    public Boolean linsert(RecordSet rs, final String key, final String member) {
        Jedis jedis = null;
        String temp = member == null ? "" : member;
        try {
            jedis = redis_pool.getResource();
            // A null member is tested as the empty string.
            return jedis.sismember(key, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常linsert，key:{},member:{}", key, temp, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 返回集合中的所有成员
     *
     * @param key
     * @return
     */
    public Set<String> smembers(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent key yields an empty set, a failure yields null.
            return jedis.smembers(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常smembers，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }


    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * sorted set 相关
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/

    /**
     * 单个增加
     *
     * @param key
     * @param score
     * @return
     */
    public Long saddOne(RecordSet rs, final String key, final double score, final String member) {
        Jedis jedis = null;
        String temp = member == null ? "" : member;
        try {
            jedis = redis_pool.getResource();
            // Adds one member to a sorted set with ZADD; the reply is 1 for a new member and 0
            // when only an existing member's score changed.
            return jedis.zadd(key, score, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常saddOne，key:{},score:{},member:{}", key, score, temp, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * zset 元素增加(需要score)
     *
     * @param key
     * @param scoreMembers
     * @return
     */
    public Long sadd(RecordSet rs, final String key, final Map<String, Double> scoreMembers) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Each map entry is a member with its score; the reply counts only members that were
            // new.
            return jedis.zadd(key, scoreMembers);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sadd，key:{},scoreMembers:{}", key, scoreMembers, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 获取指定范围的有序集合元素
     *
     * @param key
     * @param start
     * @param stop
     * @return
     */
    public List<String> zrange(RecordSet rs, String key, final long start, final long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Elements come back in ascending score order between the inclusive rank indexes, so 0
            // and -1 return the whole set.
            return jedis.zrange(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sadd，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return null;
    }

    /**
     * 获取Zset集合中第一个元素
     *
     * @param key
     * @return
     */
    public String zfirst(RecordSet rs, final String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Rank 0 in ascending order is the member with the lowest score.
            List<String> results = jedis.zrange(key, 0, 0);
            // An absent or empty sorted set yields null.
            if (!CollectionUtils.isNotEmpty(results)) {
                return null;
            } else {
                return results.get(0);
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zfirst，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return null;
    }

    /**
     * 获取Zset集合中最后一个元素
     *
     * @param key
     * @return
     */
    public String zlast(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Rank 0 in descending order is the member with the highest score.
            List<String> results = jedis.zrevrange(key, 0, 0);
            if (!CollectionUtils.isNotEmpty(results)) {
                return null;
            } else {
                return results.get(0);
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zlast，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return null;
    }

    /**
     * 获取Zset集合中最后一个元素及其分数
     *
     * @param key
     * @return
     */
    public Tuple<String, Double> zLastWithScores(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();

            // The Jedis reply Tuple is named in full because the class-level Tuple import refers
            // to the engine type returned here.
            List<redis.clients.jedis.resps.Tuple> results = jedis.zrevrangeWithScores(key, 0, 0);
            if (CollectionUtils.isEmpty(results)) {
                return null;
            } else {
                // For example a set with x at 1.0 and y at 7.5 returns y paired with 7.5.
                return new Tuple<String, Double>(results.get(0).getElement(), results.get(0).getScore());
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zLastWithScores，key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * Converts each Jedis member-score pair into the engine Tuple; an empty range returns null
     * rather than an empty list, as does a failure.
     */
    public List<Tuple> zrangeWithScores(RecordSet rs, String key, final long start, final long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            List<redis.clients.jedis.resps.Tuple> temp = jedis.zrangeWithScores(key, start, stop);
            if (CollectionUtils.isEmpty(temp)) {
                return null;
            } else {
                return temp.stream().map(p->new Tuple<>(p.getElement(), p.getScore())).collect(Collectors.toList());
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrangeWithScores，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return null;
    }

    /**
     * Bounds are strings so Redis score syntax passes through, for example "-inf" and "+inf" for
     * no limit or "(5" to exclude 5.
     */
    public List<String> zrangeByScore(RecordSet rs, String key, String start, String stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.zrangeByScore(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrangeByScores，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return null;
    }

    /**
     * Returns how many members were removed; -1 is reserved for a failed call because a primitive
     * long cannot be null.
     */
    public long zremrangeByScore(RecordSet rs, String key, String start, String stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.zremrangeByScore(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zremrangeByScore，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return -1;
    }

    /**
     * 逆序获取指定长度的列表值
     *
     * @param key
     * @param start
     * @param stop
     * @return
     */
    public List<String> zrevrange(RecordSet rs, String key, final long start, final long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Ranks count from the highest score downward, so 0 and 0 return the top member.
            return jedis.zrevrange(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrange, key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }

    /**
     * start is sent as the upper bound and stop as the lower bound, for example "100" and "0"
     * lists scores from 100 down to 0.
     */
    public List<String> zrevrangeByScore(RecordSet rs, String key, String start, String stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.zrevrangeByScore(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrangeWithScores, key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return null;
    }


    /**
     * 逆序获取指定长度的列表值
     *
     * @param key
     * @param start
     * @param stop
     * @return
     */
    public List<Tuple> zrevrangeWithScores(RecordSet rs, String key, final long start, final long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Same conversion as zrangeWithScores, over descending ranks; empty results give null.
            List<redis.clients.jedis.resps.Tuple> temp = jedis.zrevrangeWithScores(key, start, stop);
            if (CollectionUtils.isEmpty(temp)) {
                return null;
            } else {
                return temp.stream().map(p->new Tuple<>(p.getElement(), p.getScore())).collect(Collectors.toList());
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrangeWithScores, key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return null;
    }


    /**
     * 获取Zset集合中元素总数
     *
     * @param key
     * @return
     */
    public Long zcard(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent key counts as 0.
            return jedis.zcard(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zcard, key:{}", key, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 获取Zset集合中在(min, max)之间的元素总数
     *
     * @param key
     * @param min
     * @param max
     * @return
     */
    public Long zcount(RecordSet rs, String key, Double min, Double max) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Both bounds are inclusive, so min 1.0 and max 3.0 count members scored 1.0, 2.0 and
            // 3.0.
            return jedis.zcount(key, min, max);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zcount, key:{}, min:{}, max:{}", key, min, max, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 返回有序集 key 中 member 的排名。其中有序集成员按 score 值递增(从小到大)顺序排列
     *
     * @param key
     * @param member
     * @return
     */
    public Long zrank(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Rank is 0-based in ascending score order, and a member that is absent gives null;
            // the failure fallback 0L equals the rank of the lowest-scored member.
            return jedis.zrank(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrank, key:{}, member:{}", key, member, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 删除有序集中指定元素
     *
     * @param key
     * @param members
     * @return
     */
    public Long zrem(RecordSet rs, String key, String[] members) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Returns how many of the given members were present and removed.
            return jedis.zrem(key, members);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrem, key:{}, members:{}", key, members, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return 0L;
    }

    /**
     * 返回有序集中成员的排名。其中有序集成员按score值递减排列
     *
     * @param key
     * @param member
     * @return
     */
    public Long zrevrank(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Rank is 0-based with the highest score at 0; an absent member gives null.
            return jedis.zrevrank(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrank, key:{}, member:{}", key, member, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return 0L;
    }

    /**
     * 返回有序集中，成员的分数值
     *
     * @param key
     * @param member
     * @return
     */
    public Double zscore(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // An absent member gives null, while a failed call gives 0.0.
            return jedis.zscore(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zscore, key:{}, member:{}", key, member, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }

            }
        }
        return 0.0;
    }


    /******************************************************************************
     ******************************************************************************
     ******************************************************************************
     * 其他
     ******************************************************************************
     ******************************************************************************
     ******************************************************************************/
    /**
     * 尝试获取分布式锁
     * @param lockKey 锁
     * @param requestId 请求标识
     * @param expireTime 超期时间
     * @return 是否获取成功
     */
    public Boolean tryGetLock(RecordSet rs,String lockKey, String requestId, int expireTime) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // NX writes only when the key is absent and EX sets expireTime in seconds, so a holder
            // that never releases loses the lock once it expires.
            SetParams params = new SetParams();
            params.nx();
            params.ex(expireTime);
            // requestId is stored as the value so releaseLock can delete the key only for the
            // holder that set it.
            String result = jedis.set(lockKey, requestId, params);
            // SET NX replies "OK" on success and null when the key already exists, which falls
            // through to false.
            if ("OK".equals(result)) {
                return true;
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常tryGetLock, lockKey:{}, requestId:{}, expireTime:{}", lockKey, requestId, expireTime, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 释放锁
     * @param lockKey 锁
     * @param requestId 请求标识
     * @return 是否释放成功
     */
    public boolean releaseLock(RecordSet rs,String lockKey, String requestId) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The Lua script compares the stored value with requestId and deletes in one
            // server-side step, so no other client can take the lock between the check and the
            // delete.
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            Object result = jedis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));
            Long success = 1L;
            // The script returns 1 only when the key held requestId and was deleted; 0 covers
            // another holder's value and an absent key.
            if (!success.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常releaseLock, lockKey:{}, requestId:{}", lockKey, requestId, e);
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * 向指定通道发布消息
     * @param rs
     * @param channel
     * @param message
     */
    public void publish(RecordSet rs, String channel, String message){
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // PUBLISH replies with how many subscribers received the message; 0 is a valid reply
            // when nobody is listening.
            long subscriberCount = jedis.publish(channel, message);
            logger.info("向{}通道发布消息‘{}’，接收到该消息的订阅者数量：{}", channel, message, subscriberCount);
        } catch (Exception e) {
            logger.error("向{}通道发布消息‘{}’发生异常", channel, message, e);
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 向指定通道发布消息
     * @param rs
     * @param channel
     * @param messages
     */
    public void publishBatch(RecordSet rs, String channel, List<String> messages){
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Queues one PUBLISH per message and sends them together; subscribers receive them in
            // list order.
            Pipeline pipeline = jedis.pipelined();
            for(String message : messages) {
                pipeline.publish(channel, message);
            }
            // A null messages list fails before sync and only logs an error.
            pipeline.sync();
        } catch (Exception e) {
            logger.error("向{}通道发布消息‘{}’发生异常", channel, messages, e);
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 订阅指定通道
     * @param rs
     * @param channel
     */
    public void subscribe(RecordSet rs, List<String> channel, String callBackModel, String callBackMethod){
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // subscribe blocks the calling thread on this connection for as long as the
            // subscription lasts, so the call does not return while messages keep arriving.
            jedis.subscribe(new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    Meta meta = null;
                    try {
                        // Each message gets its own child context derived from the context of the
                        // RecordSet passed in, installed as current before the callback runs.
                        meta = rs.getMeta().createNewMeta();
                        BaseContextHandler.setMeta(meta);
                        // The callback is looked up by model name and method name at delivery time
                        // and receives the channel and the message text.
                        meta.get(callBackModel).call(callBackMethod, channel, message);
                    } catch (Exception e) {
                        logger.error("redis订阅回调异常：", e);
                    } finally {
                        if (meta != null) {
                            // The per-message context is closed through the business data access,
                            // even when the callback threw.
                            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                        }
                    }
                }

                @Override
                public void onSubscribe(String channel, int subscribedChannels){
                    // String.join over a single channel name returns that name unchanged, so one
                    // line is logged per subscribed channel.
                    logger.info("订阅了通道{}，回调服务为{}.{}", String.join(",", channel), callBackModel, callBackMethod);
                }
            }, channel.toArray(new String[0]));
        }catch (Exception e){
            // Only the exception text is logged here, without the stack trace.
            logger.error("redis订阅异常：{}", e.toString());
            if (null != jedis) {
                jedis.close();
            }
        }
    }


    /**
     * Binary form of publish: the channel and message bytes are sent unchanged and the reply again
     * counts receiving subscribers.
     */
    public void publish_binary(RecordSet rs, byte[] channel, byte[] message) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            long subscriberCount = jedis.publish(channel, message);
            logger.info("向{}通道发布消息‘{}’，接收到该消息的订阅者数量：{}", channel, message, subscriberCount);
        } catch (Exception e) {
            logger.error("向{}通道发布消息‘{}’发生异常", channel, message, e);
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
        } finally {
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 订阅指定通道
     *
     * @param rs
     * @param channel
     */
    public void subscribe_binary(RecordSet rs, byte[] channel, String callBackModel, String callBackMethod) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Blocks the calling thread the same way as subscribe, listening on a single binary
            // channel.
            jedis.subscribe(new BinaryJedisPubSub() {
                @Override
                public void onMessage(byte[] channel, byte[] message) {
                    Meta meta = null;
                    try {
                        meta = rs.getMeta().createNewMeta();
                        BaseContextHandler.setMeta(meta);
                        // The callback receives the raw channel and message byte arrays.
                        meta.get(callBackModel).call(callBackMethod, channel, message);
                    } catch (Exception e) {
                        logger.error("redis订阅回调异常：", e);
                    } finally {
                        if (meta != null) {
                            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                        }
                    }
                }

                @Override
                public void onSubscribe(byte[] channel, int subscribedChannels) {
                }
            }, channel);
        } catch (Exception e) {
            logger.error("redis订阅异常：{}", e.toString());
            if (null != jedis) {
                jedis.close();
            }
        }
    }
    /**
     * Copies every key from database index sourceDb to targetDb on the same server configuration,
     * using pools built only for this call and closed at the end.
     */
    @SDK.MethodService(description = "迁移Redis数据")
    public void transfer(RecordSet rs, int sourceDb, int targetDb) throws Exception {
        Pool<Jedis> sourcePool = null;
        Pool<Jedis> targetPool = null;
        try {
            // Each pool is built by the same mode logic as the static initializer, so the start-up
            // probe runs for both and a failure propagates to the caller.
            sourcePool = createJedisPool(sourceDb);
            targetPool = createJedisPool(targetDb);
            // SCAN starts at cursor "0" and the loop ends when the server returns "0" again; COUNT
            // 500 only hints at the batch size.
            String cursor = ScanParams.SCAN_POINTER_START;
            ScanParams scanParams = new ScanParams().count(500);
            do {
                // A fresh connection from each pool is borrowed per batch and returned by
                // try-with-resources before the next SCAN step.
                try (Jedis source = sourcePool.getResource();
                     Jedis target = targetPool.getResource()) {

                    ScanResult<String> scanResult = source.scan(cursor, scanParams);
                    // The cursor is kept as a string here, so it is compared with
                    // SCAN_POINTER_START rather than parsed.
                    cursor = scanResult.getCursor();
                    List<String> keys = scanResult.getResult();

                    for (String key : keys) {
                        try {
                            migrateKey(source, target, key);
                        } catch (Exception e) {
                            logger.error("迁移键 {} 失败: {}", key, e.getMessage(), e);
                        }
                    }
                }
            } while (!cursor.equals(ScanParams.SCAN_POINTER_START));
        } finally {
            // Both pools are closed even when scanning threw, and a failure closing one does not
            // stop the other from closing.
            closeQuietly(sourcePool);
            closeQuietly(targetPool);
        }
    }


    /**
     * 创建Jedis连接池
     */
    private Pool<Jedis> createJedisPool(final int dbIndex) throws Exception {
        // Reads the same redis.mode setting as the static initializer but builds a new pool for
        // the given database index each time.
        String mode = ConfigUtils.getOrDefault("redis.mode", "single");
        if ("single".equals(mode)) {
            return initializeSingleMode(dbIndex);
        } else if ("sentinel".equals(mode)) {
            return initializeSentinelMode(dbIndex);
        }else {
            throw new RuntimeException("Unsupported Redis mode: " + mode);
        }
    }

    /**
     * 迁移单个键（根据类型选择最优命令）
     */
    private void migrateKey(Jedis source, Jedis target, String key) {
        // TYPE decides which read and write commands copy the value; a key that expired after the
        // scan reports "none" and is skipped by the default branch.
        final String type = source.type(key);
        switch (type) {
            case "string":
                // SET overwrites any existing string value in the target.
                target.set(key, source.get(key));
                break;
            case "list":
                List<String> list = source.lrange(key, 0, -1);
                // RPUSH appends the whole source list in order; an existing target list keeps its
                // elements and the copy follows them.
                target.rpush(key, list.toArray(new String[0]));
                break;
            case "set":
                Set<String> set = source.smembers(key);
                // SADD merges into any existing target set.
                target.sadd(key, set.toArray(new String[0]));
                break;
            case "hash":
                Map<String, String> hash = source.hgetAll(key);
                // HMSET writes every field, overwriting same-named fields in an existing target
                // hash.
                target.hmset(key, hash);
                break;
            case "zset":
                // Read with scores over ranks 0 to -1, so the whole sorted set is copied with its
                // scores.
                List<redis.clients.jedis.resps.Tuple> tuples = source.zrangeWithScores(key, 0, -1);
                Map<String, Double> scoreMap = new HashMap<>(tuples.size());
                tuples.forEach(t -> scoreMap.put(t.getElement(), t.getScore()));
                target.zadd(key, scoreMap);
                break;
            default:
                // Types with no branch, such as streams, are logged and left out, though the
                // expiry step below still runs.
                logger.warn("跳过不支持的类型: {} key={}", type, key);
                break;
        }

        // 处理过期时间（适用于所有数据类型）
        long pttl = source.pttl(key);
        // Only a positive remaining time is copied: -1 means no expiry and -2 means the key has
        // vanished. The value is the time left when read after copying, for example 1500 ms gives
        // the target a 1500 ms expiry.
        if (pttl > 0) {
            target.pexpire(key, pttl);
        }
    }

    /**
     * Swallows and logs close failures so one pool failing to close does not prevent the other
     * from being closed.
     */
    private void closeQuietly(Pool<Jedis> pool) {
        if (pool != null) {
            try {
                pool.close();
            } catch (Exception e) {
                logger.warn("关闭连接池失败", e);
            }
        }
    }
}
