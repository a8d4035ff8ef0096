#!/usr/bin/env bash
# Installs (when missing) and starts the services that conf/config.json and the tests use:
# Redis (shared data), Mosquitto (MQTT broker), MariaDB (MySQL DAO, database and user "cloudlet")
# and dynalite (DynamoDB, https on port 18000), all on 127.0.0.1. Safe to run twice.
set -euo pipefail

need=()
command -v redis-server >/dev/null || need+=(redis-server)
command -v mosquitto >/dev/null || need+=(mosquitto)
command -v mariadbd >/dev/null || need+=(mariadb-server)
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

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &
fi

dynalite_home="${HOME}/.cache/cloudlet-dynalite"
if [ ! -x "${dynalite_home}/node_modules/.bin/dynalite" ]; then
    npm install --prefix "${dynalite_home}" dynalite@4.0.0
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/18000) 2>/dev/null; then
    nohup "${dynalite_home}/node_modules/.bin/dynalite" --host 127.0.0.1 --port 18000 --ssl >/dev/null 2>&1 &
fi

up() {
    redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null \
        && mariadb-admin ping >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/18000) 2>/dev/null
}
for i in $(seq 1 150); do
    if up; then
        mariadb -e "CREATE DATABASE IF NOT EXISTS cloudlet;
            CREATE USER IF NOT EXISTS 'cloudlet'@'127.0.0.1' IDENTIFIED BY 'cloudlet';
            CREATE USER IF NOT EXISTS 'cloudlet'@'localhost' IDENTIFIED BY 'cloudlet';
            GRANT ALL ON cloudlet.* TO 'cloudlet'@'127.0.0.1';
            GRANT ALL ON cloudlet.* TO 'cloudlet'@'localhost';"
        exit 0
    fi
    sleep 0.2
done
echo "services did not come up" >&2
exit 1
