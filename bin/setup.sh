#!/usr/bin/env bash
# Setup for a tenant, run once the servers are up (bin/servers.sh start); safe to run again:
#   - the HBase schema (lib/configuration/hbase_schema.txt): shared PQ_NS tables and <TENANT>_PQ_NS tables
#   - the tenant's Unix user (for su) and its HDFS home /user/<tenant>
# Usage: bin/setup.sh <tenant>
set -euo pipefail
tenant=${1:?usage: $0 <tenant>}
cd "$(dirname "$0")/.."
id -u "$tenant" > /dev/null 2>&1 || useradd -m "$tenant"
# spark-submit runs the build as the tenant (su <tenant>): let it reach this folder
if ! su "$tenant" -c "test -r '$PWD/pom.xml'"; then
  d=$PWD; while [ "$d" != / ]; do chmod o+x "$d"; d=$(dirname "$d"); done
fi
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED \
  --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED \
  -cp "target/classes:$(cat target/classpath.txt)" bin/setup/Setup.java "$tenant"
