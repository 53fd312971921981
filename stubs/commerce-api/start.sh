#!/usr/bin/env bash
# Starts the commerce API stand-in (server.py) for https://api.vendor.example/v1 on 127.0.0.1:443 in the background.
# Makes a certificate for api.vendor.example and a Java trust store holding it in $RUN (default /tmp/commerce-api),
# and maps api.vendor.example to 127.0.0.1 in /etc/hosts when no entry is there. Tests pass the trust store with
#   -Djavax.net.ssl.trustStore=/tmp/commerce-api/truststore.p12 -Djavax.net.ssl.trustStorePassword=commerce-api
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-/tmp/commerce-api}
mkdir -p "$RUN"
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    kill "$(cat "$RUN/server.pid")"
    sleep 0.5
fi
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 7 -subj /CN=api.vendor.example \
    -addext subjectAltName=DNS:api.vendor.example -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
rm -f "$RUN/truststore.p12"
keytool -importcert -noprompt -alias commerce-api -file "$RUN/cert.pem" -keystore "$RUN/truststore.p12" \
    -storetype PKCS12 -storepass commerce-api >/dev/null
if ! grep -Eq '^[[:space:]]*127\.0\.0\.1[[:space:]].*[[:space:]]api\.vendor\.example([[:space:]]|$)' /etc/hosts; then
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
