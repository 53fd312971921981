#!/usr/bin/env bash
# Starts the storm-warning feed stand-in (server.py) for https://www.primgidromet.ru on 127.0.0.2:443 in the background
# (127.0.0.1:443 is the commerce API stand-in's). Makes a certificate for www.primgidromet.ru and a Java trust store
# holding it in $RUN (default /tmp/storm-feed), and maps www.primgidromet.ru to 127.0.0.2 in /etc/hosts. With
# TRUSTSTORE=<file> (password in TRUSTSTORE_PASSWORD) the certificate is added to that PKCS12 store instead, so one
# store can serve several stand-ins. Tests pass the store with
#   -Djavax.net.ssl.trustStore=/tmp/storm-feed/truststore.p12 -Djavax.net.ssl.trustStorePassword=storm-feed
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-/tmp/storm-feed}
ADDR=127.0.0.2
HOST=www.primgidromet.ru
STORE=${TRUSTSTORE:-$RUN/truststore.p12}
STOREPASS=${TRUSTSTORE_PASSWORD:-storm-feed}
mkdir -p "$RUN"
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    kill "$(cat "$RUN/server.pid")"
    sleep 0.5
fi
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 7 -subj /CN=$HOST \
    -addext subjectAltName=DNS:$HOST -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
[ -n "${TRUSTSTORE:-}" ] || rm -f "$STORE"
keytool -delete -alias storm-feed -keystore "$STORE" -storepass "$STOREPASS" >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias storm-feed -file "$RUN/cert.pem" -keystore "$STORE" \
    -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
# /etc/hosts may be a mount point: rewrite its content instead of replacing the file.
hosts=$(grep -Ev "[[:space:]]$HOST([[:space:]]|\$)" /etc/hosts || true)
printf '%s\n%s %s\n' "$hosts" "$ADDR" "$HOST" > /etc/hosts
nohup python3 "$here/server.py" --cert "$RUN/cert.pem" --key "$RUN/key.pem" --host "$ADDR" > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"
for _ in $(seq 1 50); do
    if curl -sf --cacert "$RUN/cert.pem" "https://$HOST/wp-json/wp/v2/posts?per_page=1" > /dev/null; then
        echo "storm-feed stand-in running (pid $(cat "$RUN/server.pid"), log $RUN/server.log)"
        exit 0
    fi
    sleep 0.2
done
echo "storm-feed stand-in did not start; see $RUN/server.log" >&2
exit 1
