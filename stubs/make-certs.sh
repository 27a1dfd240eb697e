#!/bin/sh
# Stands in for the app's REST backend's certificate: one self-signed key pair for app.example, media-host.example,
# chat.example and xmpp.example, in a PKCS12 keystore, a truststore, and PEM files (for Prosody). Skips when present.
set -e
dir=${1:-target/standin}
mkdir -p "$dir"
if [ ! -f "$dir/standin.jks" ]; then
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:media-host.example,dns:chat.example,dns:xmpp.example,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$dir/standin.jks" -storepass changeit -keypass changeit
fi
if [ ! -f "$dir/standin.crt" ]; then
  keytool -exportcert -rfc -alias standin -keystore "$dir/standin.jks" -storepass changeit -file "$dir/standin.crt"
fi
if [ ! -f "$dir/trust.jks" ]; then
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 -keystore "$dir/trust.jks" -storepass changeit
fi
if [ ! -f "$dir/standin.key" ]; then
  openssl pkcs12 -in "$dir/standin.jks" -passin pass:changeit -nocerts -nodes 2>/dev/null | openssl pkey -out "$dir/standin.key"
  chmod 644 "$dir/standin.key"
fi
