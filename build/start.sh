#!/bin/bash
# The start command: builds the app and runs it in its Robolectric host (com.selvetix.group.host.StartApp).
# Input lines come from standard input (see README); output is what the app shows after each step.
#
# The app's server can't be had, so its stand-in (com.selvetix.standin.AppServer, stubs/server) runs on
# this machine for the run: HTTPS on 127.0.0.1:443 with a self-signed certificate made once under
# target/standin/. The app JVM reaches it without any change to the app's host names: its hosts file
# (jdk.net.hosts.file) maps the app's and the analytics SDK's host names to 127.0.0.1, and its trust
# store holds only the stand-in's certificate. If the stand-in can't start, the app still runs (its
# server calls then fail as they would offline).
#
# The push server's stand-in (com.selvetix.standin.push.PushServer) runs too, on a free port; the app
# JVM gets its address (-Dpush.server, set as the app's push setting before the app starts) and the
# pipe the stand-in reads its messages from (-Dpush.input, for the `push` input).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile < /dev/null
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt >/dev/null < /dev/null
CP=target/test-classes:target/classes:$(tr ':' '\n' < target/test-cp.txt | grep -v '\.aar$' | paste -sd:)

ST=target/standin
PASS=changeit
HOSTS="b2c.customer.example s.tracker.example s.uat.tracker.example m.config.example gateway.uat.config.example gateway.fws.config.example"
mkdir -p "$ST"
if [ ! -f "$ST/server.p12" ] || [ ! -f "$ST/trust.p12" ]; then
  rm -f "$ST/server.p12" "$ST/trust.p12" "$ST/server.crt"
  SAN=dns:localhost,ip:127.0.0.1
  for h in $HOSTS; do SAN="$SAN,dns:$h"; done
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=b2c.customer.example \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$ST/server.p12" -storepass $PASS -keypass $PASS >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$ST/server.p12" -storepass $PASS -rfc -file "$ST/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$ST/server.crt" -storetype PKCS12 \
    -keystore "$ST/trust.p12" -storepass $PASS >/dev/null 2>&1
fi
if [ ! -f "$ST/hosts" ]; then
  echo "127.0.0.1 localhost $HOSTS" > "$ST/hosts"
fi

java -cp "$CP" com.selvetix.standin.AppServer --port 443 --keystore "$ST/server.p12" --storepass $PASS \
  --data stubs/server-data --records target/standin-records > "$ST/server.log" 2>&1 < /dev/null &
SERVER=$!
rm -f "$ST/push.in" && mkfifo "$ST/push.in"
exec 3<>"$ST/push.in"   # held open for the run, so the stand-in reads until the run ends
java -cp "$CP" com.selvetix.standin.push.PushServer 0 60 127.0.0.1 < "$ST/push.in" > "$ST/push.log" 2>&1 &
PUSH=$!
trap 'kill $SERVER $PUSH 2>/dev/null || true' EXIT
for i in $(seq 1 50); do
  grep -q 'AppServer on' "$ST/server.log" 2>/dev/null && break
  kill -0 $SERVER 2>/dev/null || { echo "(the server stand-in did not start: see $ST/server.log)" >&2; break; }
  sleep 0.2
done
PUSH_ARGS=
for i in $(seq 1 50); do
  PORT=$(sed -n 's/.*listening on port \([0-9]*\).*/\1/p' "$ST/push.log" 2>/dev/null)
  [ -n "$PORT" ] && { PUSH_ARGS="-Dpush.server=127.0.0.1:$PORT -Dpush.input=$ST/push.in"; break; }
  kill -0 $PUSH 2>/dev/null || { echo "(the push server stand-in did not start: see $ST/push.log)" >&2; break; }
  sleep 0.2
done

java -Drobolectric.usePreinstrumentedJars=false -Djava.security.manager=allow --add-opens=java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file="$ST/hosts" -Djavax.net.ssl.trustStore="$ST/trust.p12" \
  -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12 $PUSH_ARGS -cp "$CP" \
  org.junit.runner.JUnitCore com.selvetix.group.host.StartApp
