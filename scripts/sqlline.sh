#!/usr/bin/env bash
# Starts the driver in its JDBC host, sqlline 1.12.0 from Maven Central, against the local MariaDB
# of scripts/mariadb.sh. Extra arguments go to sqlline; the URL can be changed with URL=...
set -eu
cd "$(dirname "$0")/.."
[ -f target/mysql-jdbc.jar ] || mvn -q package -DskipTests
[ -d target/dependency ] || mvn -q dependency:copy-dependencies -DincludeScope=runtime
[ -f target/host/sqlline-1.12.0-jar-with-dependencies.jar ] || \
  mvn -q dependency:copy -Dartifact=sqlline:sqlline:1.12.0:jar:jar-with-dependencies -DoutputDirectory=target/host
scripts/mariadb.sh start >&2
URL=${URL:-"jdbc:mysql:Server=127.0.0.1;Port=${MARIADB_PORT:-3307};User=test;Password=test;Database=test;"}
CP=target/mysql-jdbc.jar:target/host/sqlline-1.12.0-jar-with-dependencies.jar
for jar in target/dependency/*.jar; do [ -f "$jar" ] && CP=$CP:$jar; done
exec java -cp "$CP" sqlline.SqlLine -d ValvoTo.MysqlDriver -u "$URL" -n test -p test "$@"
