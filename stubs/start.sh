#!/usr/bin/env bash
# Starts the stand-in server (stubs/server/Server.java) in the background on 127.0.0.1:80 and :443,
# after making its key pair, the trust store and the hosts file that point the app's host names at
# this machine (stubs/keys/, gitignored). Prints the server's PID; waits until it answers.
set -euo pipefail
cd "$(dirname "$0")/.."
keys=stubs/keys
mkdir -p "$keys"
if [ ! -f "$keys/trust.p12" ]; then
    keytool -genkeypair -noprompt -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=api.4shared.com" -ext "SAN=dns:api.4shared.com,dns:www.4shared.com,dns:www.googleapis.com,dns:localhost" \
        -storetype PKCS12 -keystore "$keys/server.p12" -storepass changeit >/dev/null 2>&1
    keytool -exportcert -alias stand-in -keystore "$keys/server.p12" -storepass changeit -file "$keys/server.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stand-in -file "$keys/server.cer" -storetype PKCS12 \
        -keystore "$keys/trust.p12" -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 api.4shared.com www.4shared.com www.googleapis.com localhost $(hostname)" > "$keys/hosts"
java stubs/server/Server.java "$keys/server.p12" changeit > "$keys/server.log" 2>&1 &
pid=$!
for _ in $(seq 1 60); do
    if curl -s --resolve api.4shared.com:80:127.0.0.1 http://api.4shared.com/dev/ping.jsp 2>/dev/null | grep -q PONG; then
        echo "$pid"
        exit 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
        cat "$keys/server.log" >&2
        exit 1
    fi
    sleep 1
done
echo "stand-in server did not answer" >&2
kill "$pid"
exit 1
