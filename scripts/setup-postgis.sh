#!/usr/bin/env bash
# Installs and starts PostgreSQL 15 with PostGIS 3 on localhost:5432 (user postgres, password
# postgres) and creates the database "routing" with postgis and the PostGIS 1.x names
# (legacy.sql, legacy_gist.sql) that the program's SQL uses. Run as root; safe to run twice.
set -euo pipefail
DB=${1:-routing}
CONTRIB=/usr/share/postgresql/15/contrib/postgis-3.3

if [ ! -f "$CONTRIB/legacy_gist.sql" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15-postgis-3
fi
pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
pg_ctlcluster 15 main start 2>/dev/null || true
until pg_isready -q -h localhost -p 5432; do sleep 1; done

run_psql() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
run_psql "-c \"ALTER USER postgres PASSWORD 'postgres'\""
if ! su postgres -c "psql -tA -c \"SELECT 1 FROM pg_database WHERE datname = '$DB'\"" | grep -q 1; then
  run_psql "-c \"CREATE DATABASE $DB\""
  run_psql "-d $DB -c \"CREATE EXTENSION postgis\""
  run_psql "-d $DB -f $CONTRIB/legacy.sql"
  run_psql "-d $DB -f $CONTRIB/legacy_gist.sql"
fi
echo "PostGIS database '$DB' ready on localhost:5432"
