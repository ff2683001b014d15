#!/usr/bin/env bash
# Builds the plug-in, then runs Keycloak 26.7.4 in dev mode on http://localhost:8080 with it, the
# bsbu realm (realm/bsbu-realm.json) and the Azure Communication Services stand-in from stubs/.
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-26.7.4
mvn -B -q package -DskipTests
[ -d $KC ] || mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:26.7.4:zip -DoutputDirectory=target
cp target/providers/*.jar $KC/providers/
mkdir -p $KC/data/import && cp realm/bsbu-realm.json $KC/data/import/

java stubs/AcsEmailStub.java 9443 target/acs-stub &
STUB=$!
trap 'kill $STUB' EXIT
until [ -f target/acs-stub/localhost.pem ]; do kill -0 $STUB; sleep 1; done

KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin $KC/bin/kc.sh start-dev --import-realm \
  --truststore-paths=target/acs-stub/localhost.pem \
  --spi-email-sender--default--acs-connection-string="endpoint=https://localhost:9443/;accesskey=bG9jYWwtc3RhbmQtaW4="
