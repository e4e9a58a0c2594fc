#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every
# resolved AAR into target/aar/. Does two things:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes, so they are on the compile and test class paths.
#  2. aapt: R.java for the app and for every library with resources, and the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r

for a in $T/aar/*.aar; do
  rm -rf "${a%.aar}" && unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "${a%.aar}" 2>/dev/null || true
done
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d $T/classes
done
# *.kotlin_module of Kotlin-1.9-built AARs (androidx.test:monitor) would make the Kotlin 1.2 compiler fail
rm -f $T/classes/META-INF/*.kotlin_module

res=(-S src/main/res)          # app first: leftmost -S wins, the rest are overlays
pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a library needs its own R class only if its R.txt is non-empty
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.ap_
