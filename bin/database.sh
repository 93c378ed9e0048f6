#!/usr/bin/env bash
# Installs (apt), starts and prepares the PostgreSQL server that the program and its tests use.
# Each step runs only when needed. Database, user and password come from the config folder.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
config="$here/obvavik/src/main/webapp/WEB-INF/config/database.properties"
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
# The values go to psql as variables, quoted by psql in the SQL it reads from standard input
psql() { $SUDO psql -v ON_ERROR_STOP=1 -v dbuser="$user" -v dbpassword="$password" -v dbname="$name" -qAt "$@"; }
if [ "$(psql postgres <<< "select 1 from pg_roles where rolname = :'dbuser'")" != 1 ]; then
  echo "Creating user $user"
  psql postgres <<< "create user :\"dbuser\" with password :'dbpassword'"
fi
if [ "$(psql postgres <<< "select 1 from pg_database where datname = :'dbname'")" != 1 ]; then
  echo "Creating database $name"
  psql postgres <<< "create database :\"dbname\" owner :\"dbuser\""
fi
echo "PostgreSQL ready: $url"
