#!/usr/bin/env bash
# bin/console.sh start|stop: the provisioning console stand-in (stubs.console.ProvisioningConsole) on
# localhost:8090, data from stubs/console-data.properties, issued keys and billing log in var/console/.
# Compiles first when the classes are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p var/console
listening() { timeout 2 bash -c "exec 3<> /dev/tcp/127.0.0.1/$1" 2> /dev/null; }
pidfile=var/console.pid
case "${1:-}" in
start)
  if listening 8090; then echo "console: port 8090 already in use"; exit 0; fi
  [ -f target/classes/stubs/console/ProvisioningConsole.class ] || mvn -B -q compile
  if [ ! -s var/classpath-runtime.txt ] || [ pom.xml -nt var/classpath-runtime.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile=var/classpath-runtime.txt -DincludeScope=runtime
  fi
  nohup java -cp "target/classes:$(cat var/classpath-runtime.txt)" stubs.console.ProvisioningConsole \
    8090 stubs/console-data.properties var/console > var/console/console.log 2>&1 &
  echo $! > "$pidfile"
  for i in $(seq 1 60); do
    listening 8090 && { echo "console: up on http://localhost:8090/console (pid $(cat $pidfile))"; exit 0; }
    kill -0 "$(cat $pidfile)" 2>/dev/null || { echo "console: failed, see var/console/console.log"; exit 1; }
    sleep 1
  done
  echo "console: not listening after 60 s"; exit 1;;
stop)
  [ -f "$pidfile" ] && kill "$(cat $pidfile)" 2>/dev/null || true
  rm -f "$pidfile"; echo "console: stopped";;
*) echo "usage: $0 start|stop"; exit 2;;
esac
