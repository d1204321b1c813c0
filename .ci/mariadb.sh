#!/usr/bin/env bash
# Installs MariaDB from Debian's packages (if missing), starts it with lower_case_table_names=1 (the
# engine's SQL names its tables in both cases), and creates the engine's database and user:
# database bridgegate, user bridgegate / bridgegate on 127.0.0.1:3306.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
printf '[mysqld]\nlower_case_table_names=1\nbind-address=127.0.0.1\n' > /etc/mysql/mariadb.conf.d/99-bridgegate.cnf
if mariadb-admin ping >/dev/null 2>&1 && [ "$(mariadb -N -e 'SELECT @@lower_case_table_names')" != 1 ]; then
  mariadb-admin shutdown
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 || break; sleep 1; done
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS bridgegate; CREATE DATABASE IF NOT EXISTS bridgegate_test;
CREATE USER IF NOT EXISTS 'bridgegate'@'localhost' IDENTIFIED BY 'bridgegate'; CREATE USER IF NOT EXISTS 'bridgegate'@'127.0.0.1' IDENTIFIED BY 'bridgegate';
GRANT ALL ON *.* TO 'bridgegate'@'localhost'; GRANT ALL ON *.* TO 'bridgegate'@'127.0.0.1';"
