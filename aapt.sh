#!/usr/bin/env bash
# Unpacks the support library AARs and runs aapt over the app's and their resources.
# $1 = the build folder (target by default).
set -e
cd "$(dirname "$0")"
t=${1:-target}
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  n=$t/aar/$(basename "$a" .aar); mkdir -p "$n"; unzip -qo "$a" -d "$n"
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d "$t/classes" -x 'META-INF/*'
  [ -d "$n/res" ] && res+=(-S "$n/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/classes/resources.ap_"
