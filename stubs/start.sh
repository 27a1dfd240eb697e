#!/usr/bin/env bash
# Starts the app as on a phone: builds it, starts Prosody and the server stand-in, then the device stand-in playing a script.
set -euo pipefail
cd "$(dirname "$0")/.."
script=$(realpath "${1:-stubs/example.script}")
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p target/standin
bash stubs/prosody.sh start
java -Dstandin.keystore=target/standin/standin.jks -Dstandin.prosodyConfig=$PWD/stubs/prosody/prosody.cfg.lua -cp "target/classes:$(cat target/cp.txt)" standin.server.StubServer \
    > target/standin/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; bash stubs/prosody.sh stop' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=Device -Ddevice.script="$script" -Dsurefire.failIfNoSpecifiedTests=false
