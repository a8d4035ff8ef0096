#!/usr/bin/env bash
# Installs (when missing) and starts the services that conf/config.json and the tests use:
# Redis (shared data) and Mosquitto (MQTT broker), all on 127.0.0.1. Safe to run twice.
set -euo pipefail

need=()
command -v redis-server >/dev/null || need+=(redis-server)
command -v mosquitto >/dev/null || need+=(mosquitto)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${need[@]}"
fi

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > /tmp/cloudlet-mosquitto.conf
    mosquitto -c /tmp/cloudlet-mosquitto.conf -d
fi

for i in $(seq 1 50); do
    if redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
        exit 0
    fi
    sleep 0.2
done
echo "services did not come up" >&2
exit 1
