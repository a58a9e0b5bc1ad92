#!/usr/bin/env bash
# Throwaway databases for the Trewa stand-in, both holding stubs/bd/trewa.sql:
#   PostgreSQL  jdbc:postgresql://127.0.0.1:55432/trewa  users trewa/trewa (holds role tr_r_usuario)
#                                                        and trewa_sinrol/trewa (same tables, no role)
#   MariaDB     jdbc:mysql://127.0.0.1:33306/trewa       user trewa/trewa (default role TR_R_USUARIO)
# Usage: bash stubs/bd/bd.sh start|stop. Everything lives in /tmp/trewa-bd, wiped on each start.
# Root installs missing server packages and runs the servers as postgres/mysql; a normal user
# needs the packages already installed and runs them as itself.
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
BASE=/tmp/trewa-bd
PGPORT=55432
MYPORT=33306
MYSOCK=$BASE/myrun/mariadb.sock
MYPID=$BASE/myrun/mariadb.pid
ROOT=false; [ "$(id -u)" = 0 ] && ROOT=true

as() { # as USER CMD...: run CMD as USER when root, else as ourselves
  local u=$1; shift
  if $ROOT; then runuser -u "$u" -- "$@"; else "$@"; fi
}
pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
mybin() { for b in /usr/sbin/mariadbd /usr/sbin/mysqld; do [ -x "$b" ] && { echo "$b"; return; }; done; }

install_missing() {
  local pkgs=()
  [ -n "$(pgbin)" ] && [ -x "$(pgbin)/initdb" ] || pkgs+=(postgresql)
  [ -n "$(mybin)" ] || pkgs+=(mariadb-server)
  [ ${#pkgs[@]} -eq 0 ] && return
  $ROOT || { echo "bd.sh: missing ${pkgs[*]}; install them as root first" >&2; exit 1; }
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${pkgs[@]}"
}

stop() {
  if [ -f $BASE/pg/postmaster.pid ] && [ -n "$(pgbin)" ]; then
    as postgres "$(pgbin)/pg_ctl" -D $BASE/pg -m fast -w stop >/dev/null 2>&1 || true
  fi
  if [ -f $MYPID ]; then
    local pid; pid=$(cat $MYPID)
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null || true
  fi
}

start_pg() {
  local bin; bin=$(pgbin)
  mkdir -p $BASE/pg $BASE/pgrun
  $ROOT && chown postgres: $BASE/pg $BASE/pgrun
  as postgres "$bin/initdb" -D $BASE/pg -E UTF8 --no-locale --auth-local=peer --auth-host=scram-sha-256 >/dev/null
  printf "listen_addresses = '127.0.0.1'\nport = %s\nunix_socket_directories = '%s'\n" $PGPORT $BASE/pgrun >> $BASE/pg/postgresql.conf
  as postgres "$bin/pg_ctl" -D $BASE/pg -l $BASE/pgrun/postgresql.log -w -t 30 start >/dev/null
  # The cluster's superuser is the OS user that ran initdb, reached over the socket by peer auth.
  as postgres "$bin/psql" -h $BASE/pgrun -p $PGPORT -d postgres -q -v ON_ERROR_STOP=1 <<'SQL'
CREATE ROLE trewa LOGIN PASSWORD 'trewa';
CREATE ROLE trewa_sinrol LOGIN PASSWORD 'trewa';
CREATE ROLE tr_r_usuario NOLOGIN;
GRANT tr_r_usuario TO trewa;
CREATE DATABASE trewa OWNER trewa;
SQL
  # The project binds numeric keys with setString in places: an implicit cast lets such a value
  # compare with a numeric column, so its SQL runs as written.
  as postgres "$bin/psql" -h $BASE/pgrun -p $PGPORT -d trewa -q -v ON_ERROR_STOP=1 \
    -c 'CREATE CAST (character varying AS numeric) WITH INOUT AS IMPLICIT'
  PGPASSWORD=trewa "$bin/psql" -h 127.0.0.1 -p $PGPORT -U trewa -d trewa -q -v ON_ERROR_STOP=1 -f "$HERE/trewa.sql" \
    -c 'GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA public TO trewa_sinrol' \
    -c 'GRANT USAGE ON ALL SEQUENCES IN SCHEMA public TO trewa_sinrol'
}

start_my() {
  local bin user=(); bin=$(mybin)
  mkdir -p $BASE/my $BASE/myrun
  if $ROOT; then chown mysql: $BASE/my $BASE/myrun; user=(--user=mysql); fi
  local opts=(--datadir=$BASE/my --lower-case-table-names=1 --character-set-server=utf8mb4 "${user[@]}")
  mariadb-install-db --no-defaults "${opts[@]}" --auth-root-authentication-method=socket \
    --auth-root-socket-user="$(id -un)" --skip-test-db >$BASE/myrun/install.log 2>&1
  setsid "$bin" --no-defaults "${opts[@]}" --bind-address=127.0.0.1 --port=$MYPORT --socket=$MYSOCK \
    --pid-file=$MYPID --log-error=$BASE/myrun/error.log </dev/null >/dev/null 2>&1 &
  for _ in $(seq 30); do
    mariadb-admin --no-defaults --socket=$MYSOCK -u"$(id -un)" status >/dev/null 2>&1 && break; sleep 1
  done
  local sql="CREATE DATABASE trewa; CREATE ROLE TR_R_USUARIO;"
  for h in % localhost 127.0.0.1; do
    sql+=" CREATE USER 'trewa'@'$h' IDENTIFIED BY 'trewa'; GRANT ALL PRIVILEGES ON trewa.* TO 'trewa'@'$h';"
    sql+=" GRANT TR_R_USUARIO TO 'trewa'@'$h'; SET DEFAULT ROLE TR_R_USUARIO FOR 'trewa'@'$h';"
  done
  mariadb --no-defaults --socket=$MYSOCK -u"$(id -un)" -e "$sql"
  # No binary type is common to both servers, and MariaDB's TIMESTAMP is 1970-2038 and zone-shifted.
  sed -e 's/BYTEA/LONGBLOB/g' -e 's/TIMESTAMP NULL/DATETIME(6) NULL/g' "$HERE/trewa.sql" |
    mariadb --no-defaults -h127.0.0.1 -P$MYPORT -utrewa -ptrewa trewa
}

wait_ready() {
  for _ in $(seq 30); do
    if PGPASSWORD=trewa "$(pgbin)/psql" -h 127.0.0.1 -p $PGPORT -U trewa -d trewa -tAc 'SELECT 1' >/dev/null 2>&1 &&
       mariadb --no-defaults -h127.0.0.1 -P$MYPORT -utrewa -ptrewa trewa -e 'SELECT 1' >/dev/null 2>&1; then
      return 0
    fi
    sleep 1
  done
  echo "bd.sh: servers not ready; logs in $BASE/pgrun and $BASE/myrun" >&2; exit 1
}

case "${1:-}" in
  start)
    install_missing
    stop
    rm -rf $BASE && mkdir -p $BASE && chmod 755 $BASE
    start_pg
    start_my
    wait_ready
    echo "PostgreSQL 127.0.0.1:$PGPORT and MariaDB 127.0.0.1:$MYPORT ready (database trewa)";;
  stop) stop;;
  *) echo "usage: bash $0 start|stop" >&2; exit 2;;
esac
