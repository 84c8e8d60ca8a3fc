#!/bin/sh
# usage: aapt-package.sh TARGET_DIR MANIFEST APP_RES FRAMEWORK_APK
# R.java for the app and every AAR package, and the resource APK that Robolectric reads.
set -e
T=$1; MANIFEST=$2; APPRES=$3; FW=$4
S=""; P=""
for d in "$T"/aar/main/*.aar.x; do
  [ -d "$d" ] || continue
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P="$P${P:+:}$p"
done
mkdir -p "$T/generated-sources/r"
exec aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$MANIFEST" -S "$APPRES" $S ${P:+--extra-packages "$P"} -I "$FW" -F "$T/resources.ap_"
