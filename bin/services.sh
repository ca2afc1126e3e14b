#!/usr/bin/env bash
# Installs (where missing) and starts on 127.0.0.1 what the service and its tests need:
# MariaDB (for MySQL) with the database and user of application.properties and the schemas of
# db/; Redis on 6379, a sentinel of it on 26379 (master "mymaster"), a cluster of three on
# 7000-7002; and the stand-ins of stubs/: MongoDB on 27017, Elasticsearch on 9200.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null || ! command -v redis-sentinel >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server redis-sentinel >/dev/null
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_up() { for i in $(seq 120); do up $1 && return; sleep 1; done; echo "port $1 did not open"; exit 1; }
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
# the zone tables, for the named time zones of db.cross_timezone.enabled
[ "$(mysql -uroot -N -e 'SELECT COUNT(*) FROM mysql.time_zone_name')" != 0 ] || mysql_tzinfo_to_sql /usr/share/zoneinfo 2>/dev/null | mysql -uroot mysql
for f in src/main/resources/db/*.sql; do [ -e "$f" ] && mysql -uroot calnotor < "$f"; done

run=/tmp/calnotor-services
mkdir -p $run
up 6379 || redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --dir $run >/dev/null
wait_up 6379
if ! up 26379; then
    printf 'port 26379\nbind 127.0.0.1\nsentinel monitor mymaster 127.0.0.1 6379 1\n' > $run/sentinel.conf
    redis-sentinel $run/sentinel.conf --daemonize yes >/dev/null
fi
for port in 7000 7001 7002; do
    up $port || rm -rf $run/$port
    mkdir -p $run/$port
    up $port || redis-server --port $port --bind 127.0.0.1 --cluster-enabled yes --dir $run/$port --daemonize yes >/dev/null
    wait_up $port
done
if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-yes >/dev/null
    for i in $(seq 30); do redis-cli -p 7000 cluster info | grep -q cluster_state:ok && break; sleep 1; done
fi
if ! up 27017 || ! up 9200; then
    mvn -q -B -f stubs/pom.xml compile >/dev/null
    up 27017 || (nohup mvn -q -B -f stubs/pom.xml exec:java -Dexec.mainClass=stubs.MongoStandIn > $run/mongo.log 2>&1 &)
    up 9200 || (nohup mvn -q -B -f stubs/pom.xml exec:java -Dexec.mainClass=stubs.ElasticsearchStandIn > $run/elasticsearch.log 2>&1 &)
fi
wait_up 26379
wait_up 27017
wait_up 9200
echo "services ready"
