#!/bin/sh
# Runs after dependency:copy-dependencies has copied every AAR to target/aar/<group>.<artifact>.aar
#  0) unzips each AAR into target/aar/<group>.<artifact>/
#  1) puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into target/classes
#  2) if src/main/AndroidManifest.xml exists: aapt builds R.java (app + every library package) and resources.ap_
# usage: android-prep.sh <basedir> [extra app package(s), colon separated] [build dir]
set -e
B=$(cd "${1:-.}" && pwd); T=${3:-$B/target}; EXTRA=$2
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes"
for a in "$T"/aar/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done
for d in "$T"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
done
M=$B/src/main/AndroidManifest.xml
[ -f "$M" ] || { echo "android-prep: no $M, skipping aapt"; exit 0; }
RES=""; PKGS=$EXTRA
for d in "$T"/aar/*/; do
  [ -d "${d}res" ] || continue
  RES="$RES -S ${d}res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && PKGS="${PKGS:+$PKGS:}$p"
done
APPRES=""; [ -d "$B/src/main/res" ] && APPRES="-S $B/src/main/res"
ASSETS=""; [ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
mkdir -p "$T/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay -M "$M" $APPRES $RES $ASSETS -I "$FW" \
  ${PKGS:+--extra-packages $PKGS} -J "$T/generated-sources/r" -F "$T/resources.ap_"
