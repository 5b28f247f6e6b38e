#!/bin/sh
# Stand-in key material for the bank connection (the bank's own certificates can't be had).
# Makes every key store of the mutual-TLS link, with the passwords of keys.properties:
#   src/main/res/raw/server1.bks     app trust store (BKS): the server certificate, alias "server"
#   src/main/res/raw/client.bks      app key store (BKS): the client key and certificate, alias "client"
#   stubs/bank-server/server.p12     stand-in server (PKCS12): its key and certificate, alias "server",
#                                    and the client certificate it accepts, alias "client"
# The server certificate is issued to the fixed name App.verifyHost checks, "mobile.service.example"
# (CN and DNS subject alternative name). Both certificates are self-signed RSA 2048 / SHA256withRSA.
# Tools: the JDK's keytool; BKS comes from the BouncyCastle provider jar (BCPROV, by default
# bcprov-jdk18on-1.86 from the local Maven repository).
# Run from anywhere: sh stubs/tls/make-keys.sh
set -eu
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
BCPROV=${BCPROV:-$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar}
prop() { sed -n "s/^$1=//p" "$here/keys.properties"; }
trustPass=$(prop keys.4)
clientPass=$(prop keys.7)
serverPass=$(prop server)
bc="-provider org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath $BCPROV"

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 9999 \
    -dname "CN=mobile.service.example" -ext san=dns:mobile.service.example \
    -storetype PKCS12 -keystore "$work/server.p12" -storepass "$serverPass" -keypass "$serverPass"
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 9999 \
    -dname "CN=mobile client" -ext eku=clientAuth \
    -storetype PKCS12 -keystore "$work/client.p12" -storepass "$clientPass" -keypass "$clientPass"
keytool -exportcert -alias server -keystore "$work/server.p12" -storepass "$serverPass" -file "$work/server.cer"
keytool -exportcert -alias client -keystore "$work/client.p12" -storepass "$clientPass" -file "$work/client.cer"

mkdir -p "$root/src/main/res/raw"
rm -f "$root/src/main/res/raw/server1.bks" "$root/src/main/res/raw/client.bks" "$root/stubs/bank-server/server.p12"
# app side: trust store with the server certificate, key store with the client key
keytool -importcert -noprompt -alias server -file "$work/server.cer" \
    -storetype BKS $bc -keystore "$root/src/main/res/raw/server1.bks" -storepass "$trustPass"
keytool -importkeystore -noprompt -srcalias client -srckeystore "$work/client.p12" -srcstoretype PKCS12 \
    -srcstorepass "$clientPass" -destalias client -destkeystore "$root/src/main/res/raw/client.bks" \
    -deststoretype BKS $bc -deststorepass "$clientPass" -destkeypass "$clientPass"
# stand-in side: its own key, and the client certificate as the one it trusts
cp "$work/server.p12" "$root/stubs/bank-server/server.p12"
keytool -importcert -noprompt -alias client -file "$work/client.cer" \
    -storetype PKCS12 -keystore "$root/stubs/bank-server/server.p12" -storepass "$serverPass"
