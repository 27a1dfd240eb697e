#!/usr/bin/env bash
# Prosody in the background with stubs/prosody/prosody.cfg.lua (pid in target/prosody): start, stop, or run <command>
# (starts it, runs the command, stops it). STANDIN_HOST sets the address it binds (127.0.0.1 by default).
set -euo pipefail
cd "$(dirname "$0")/.."
pid=target/prosody/prosody.pid
case "${1:-}" in
  stop) [ -f $pid ] && kill "$(cat $pid)" && rm -f $pid; exit 0 ;;
  run) bash stubs/prosody.sh start; trap 'bash stubs/prosody.sh stop' EXIT; shift; "$@"; exit ;;
esac
[ -f $pid ] && kill -0 "$(cat $pid)" 2>/dev/null && exit 0
sh stubs/make-certs.sh && mkdir -p target/prosody && rm -f $pid
prosody -F --config "$PWD/stubs/prosody/prosody.cfg.lua" > target/prosody/console.log 2>&1 &
for i in $(seq 50); do (exec 3<>/dev/tcp/${STANDIN_HOST:-127.0.0.1}/5222) 2>/dev/null && exit 0; sleep 0.1; done
cat target/prosody/console.log target/prosody/prosody.log >&2; exit 1
