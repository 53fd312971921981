#!/usr/bin/env bash
# Starts every stand-in the tests talk to (run as root: they bind port 443 and add /etc/hosts entries), with one
# Java trust store for their certificates at /tmp/stand-ins/truststore.p12 (password stand-ins), which the pom's
# surefire argLine passes to the test JVM.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export TRUSTSTORE=/tmp/stand-ins/truststore.p12 TRUSTSTORE_PASSWORD=stand-ins
mkdir -p /tmp/stand-ins
rm -f "$TRUSTSTORE"
bash "$here/commerce-api/start.sh"
bash "$here/storm-feed/start.sh"
bash "$here/phone-activation/start.sh"
