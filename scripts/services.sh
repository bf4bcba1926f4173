#!/usr/bin/env bash
# Installs what is missing from Debian's packages (as root) and starts what the program and its
# tests need: PostgreSQL (user "schedual", databases "schedual" and "schedual_test"), Redis, and
# the stubs/ stand-in of the remote servers on port 18090, answering from $STUB_DATA (default
# stubs/data.example.json).
set -e
cd "$(dirname "$0")/.."
need=()
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need+=(postgresql)
command -v redis-server >/dev/null || need+=(redis-server)
command -v curl >/dev/null || need+=(curl)
command -v node >/dev/null || need+=(nodejs)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q . || pg_createcluster "$version" main
pg_lsclusters -h | grep -q online || pg_ctlcluster "$version" main start
until pg_isready -q -h 127.0.0.1; do sleep 1; done
sql() { su postgres -c "psql -tAc \"$1\""; }
[ "$(sql "select 1 from pg_roles where rolname = 'schedual'")" = 1 ] || sql "create user schedual password 'schedual'"
for db in schedual schedual_test; do
  [ "$(sql "select 1 from pg_database where datname = '$db'")" = 1 ] || su postgres -c "createdb -O schedual $db"
done

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --dir /tmp

if ! curl -s http://127.0.0.1:18090/state >/dev/null; then
  nohup node stubs/server.js 18090 "${STUB_DATA:-stubs/data.example.json}" >/tmp/schedual-stub.log 2>&1 &
  until curl -s http://127.0.0.1:18090/state >/dev/null; do sleep 0.2; done
fi
echo "PostgreSQL, Redis and the stand-in are up"
