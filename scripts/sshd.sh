#!/usr/bin/env bash
# Starts or stops an OpenSSH server for the SSH and SFTP tests, on 127.0.0.1 only.
#   scripts/sshd.sh start   installs Debian's openssh-server if missing, makes host keys, a test
#                           user with a password and a key pair, and sshd_config, and starts sshd
#   scripts/sshd.sh stop
# Settings (environment): SSHD_DIR (default .servers/sshd), SSHD_PORT (2222),
# SSHD_USER / SSHD_PASSWORD (sshtest / sshtest). The user's private key is $SSHD_DIR/id_ed25519
# (and id_rsa, PEM); the host key fingerprint (SHA256) is written to $SSHD_DIR/host_fingerprint.
set -eu
cd "$(dirname "$0")/.."
DIR=${SSHD_DIR:-$PWD/.servers/sshd}
PORT=${SSHD_PORT:-2222}
USER_NAME=${SSHD_USER:-sshtest}
PASS=${SSHD_PASSWORD:-sshtest}

case "${1:-}" in
start)
  if [ ! -x /usr/sbin/sshd ] || [ ! -x /usr/lib/openssh/sftp-server ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server openssh-sftp-server >/dev/null
  fi
  mkdir -p "$DIR" /run/sshd
  [ -f "$DIR/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$DIR/ssh_host_ed25519_key"
  [ -f "$DIR/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N "" -f "$DIR/ssh_host_rsa_key"
  [ -f "$DIR/id_ed25519" ] || ssh-keygen -q -t ed25519 -N "" -f "$DIR/id_ed25519"
  [ -f "$DIR/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N "" -f "$DIR/id_rsa"
  id "$USER_NAME" >/dev/null 2>&1 || useradd -m -s /bin/sh "$USER_NAME"
  echo "$USER_NAME:$PASS" | chpasswd
  HOME_DIR=$(getent passwd "$USER_NAME" | cut -d: -f6)
  install -d -m 700 -o "$USER_NAME" "$HOME_DIR/.ssh"
  cat "$DIR/id_ed25519.pub" "$DIR/id_rsa.pub" > "$HOME_DIR/.ssh/authorized_keys"
  chown "$USER_NAME" "$HOME_DIR/.ssh/authorized_keys"; chmod 600 "$HOME_DIR/.ssh/authorized_keys"
  cat > "$DIR/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port $PORT
HostKey $DIR/ssh_host_ed25519_key
HostKey $DIR/ssh_host_rsa_key
PidFile $DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
PermitRootLogin no
UsePAM yes
AllowTcpForwarding yes
Subsystem sftp /usr/lib/openssh/sftp-server
CONF
  ssh-keygen -lf "$DIR/ssh_host_ed25519_key.pub" | awk '{print $2}' > "$DIR/host_fingerprint"
  if [ -f "$DIR/sshd.pid" ] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null; then
    echo "sshd already running on 127.0.0.1:$PORT"; exit 0
  fi
  /usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
  for _ in $(seq 1 20); do [ -f "$DIR/sshd.pid" ] && break; sleep 0.25; done
  echo "sshd running on 127.0.0.1:$PORT (user $USER_NAME)"
  ;;
stop)
  if [ -f "$DIR/sshd.pid" ]; then kill "$(cat "$DIR/sshd.pid")" 2>/dev/null || true; rm -f "$DIR/sshd.pid"; fi
  echo "sshd stopped"
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
