#!/usr/bin/env bash
# Starts the app under the console (the phone and web front-end stand-in), with the lobby server
# stand-in on 127.0.0.1:18443. Reads commands from standard input; see Console.java.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Dlobby.keystore=target/lobby.p12 -Djavax.net.ssl.trustStore=target/lobby-trust.p12 -Djavax.net.ssl.trustStorePassword=lobbypass \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.evrivio.console.Console
