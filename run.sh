#!/usr/bin/env bash
# Opens Meteo in MicroEmulator's Swing window (large device, 240x320), building the MIDlet suite when
# needed. The forecast.example stand-in from stubs/ starts first on a free loopback port, the app
# reaches it as its HTTP proxy, and it stops when the window closes.
set -eu
cd "$(dirname "$0")"
if [ ! -f target/meteo.jar ] || [ -n "$(find src pom.xml -newer target/meteo.jar)" ]; then
    mvn -q -B package -DskipTests
fi
[ -f target/emulator.classpath ] || mvn -q -B dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath

log=$(mktemp)
java stubs/ForecastServer.java 0 > "$log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null; rm -f "$log"' EXIT
until port=$(grep -o '127.0.0.1:[0-9]*' "$log" | cut -d: -f2) && [ -n "$port" ]; do
    kill -0 $stub 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.2
done

java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "target/meteo.jar:$(cat target/emulator.classpath)" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml --appclassloader system Meteo
