#!/usr/bin/env bash
# Starts or stops a PostgreSQL server for the REPLICATE tests, on 127.0.0.1 only.
#   scripts/postgres.sh start   installs Debian's postgresql if missing, makes the data folder
#                               (owned by the postgres user, as initdb refuses root), starts the
#                               server and makes the test user and database
#   scripts/postgres.sh stop
# Settings (environment): PG_DIR (data folder, default .servers/postgres), PG_PORT (5433),
# PG_USER / PG_PASSWORD (test / test), PG_DATABASE (test).
set -eu
cd "$(dirname "$0")/.."
DIR=${PG_DIR:-$PWD/.servers/postgres}
PORT=${PG_PORT:-5433}
USER_NAME=${PG_USER:-test}
PASS=${PG_PASSWORD:-test}
DB=${PG_DATABASE:-test}

bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1; }
# Runs a command as the folder's owner: the postgres user when we are root, else ourselves.
as_owner() { if [ "$(id -u)" = 0 ]; then su postgres -s /bin/sh -c "$*"; else sh -c "$*"; fi; }
psql_() { as_owner "'$(bin)/psql' -h '$DIR' -p $PORT -d postgres -v ON_ERROR_STOP=1 -qAt $*"; }

case "${1:-}" in
start)
  if [ -z "$(bin)" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  fi
  B=$(bin)
  if [ -f "$DIR/data/postmaster.pid" ] && as_owner "'$B/pg_isready' -q -h '$DIR' -p $PORT"; then
    echo "PostgreSQL already running on 127.0.0.1:$PORT"; exit 0
  fi
  mkdir -p "$DIR"
  [ "$(id -u)" = 0 ] && chown postgres "$DIR"
  if [ ! -f "$DIR/data/PG_VERSION" ]; then
    as_owner "'$B/initdb' -D '$DIR/data' -U postgres -A trust --auth-host=scram-sha-256 >'$DIR/initdb.log' 2>&1"
  fi
  as_owner "'$B/pg_ctl' -D '$DIR/data' -l '$DIR/server.log' -w -t 60 -o \"-h 127.0.0.1 -p $PORT -k '$DIR'\" start >/dev/null" \
    || { cat "$DIR/server.log"; exit 1; }
  psql_ "-c \"DO \\\$\\\$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$USER_NAME') THEN CREATE ROLE \\\"$USER_NAME\\\" LOGIN SUPERUSER PASSWORD '$PASS'; END IF; END\\\$\\\$\""
  if [ -z "$(psql_ "-c \"SELECT 1 FROM pg_database WHERE datname = '$DB'\"")" ]; then
    psql_ "-c 'CREATE DATABASE \"$DB\" OWNER \"$USER_NAME\"'"
  fi
  echo "PostgreSQL running on 127.0.0.1:$PORT (user $USER_NAME, database $DB)"
  ;;
stop)
  if [ -f "$DIR/data/postmaster.pid" ]; then
    as_owner "'$(bin)/pg_ctl' -D '$DIR/data' -m fast -w stop >/dev/null" || true
  fi
  echo "PostgreSQL stopped"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
