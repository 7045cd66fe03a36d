#!/usr/bin/env bash
# make.sh TARGET_DIR — builds what the stand-ins of stubs/ serve, under TARGET/stubs: the stand-in
# server's TLS key and the trust store that the app's JVM is given, the small real APKs that the
# catalog names (made with aapt from apk/AndroidManifest.xml, signed with apksigner), and a fresh
# copy of the data files, which the server reads on each request (edit that copy to publish).
set -euo pipefail
cd "$(dirname "$0")"
O=${1:-../target}/stubs
mkdir -p "$O/apk"
cp accounts.json catalog.json "$O/"
hosts=SAN=dns:api.acme.example,dns:apps.acme.example,dns:account.acme.example
if [ ! -f "$O/trust.jks" ]; then
  keytool -genkeypair -keystore "$O/server.p12" -storetype PKCS12 -storepass stubpass -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.acme.example -ext "$hosts" >/dev/null 2>&1
  keytool -exportcert -keystore "$O/server.p12" -storepass stubpass -alias server -file "$O/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$O/trust.jks" -storepass changeit -alias acme -file "$O/server.crt" >/dev/null 2>&1
fi
[ -f "$O/signing.p12" ] || keytool -genkeypair -keystore "$O/signing.p12" -storetype PKCS12 -storepass android \
  -alias acme -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Acme Developer" >/dev/null 2>&1
# file package versionCode versionName
while read -r file pkg code name; do
  [ -f "$O/apk/$file" ] && continue
  aapt package -f -M apk/AndroidManifest.xml --rename-manifest-package "$pkg" --version-code "$code" \
    --version-name "$name" -I /usr/share/android-framework-res/framework-res.apk -F "$O/unsigned.apk"
  zipalign -f 4 "$O/unsigned.apk" "$O/aligned.apk"
  apksigner sign --v4-signing-enabled false --ks "$O/signing.p12" --ks-pass pass:android \
    --out "$O/apk/$file" "$O/aligned.apk"
done <<'LIST'
notes-2.0.0.apk com.acme.notes 1 2.0.0
notes-2.1.0.apk com.acme.notes 2 2.1.0
chess-1.4.apk com.acme.chess 14 1.4
beta-0.9.apk com.acme.beta 9 0.9
launcher-1.1.0.apk uk.brinodor.launcher 5 1.1.0
LIST
rm -f "$O"/unsigned.apk "$O"/aligned.apk
