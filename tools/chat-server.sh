#!/bin/bash
# Starts or stops the chat (XMPP) server, Debian's prosody, on 127.0.0.1 with its own config and
# data under target/chat-server/PORT/.  Usage: chat-server.sh start PORT | stop [PORT]
# Domain "localhost"; plain-text login without TLS and in-band registration are allowed.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
BASE="$ROOT/target/chat-server"

case "$1" in
start)
	PORT=${2:?usage: chat-server.sh start PORT}
	DIR="$BASE/$PORT"
	rm -rf "$DIR/data"	# a server starts with no accounts
	mkdir -p "$DIR/data" "$DIR/certs"
	cat > "$DIR/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
log = { { levels = { min = "info" }, to = "file", filename = "$DIR/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
storage = "internal"
modules_enabled = { "roster", "saslauth", "disco", "register", "posix", "ping", "time", "version", "private", "vcard" }
modules_disabled = { "s2s" }
VirtualHost "localhost"
CFG
	prosody -D --config "$DIR/prosody.cfg.lua" || exit 1
	# Ready when the port accepts connections.
	i=0
	while ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do
		i=$((i + 1))
		[ $i -gt 100 ] && { echo "chat server did not start, see $DIR/prosody.log" >&2; exit 1; }
		sleep 0.1
	done
	;;
stop)
	for PID in "$BASE"/${2:-*}/prosody.pid; do
		[ -f "$PID" ] && kill "$(cat "$PID")" && rm -f "$PID"
	done
	exit 0
	;;
*)
	echo "usage: chat-server.sh start PORT | stop [PORT]" >&2
	exit 2
	;;
esac
