#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has copied
# every AAR to target/aars: unpacks each, puts its jars into target/classes, and runs aapt over the
# app's res and assets and every AAR's res, writing R for the app and each library package and
# target/resources.ap_.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes
RES="-S ../src/main/res" PKGS=""
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml $RES -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" \
  -J r -F resources.ap_
