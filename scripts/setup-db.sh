#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it on localhost and creates the
# program's database and user. A second run reuses what the first made.
set -euo pipefail
DB_NAME=${PWFL_DB_NAME:-pwfl}
DB_USER=${PWFL_DB_USER:-pwfl}
DB_PASSWORD=${PWFL_DB_PASSWORD:-pwfl}
if ! command -v pg_ctlcluster >/dev/null 2>&1 || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
    pg_createcluster "$version" main >/dev/null
fi
pg_ctlcluster "$version" main start 2>/dev/null || true
for _ in $(seq 1 30); do
    pg_isready -q -h localhost && break
    sleep 1
done
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA -h localhost -c \"$1\"" 2>/dev/null || su postgres -c "psql -v ON_ERROR_STOP=1 -qtA -c \"$1\""; }
if [ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" != "1" ]; then
    psql_admin "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" != "1" ]; then
    psql_admin "CREATE DATABASE $DB_NAME OWNER $DB_USER"
fi
echo "PostgreSQL $version on localhost:5432, database $DB_NAME, user $DB_USER"
