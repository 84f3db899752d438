#!/usr/bin/env bash
# Starts or stops the proxies for the firewall and proxy tests, on 127.0.0.1 only.
#   scripts/proxy.sh start   installs Debian's tinyproxy and dante-server if missing, writes their
#                            configs under $PROXY_DIR and starts:
#                              tinyproxy  HTTP CONNECT with Basic auth  127.0.0.1:$PROXY_HTTP_PORT
#                              danted     SOCKS4/SOCKS5, no auth        127.0.0.1:$PROXY_SOCKS_PORT
#                              danted     SOCKS5 with user and password 127.0.0.1:$PROXY_SOCKS_AUTH_PORT
#   scripts/proxy.sh stop
# Settings (environment): PROXY_DIR (default .servers/proxy), PROXY_HTTP_PORT (8888),
# PROXY_SOCKS_PORT (1080), PROXY_SOCKS_AUTH_PORT (1081), PROXY_USER / PROXY_PASSWORD
# (proxytest / proxytest; a system user is made for the SOCKS5 login).
set -eu
cd "$(dirname "$0")/.."
DIR=${PROXY_DIR:-$PWD/.servers/proxy}
HTTP_PORT=${PROXY_HTTP_PORT:-8888}
SOCKS_PORT=${PROXY_SOCKS_PORT:-1080}
SOCKS_AUTH_PORT=${PROXY_SOCKS_AUTH_PORT:-1081}
USER_NAME=${PROXY_USER:-proxytest}
PASS=${PROXY_PASSWORD:-proxytest}

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

wait_port() {
  for _ in $(seq 1 40); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.25
  done
  echo "nothing listens on 127.0.0.1:$1" >&2; return 1
}

dante_conf() { # port method
  cat <<CONF
logoutput: $DIR/danted-$1.log
internal: 127.0.0.1 port = $1
external: 127.0.0.1
socksmethod: $2
clientmethod: none
user.privileged: root
user.unprivileged: nobody
client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }
socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 protocol: tcp }
CONF
}

case "${1:-}" in
start)
  if [ ! -x /usr/bin/tinyproxy ] || [ ! -x /usr/sbin/danted ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tinyproxy dante-server >/dev/null
  fi
  mkdir -p "$DIR"
  chmod 777 "$DIR"
  id "$USER_NAME" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$USER_NAME"
  echo "$USER_NAME:$PASS" | chpasswd
  cat > "$DIR/tinyproxy.conf" <<CONF
User nobody
Group nogroup
Port $HTTP_PORT
Listen 127.0.0.1
Timeout 600
MaxClients 50
Allow 127.0.0.1
BasicAuth $USER_NAME $PASS
PidFile "$DIR/tinyproxy.pid"
LogFile "$DIR/tinyproxy.log"
LogLevel Info
CONF
  dante_conf "$SOCKS_PORT" none > "$DIR/danted-open.conf"
  dante_conf "$SOCKS_AUTH_PORT" username > "$DIR/danted-auth.conf"
  running "$DIR/tinyproxy.pid" || /usr/bin/tinyproxy -c "$DIR/tinyproxy.conf"
  running "$DIR/danted-open.pid" || /usr/sbin/danted -D -f "$DIR/danted-open.conf" -p "$DIR/danted-open.pid"
  running "$DIR/danted-auth.pid" || /usr/sbin/danted -D -f "$DIR/danted-auth.conf" -p "$DIR/danted-auth.pid"
  wait_port "$HTTP_PORT"; wait_port "$SOCKS_PORT"; wait_port "$SOCKS_AUTH_PORT"
  echo "proxies running on 127.0.0.1: HTTP $HTTP_PORT (Basic $USER_NAME), SOCKS $SOCKS_PORT, SOCKS5 with login $SOCKS_AUTH_PORT"
  ;;
stop)
  for f in tinyproxy danted-open danted-auth; do
    if [ -f "$DIR/$f.pid" ]; then kill "$(cat "$DIR/$f.pid")" 2>/dev/null || true; rm -f "$DIR/$f.pid"; fi
  done
  echo "proxies stopped"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
