#!/usr/bin/env bash
# Installs (where missing) and starts on 127.0.0.1 what the service and its tests need:
# MariaDB (for MySQL) with the database and user of application.properties, and Redis.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for i in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS calnotor;
CREATE USER IF NOT EXISTS 'calnotor'@'127.0.0.1' IDENTIFIED BY 'calnotor';
CREATE USER IF NOT EXISTS 'calnotor'@'localhost' IDENTIFIED BY 'calnotor';
GRANT ALL ON *.* TO 'calnotor'@'127.0.0.1';
GRANT ALL ON *.* TO 'calnotor'@'localhost';
SQL
for f in 00*/src/main/resources/db/*.sql; do [ -e "$f" ] && mysql -uroot calnotor < "$f"; done
redis-cli -p 6379 ping >/dev/null 2>&1 || redis-server --port 6379 --bind 127.0.0.1 --daemonize yes >/dev/null
for i in $(seq 30); do redis-cli -p 6379 ping >/dev/null 2>&1 && break; sleep 1; done
echo "services ready"
