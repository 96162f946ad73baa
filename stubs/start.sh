#!/bin/sh
# Starts the stand-in for the app's gateway server (stubs/gateway/Gateway.java) in the background:
# http on 127.0.0.1:8765 and https on 127.0.0.1:443 for the fixed hosts the app names. Needs root (port 443).
# First makes stubs/run/ (not tracked): a JVM hosts file mapping those hosts to 127.0.0.1, a self-signed
# certificate for them and a trust store holding it. JVM clients then use
#   -Djdk.net.hosts.file=stubs/run/hosts -Djavax.net.ssl.trustStore=stubs/run/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
# A stand-in started by an earlier run is kept while it runs; `sh stubs/start.sh --restart` starts it anew on
# the seed. Log: stubs/run/gateway.log.
set -e
cd "$(dirname "$0")/.."
RUN=stubs/run
HOSTS="www.divemap.example www.markers.example www.appmaker.example"
mkdir -p $RUN

if [ ! -f $RUN/hosts ]; then
    { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > $RUN/hosts
fi

if [ ! -f $RUN/server.p12 ] || [ ! -f $RUN/truststore.p12 ]; then
    rm -f $RUN/server.p12 $RUN/truststore.p12 $RUN/server.crt
    keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.divemap.example, O=Gateway stand-in" \
        -ext "SAN=dns:www.divemap.example,dns:www.markers.example,dns:www.appmaker.example,dns:localhost,ip:127.0.0.1" \
        -storetype PKCS12 -keystore $RUN/server.p12 -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias gateway -keystore $RUN/server.p12 -storepass changeit -file $RUN/server.crt
    keytool -importcert -noprompt -alias gateway -file $RUN/server.crt \
        -storetype PKCS12 -keystore $RUN/truststore.p12 -storepass changeit
fi

# Keep (or, with --restart, stop) the stand-in this script started before (only if that pid is still our Gateway)
if [ -f $RUN/gateway.pid ]; then
    pid=$(cat $RUN/gateway.pid)
    if [ -n "$pid" ] && grep -q "Gateway.java" /proc/$pid/cmdline 2>/dev/null; then
        [ "$1" = "--restart" ] || { echo "Gateway stand-in already running (pid $pid)"; exit 0; }
        kill "$pid"
        i=0
        # (a stopped one may linger as a zombie: its cmdline is then empty)
        while grep -q "Gateway.java" /proc/$pid/cmdline 2>/dev/null && [ $i -lt 50 ]; do sleep 0.2; i=$((i + 1)); done
    fi
    rm -f $RUN/gateway.pid
fi

nohup java stubs/gateway/Gateway.java stubs > $RUN/gateway.log 2>&1 < /dev/null &
pid=$!
echo $pid > $RUN/gateway.pid

# Wait (up to 60 s) until it answers
i=0
until grep -q "Gateway listening" $RUN/gateway.log 2>/dev/null &&
      { ! command -v curl > /dev/null || curl -s -o /dev/null "http://127.0.0.1:8765/gateway.php?cmd=news"; }; do
    if ! grep -q "Gateway.java" /proc/$pid/cmdline 2>/dev/null || [ $i -ge 300 ]; then
        echo "Gateway stand-in did not start; $RUN/gateway.log:" >&2
        cat $RUN/gateway.log >&2
        exit 1
    fi
    sleep 0.2
    i=$((i + 1))
done
echo "Gateway stand-in running (pid $pid): http://127.0.0.1:8765, https on 127.0.0.1:443; log $RUN/gateway.log"
exit 0
