#!/usr/bin/env bash
# Installs (apt), starts and prepares the PostgreSQL server that the program and its tests use.
# Each step runs only when needed. Database, user and password come from the config folder.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
config="$here/001_obvavik/src/main/webapp/WEB-INF/config/database.properties"
setting() { sed -n "s/^$1=//p" "$config" | tr -d '\r'; }
url=$(setting DBURL); user=$(setting DBUser); password=$(setting DBPassword)
name=${url##*/}; name=${name%%\?*}
SUDO=""; [ "$(id -u)" = 0 ] && SUDO="runuser -u postgres --"

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  echo "Installing PostgreSQL"
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /etc/postgresql | sort -V | tail -n 1)
if ! pg_lsclusters -h | awk '$4 == "online"' | grep -q .; then
  echo "Starting PostgreSQL $version"
  pg_ctlcluster --skip-systemctl-redirect "$version" main start
fi
for i in $(seq 1 30); do $SUDO psql -qAtc 'select 1' postgres >/dev/null 2>&1 && break; sleep 1; done
psql() { $SUDO psql -v ON_ERROR_STOP=1 -qAt "$@"; }
if [ "$(psql -c "select 1 from pg_roles where rolname = '$user'" postgres)" != 1 ]; then
  echo "Creating user $user"
  psql -c "create user $user with password '$password'" postgres
fi
if [ "$(psql -c "select 1 from pg_database where datname = '$name'" postgres)" != 1 ]; then
  echo "Creating database $name"
  psql -c "create database $name owner $user" postgres
fi
echo "PostgreSQL ready: $url"
