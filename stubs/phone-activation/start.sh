#!/usr/bin/env bash
# Starts the owner's-phone stand-in (server.py) for the Wi-Fi activation on 127.0.0.1:47416 in the background.
# Its one-time code (PHONE_CODE, 12 digits; random when unset) is written to $RUN/code (default
# /tmp/phone-activation/code), where the activation test reads it. Every session ends in a refusal.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-/tmp/phone-activation}
mkdir -p "$RUN"
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
    kill "$(cat "$RUN/server.pid")"
    sleep 0.5
fi
rm -f "$RUN/code"
nohup python3 "$here/server.py" --code-file "$RUN/code" ${PHONE_CODE:+--code "$PHONE_CODE"} > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"
for _ in $(seq 1 50); do
    if [ -s "$RUN/code" ] && (exec 3<>/dev/tcp/127.0.0.1/47416) 2>/dev/null; then
        echo "phone-activation stand-in running (pid $(cat "$RUN/server.pid"), code in $RUN/code, log $RUN/server.log)"
        exit 0
    fi
    sleep 0.2
done
echo "phone-activation stand-in did not start; see $RUN/server.log" >&2
exit 1
