#!/bin/sh
# Builds the server, makes its keystores when they are absent, and starts it from the repo root.
#   ./start.sh                        the server, with settings.xml
#   ./start.sh hub [port]             the store hub stand-in (stubs/StoreHub.java), port 41001
#   ./start.sh wolt [port] [folder]   the Wolt merchant API stand-in (stubs/WoltApi.java), port 41443, folder orders
set -e
cd "$(dirname "$0")"
PASSWORD=KEYSTORE_PASSWORD_PLACEHOLDER
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ ! -f server.jks ] || [ ! -f serverTrustStore.jks ]; then
    rm -f server.jks serverTrustStore.jks
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost -keystore server.jks -storetype JKS -storepass $PASSWORD -keypass $PASSWORD
    keytool -exportcert -alias server -keystore server.jks -storepass $PASSWORD -file target/server.cer
    keytool -importcert -noprompt -alias server -file target/server.cer -keystore serverTrustStore.jks \
        -storetype JKS -storepass $PASSWORD
fi
CP="target/classes:$(cat target/classpath.txt)"
case "$1" in
    hub) shift; exec java -cp "$CP" stubs/StoreHub.java "$@" ;;
    wolt) shift; exec java -cp "$CP" stubs/WoltApi.java "$@" ;;
    *) exec java -Djavax.net.ssl.trustStore=serverTrustStore.jks -Djavax.net.ssl.trustStorePassword=$PASSWORD \
        -cp "$CP" AccuServerBase.ServerCore ;;
esac
