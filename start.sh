#!/usr/bin/env bash
# Starts iRadio in MicroEmulator's window, with the radio stations (Icecast) and the stand-ins in
# stubs/ running; the JVM's proxy setting sends the app's http:// requests to the stand-ins.
set -eu
cd "$(dirname "$0")"
PORT=18080
EMU=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
mvn -q package -DskipTests
bash stubs/icecast.sh start
java -cp target/test-classes StandInServer $PORT target/standin &
trap 'kill $!; bash stubs/icecast.sh stop' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -cp target/test-classes:target/iRadio.jar:$EMU \
    org.microemu.app.Main --appclassloader system iRadio
