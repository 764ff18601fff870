#!/usr/bin/env bash
# Starts what the client needs from stubs/: the stand-in game server (stubs/server), then the
# client in MicroEmulator with stubs/game.jad, whose server_ip points it at this machine.
# Extra arguments go to MicroEmulator (e.g. --headless is not used; run under Xvfb for no display).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
java stubs/server/StandInServer.java &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 2
java -cp "$(cat target/cp.txt)" org.microemu.app.Main --resizableDevice 240 320 \
  --propertiesjad stubs/game.jad --appclasspath target/classes "$@" ixvobex.MyMIDlet
