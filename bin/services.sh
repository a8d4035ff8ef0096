#!/usr/bin/env bash
# Installs (when missing) and starts the services that conf/config.json and the tests use:
# Redis (shared data), Mosquitto (MQTT broker, plain on 1883 and TLS on 8883 with a certificate of
# a private CA whose truststore is /tmp/cloudlet-tls/trust.p12, password "cloudlet"), MariaDB (MySQL
# DAO, database and user "cloudlet") and dynalite (DynamoDB, https on port 18000), all on
# 127.0.0.1. Safe to run twice.
set -euo pipefail

need=()
command -v redis-server >/dev/null || need+=(redis-server)
command -v mosquitto >/dev/null || need+=(mosquitto)
command -v mariadbd >/dev/null || need+=(mariadb-server)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${need[@]}"
fi

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi

tls=/tmp/cloudlet-tls
if [ ! -f "${tls}/trust.p12" ]; then
    mkdir -p "${tls}"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=cloudlet test CA" -keyout "${tls}/ca.key" -out "${tls}/ca.crt"
    openssl req -newkey rsa:2048 -nodes -subj "/CN=127.0.0.1" -keyout "${tls}/server.key" -out "${tls}/server.csr"
    printf 'subjectAltName=IP:127.0.0.1\n' > "${tls}/san.cnf"
    openssl x509 -req -days 3650 -in "${tls}/server.csr" -CA "${tls}/ca.crt" -CAkey "${tls}/ca.key" -CAcreateserial \
        -extfile "${tls}/san.cnf" -out "${tls}/server.crt"
    keytool -importcert -noprompt -alias ca -file "${tls}/ca.crt" -keystore "${tls}/trust.p12" -storetype PKCS12 -storepass cloudlet
    chmod 755 "${tls}" && chmod 644 "${tls}"/*
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    printf 'allow_anonymous true\nlistener 1883 127.0.0.1\nlistener 8883 127.0.0.1\ncafile %s/ca.crt\ncertfile %s/server.crt\nkeyfile %s/server.key\n' \
        "${tls}" "${tls}" "${tls}" > /tmp/cloudlet-mosquitto.conf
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
        && (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null \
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
