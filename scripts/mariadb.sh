#!/usr/bin/env bash
# MariaDB for the we web app: installs Debian's mariadb-server if missing, starts it,
# and makes the database, its user and the schema (src/main/resources/db/schema.sql).
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start || service mysql start
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS we CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'we'@'localhost' IDENTIFIED BY 'we1234';
GRANT ALL ON we.* TO 'we'@'localhost';"
mariadb we < src/main/resources/db/schema.sql
