#!/usr/bin/env bash
# Installs MariaDB from Debian's packages (if missing), starts it, and creates the engine's database
# and user: database bridgegate, user bridgegate / bridgegate on 127.0.0.1:3306.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS bridgegate; CREATE USER IF NOT EXISTS 'bridgegate'@'localhost' IDENTIFIED BY 'bridgegate'; CREATE USER IF NOT EXISTS 'bridgegate'@'127.0.0.1' IDENTIFIED BY 'bridgegate'; GRANT ALL ON bridgegate.* TO 'bridgegate'@'localhost'; GRANT ALL ON bridgegate.* TO 'bridgegate'@'127.0.0.1'; GRANT ALL ON bridgegate_test.* TO 'bridgegate'@'localhost'; GRANT ALL ON bridgegate_test.* TO 'bridgegate'@'127.0.0.1';"
