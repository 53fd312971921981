#!/usr/bin/env bash
# Starts the commerce API stand-in (server.py) for https://api.vendor.example/v1 on 127.0.0.1:443 in the background.
# Makes a certificate for api.vendor.example and a Java trust store holding it in $RUN (default /tmp/commerce-api),
# and maps api.vendor.example to 127.0.0.1 in /etc/hosts when no entry is there. With TRUSTSTORE=<file> (password in
# TRUSTSTORE_PASSWORD) the certificate is added to that PKCS12 store instead, so one store serves several stand-ins.
# Tests pass the store with
#   -Djavax.net.ssl.trustStore=/tmp/commerce-api/truststore.p12 -Djavax.net.ssl.trustStorePassword=commerce-api
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-/tmp/commerce-api}
STORE=${TRUSTSTORE:-$RUN/truststore.p12}
STOREPASS=${TRUSTSTORE_PASSWORD:-commerce-api}
mkdir -p "$RUN"
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    kill "$(cat "$RUN/server.pid")"
    sleep 0.5
fi
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 7 -subj /CN=api.vendor.example \
    -addext subjectAltName=DNS:api.vendor.example -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
[ -n "${TRUSTSTORE:-}" ] || rm -f "$STORE"
keytool -delete -alias commerce-api -keystore "$STORE" -storepass "$STOREPASS" >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias commerce-api -file "$RUN/cert.pem" -keystore "$STORE" \
    -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
if ! awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i == "api.vendor.example") found = 1 }
         END { exit !found }' /etc/hosts; then
    echo '127.0.0.1 api.vendor.example' >> /etc/hosts
fi
nohup python3 "$here/server.py" --cert "$RUN/cert.pem" --key "$RUN/key.pem" > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"
for _ in $(seq 1 50); do
    if curl -sf --cacert "$RUN/cert.pem" https://api.vendor.example/v1/catalog/offers > /dev/null; then
        echo "commerce-api stand-in running (pid $(cat "$RUN/server.pid"), log $RUN/server.log)"
        exit 0
    fi
    sleep 0.2
done
echo "commerce-api stand-in did not start; see $RUN/server.log" >&2
exit 1
