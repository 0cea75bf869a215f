#!/usr/bin/env bash
# Starts the IoT data collector in the background and returns:
#   bash lib/configuration/start_iot_datacollector.sh <server name> <class path> [<tenant>,<tenant>...]
# The web app runs it (CommonStrProcessor.exeStartIotDataCollector, data_collector_lib is the class
# path); its heartbeat finds the process in `ps x` by "SocketServer pq" and "java -classpath".
# The collector runs in the repository root, where it reads Config_<server name>.properties and
# lib/configuration/log4j.properties; its output goes to var/log/iot_datacollector.log.
cd "$(dirname "$0")/../.." || exit 1
mkdir -p var/log
JAVA_OPTS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/sun.nio.cs=ALL-UNNAMED --add-opens=java.base/sun.security.action=ALL-UNNAMED --add-opens=java.base/sun.util.calendar=ALL-UNNAMED"
nohup java -classpath "$2" $JAVA_OPTS com.ibm.iot.socket.SocketServer "$1" $3 >> var/log/iot_datacollector.log 2>&1 < /dev/null &
