#!/usr/bin/env bash
# Starts or stops a MariaDB server for the driver's tests and README start, on 127.0.0.1 only.
#   scripts/mariadb.sh start   installs Debian's mariadb-server if missing, makes the data folder,
#                              starts the server with binary logging and TLS on, and makes the test
#                              user and database (and <user>_x509, which must log in with a client
#                              certificate)
#   scripts/mariadb.sh stop
# Settings (environment): MARIADB_DIR (data folder, default .servers/mariadb), MARIADB_PORT (3307),
# MARIADB_USER / MARIADB_PASSWORD (test / test), MARIADB_DATABASE (test).
# TLS: $MARIADB_DIR/ssl holds ca.pem, server.pem / server-key.pem, and the client certificate
# client.pem / client-key.pem, also as client.p12 (password: the user's password), all made on the
# first start. Plain connections keep working.
set -eu
cd "$(dirname "$0")/.."
DIR=${MARIADB_DIR:-$PWD/.servers/mariadb}
PORT=${MARIADB_PORT:-3307}
USER_NAME=${MARIADB_USER:-test}
PASS=${MARIADB_PASSWORD:-test}
DB=${MARIADB_DATABASE:-test}
SOCK=$DIR/mysqld.sock

client() { mariadb --no-defaults --protocol=socket -S "$SOCK" -uroot "$@"; }

case "${1:-}" in
start)
  if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
  fi
  if [ -S "$SOCK" ] && client -e "select 1" >/dev/null 2>&1; then
    echo "MariaDB already running on 127.0.0.1:$PORT"; exit 0
  fi
  if [ ! -d "$DIR/data/mysql" ]; then
    mkdir -p "$DIR/data"
    mariadb-install-db --no-defaults --user=root --datadir="$DIR/data" --auth-root-authentication-method=socket >"$DIR/install.log" 2>&1
  fi
  SSL=$DIR/ssl
  if [ ! -f "$SSL/client.p12" ]; then
    mkdir -p "$SSL"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Driver Test CA" \
      -keyout "$SSL/ca-key.pem" -out "$SSL/ca.pem" 2>/dev/null
    for n in server client; do
      cn=localhost; [ $n = client ] && cn=$USER_NAME
      openssl req -newkey rsa:2048 -nodes -subj "/CN=$cn" -keyout "$SSL/$n-key.pem" -out "$SSL/$n.csr" 2>/dev/null
      printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > "$SSL/ext.cnf"
      openssl x509 -req -in "$SSL/$n.csr" -CA "$SSL/ca.pem" -CAkey "$SSL/ca-key.pem" -CAcreateserial \
        -days 3650 -extfile "$SSL/ext.cnf" -out "$SSL/$n.pem" 2>/dev/null
    done
    openssl pkcs12 -export -in "$SSL/client.pem" -inkey "$SSL/client-key.pem" -certfile "$SSL/ca.pem" \
      -passout "pass:$PASS" -out "$SSL/client.p12"
    rm -f "$SSL"/*.csr "$SSL/ext.cnf"
  fi
  /usr/sbin/mariadbd --no-defaults --user=root --datadir="$DIR/data" --socket="$SOCK" \
    --pid-file="$DIR/mysqld.pid" --bind-address=127.0.0.1 --port="$PORT" \
    --log-bin="$DIR/data/binlog" --server-id=1 --binlog-format=ROW \
    --ssl-ca="$SSL/ca.pem" --ssl-cert="$SSL/server.pem" --ssl-key="$SSL/server-key.pem" \
    --log-error="$DIR/error.log" >/dev/null 2>&1 &
  for _ in $(seq 1 60); do
    client -e "select 1" >/dev/null 2>&1 && break
    sleep 0.5
  done
  client -e "select 1" >/dev/null || { cat "$DIR/error.log"; exit 1; }
  client <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$USER_NAME'@'127.0.0.1' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS '$USER_NAME'@'localhost' IDENTIFIED BY '$PASS';
GRANT ALL ON *.* TO '$USER_NAME'@'127.0.0.1';
GRANT ALL ON *.* TO '$USER_NAME'@'localhost';
CREATE USER IF NOT EXISTS '${USER_NAME}_x509'@'127.0.0.1' IDENTIFIED BY '$PASS' REQUIRE X509;
GRANT ALL ON \`$DB\`.* TO '${USER_NAME}_x509'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
  echo "MariaDB running on 127.0.0.1:$PORT (user $USER_NAME, database $DB)"
  ;;
stop)
  if [ -f "$DIR/mysqld.pid" ]; then
    kill "$(cat "$DIR/mysqld.pid")" 2>/dev/null || true
    for _ in $(seq 1 60); do [ -f "$DIR/mysqld.pid" ] || break; sleep 0.5; done
  fi
  echo "MariaDB stopped"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
