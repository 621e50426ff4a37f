#!/bin/bash
# Installs what is missing, then starts PostgreSQL and parse-server on http://localhost:1337/parse
# (settings in config.json) in the background, and waits until it answers. Safe to run again:
# whatever is already there or running is left as it is.
set -e
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null || ! command -v curl >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql curl
fi
if [ ! -d node_modules/parse-server ]; then
    npm ci --no-audit --no-fund
fi

# The first PostgreSQL cluster Debian made (e.g. 15 main)
read -r PGVER PGCLUSTER PGSTATUS < <(pg_lsclusters -h | awk '{print $1, $2, $4; exit}')
if [ "$PGSTATUS" != "online" ]; then
    pg_ctlcluster "$PGVER" "$PGCLUSTER" start
fi
psql_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
if [ -z "$(psql_postgres "SELECT 1 FROM pg_roles WHERE rolname='parse'")" ]; then
    psql_postgres "CREATE USER parse WITH PASSWORD 'parse'"
fi
if [ -z "$(psql_postgres "SELECT 1 FROM pg_database WHERE datname='parse'")" ]; then
    psql_postgres "CREATE DATABASE parse OWNER parse"
fi

health() { curl -sf http://localhost:1337/parse/health >/dev/null; }
if ! health; then
    setsid nohup node node_modules/parse-server/bin/parse-server config.json < /dev/null > parse-server.log 2>&1 &
    echo $! > parse-server.pid
    for i in $(seq 60); do
        health && break
        sleep 1
    done
    health || { cat parse-server.log; echo "parse-server did not start" >&2; exit 1; }
fi
echo "parse-server is up at http://localhost:1337/parse"
