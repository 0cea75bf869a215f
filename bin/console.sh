#!/usr/bin/env bash
# bin/console.sh start|stop: the provisioning console stand-in (stubs.console.ProvisioningConsole) on
# localhost:8090, data from stubs/console-data.properties, issued keys and billing log in var/console/;
# its OIDC token/introspect endpoints on https://localhost:8443 with a certificate for localhost made on
# first start (var/console/localhost.p12; var/console/truststore.p12 holds it for the web app's JVM).
# Compiles first when the classes are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p var/console
listening() { timeout 2 bash -c "exec 3<> /dev/tcp/127.0.0.1/$1" 2> /dev/null; }
pidfile=var/console.pid
storepass=pqconsole   # also in bin/webapp.sh (trust store)
case "${1:-}" in
start)
  if listening 8090; then echo "console: port 8090 already in use"; exit 0; fi
  [ -f target/classes/stubs/console/ProvisioningConsole.class ] || mvn -B -q compile
  if [ ! -s var/classpath-runtime.txt ] || [ pom.xml -nt var/classpath-runtime.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile=var/classpath-runtime.txt -DincludeScope=runtime
  fi
  if [ ! -s var/console/truststore.p12 ]; then
    rm -f var/console/localhost.p12
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
      -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore var/console/localhost.p12 -storepass $storepass
    keytool -exportcert -rfc -alias localhost -keystore var/console/localhost.p12 -storepass $storepass -file var/console/localhost.crt
    keytool -importcert -noprompt -alias localhost -file var/console/localhost.crt -storetype PKCS12 \
      -keystore var/console/truststore.p12 -storepass $storepass
  fi
  nohup java -cp "target/classes:$(cat var/classpath-runtime.txt)" stubs.console.ProvisioningConsole \
    8090 stubs/console-data.properties var/console 8443 var/console/localhost.p12 $storepass > var/console/console.log 2>&1 &
  echo $! > "$pidfile"
  for i in $(seq 1 60); do
    listening 8443 && { echo "console: up on http://localhost:8090/console and https://localhost:8443 (pid $(cat $pidfile))"; exit 0; }
    kill -0 "$(cat $pidfile)" 2>/dev/null || { echo "console: failed, see var/console/console.log"; exit 1; }
    sleep 1
  done
  echo "console: not listening after 60 s"; exit 1;;
stop)
  [ -f "$pidfile" ] && kill "$(cat $pidfile)" 2>/dev/null || true
  rm -f "$pidfile"; echo "console: stopped";;
*) echo "usage: $0 start|stop"; exit 2;;
esac
