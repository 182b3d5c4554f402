#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class path (target/classes, test-only ones in target/test-classes)
# and compiles the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/calnevex.ap_, generating the R classes of every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar/x" "$T/gen-r" "$T/assets"
mkdir -p "$T/aar/x" "$T/gen-r" "$T/assets" "$T/classes" "$T/test-classes"
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = main ] && [ -d "$d/res" ] || continue
    # aapt 10 (API 29) reads neither <id name=".."/> nor the API 31 attribute android:lStar;
    # a local attribute android_lStar keeps the styleable field name that androidx.core reads.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  done
done
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  "${res[@]}" -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/gen-r" -F "$T/calnevex.ap_"
# The checked-in R.java is the app's own; public.xml keeps aapt's ids equal to it.
rm "$T/gen-r/app/calnevex/R.java"
