#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds R and the resource APK with aapt.
# Called by Maven (generate-sources), after copy-dependencies has put the AARs in target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" && mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# androidx first, so that the support library's copies of shared classes win.
for aar in $(find "$T/aars" -name '*.aar' -path '*androidx*' | sort) $(find "$T/aars" -name '*.aar' ! -path '*androidx*' | sort); do
  name=$(basename "$aar" .aar)
  mkdir -p "$T/aar/$name"
  unzip -q -o "$aar" -d "$T/aar/$name"
  dest="$T/classes"
  case "$aar" in */androidx/test/*) dest="$T/test-classes" ;; esac
  if [ -f "$T/aar/$name/classes.jar" ]; then
    unzip -q -o "$T/aar/$name/classes.jar" -d "$dest"
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

res=(-S src/main/res)
for lib in appcompat-v7 recyclerview-v7 support-compat coordinatorlayout easypermissions; do
  d=$(ls -d "$T"/aar/"$lib"-*/res | head -n 1)
  res+=(-S "$d")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res[@]}" "${assets[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:pub.devrel.easypermissions \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
