#!/usr/bin/env bash
# Usage: resources.sh [build folder, default target]
# Resource step of the Maven build: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes), runs Debian's aapt to make
# com.bluefile.yun.R and the resource apk, gives each library package an R that reads the
# app's ids, and writes the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=${1:-$top/target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/tmp"

resdirs=()
packages=()
for f in "$t"/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$t/classes" -x 'META-INF/*'; done
    # aapt v1 rejects a format on an android: attribute inside a declare-styleable.
    [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec \
      sed -i -E 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g; s/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' {} +
  fi
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages+=("$p")
done
# Test-only AARs (androidx.test) go on the test class path alone.
for f in "$t"/aar-test-files/*.aar; do
  [ -f "$t/aar-files/$(basename "$f")" ] && continue
  d=$t/aar-test/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done

gen=$t/generated-sources/r.new
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" -J "$gen" --custom-package com.bluefile.yun \
  -F "$t/resources.ap_" 2>&1 | grep -v '^warning\|^\s*$' || true
[ -f "$t/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

app_r=$gen/com/bluefile/yun/R.java
sed -i 's/public static final class/public static class/' "$app_r"
kinds=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$app_r")
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$p" = com.bluefile.yun ] && continue
  dir=$gen/${p//.//}
  mkdir -p "$dir"
  {
    echo "package $p;"
    echo "public final class R {"
    for k in $kinds; do echo "  public static class $k extends com.bluefile.yun.R.$k {}"; done
    echo "}"
  } > "$dir/R.java"
done

rm -rf "$t/generated-sources/r"
mv "$gen" "$t/generated-sources/r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bluefile.yun
CONF
