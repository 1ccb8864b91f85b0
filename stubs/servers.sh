#!/usr/bin/env bash
# Starts the servers that the jobs and tests need, each once (a server already listening is left alone),
# on fixed local ports with their data under target/servers/. Run as root from the project root.
#   PostgreSQL 15  127.0.0.1:55432  role/database iiot, password iiot123 (stored as md5: the GaussDB driver refuses SCRAM)
#   Redis 7        127.0.0.1:56379
#   InfluxDB 1.6.7 127.0.0.1:58086
set -eu
cd "$(dirname "$0")/.."
DATA="$PWD/target/servers"
mkdir -p "$DATA"
chmod 755 "$PWD/target"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 1 100); do listening "$1" && return 0; sleep 0.2; done; echo "port $1 did not open" >&2; return 1; }

# PostgreSQL
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
if ! listening 55432; then
  if [ ! -f "$DATA/pg/PG_VERSION" ]; then
    mkdir -p "$DATA/pg"
    chown postgres:postgres "$DATA/pg"
    su postgres -c "$PG_BIN/initdb -D '$DATA/pg' -A md5 --pwfile=<(echo postgres) -U postgres" >/dev/null
    echo "password_encryption = md5" >> "$DATA/pg/postgresql.conf"
  fi
  su postgres -c "$PG_BIN/pg_ctl -D '$DATA/pg' -l '$DATA/pg/server.log' -o '-p 55432 -k /tmp -c listen_addresses=127.0.0.1' -w start" >/dev/null
  PGPASSWORD=postgres "$PG_BIN/psql" -h 127.0.0.1 -p 55432 -U postgres -d postgres -q -v ON_ERROR_STOP=1 <<'SQL'
SET password_encryption = 'md5';
SELECT 'CREATE ROLE iiot LOGIN CREATEDB PASSWORD ''iiot123''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'iiot') \gexec
SELECT 'CREATE DATABASE iiot OWNER iiot' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'iiot') \gexec
SQL
fi

# Redis
if ! listening 56379; then
  mkdir -p "$DATA/redis"
  redis-server --port 56379 --bind 127.0.0.1 --daemonize yes --dir "$DATA/redis" --save "" \
    --logfile "$DATA/redis/redis.log"
  wait_for 56379
fi

# InfluxDB
if ! listening 58086; then
  mkdir -p "$DATA/influxdb"
  cat > "$DATA/influxdb/influxdb.conf" <<CONF
reporting-enabled = false
bind-address = "127.0.0.1:58088"
[meta]
  dir = "$DATA/influxdb/meta"
[data]
  dir = "$DATA/influxdb/data"
  wal-dir = "$DATA/influxdb/wal"
  query-log-enabled = false
[monitor]
  store-enabled = false
[http]
  bind-address = "127.0.0.1:58086"
  log-enabled = false
CONF
  nohup influxd -config "$DATA/influxdb/influxdb.conf" > "$DATA/influxdb/influxd.log" 2>&1 &
  wait_for 58086
fi
