#!/usr/bin/env bash
# build-res.sh TARGET_DIR — run by Maven (exec-maven-plugin, generate-sources).
# Compiles src/main/res + the res/ of every AAR listed in .aars/aars.txt (written by
# bootstrap-aars.sh) with Debian's aapt against Debian's framework-res.apk (API 29) into
# TARGET/resources.ap_ (Robolectric's android_resource_apk) and writes R.java for the app
# package and, via --extra-packages, for every AAR's package (the AARs' classes.jar lack R).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
[ -f .aars/aars.txt ] || { echo "build-res.sh: run ./bootstrap-aars.sh first" >&2; exit 1; }
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
args=(-S src/main/res)
pkgs=()
while read -r coord pkg dir; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkgs+=("$pkg")
done < .aars/aars.txt
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 26 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$extra"
# the project commits its own R.java (res/values/public.xml keeps its ids): drop aapt's copy
rm -f "$T/generated-sources/r/uk/brinodor/launcher/R.java"
