#!/bin/bash
# Build step (generate-sources): unpacks the AARs, makes R with Debian's aapt, and gathers the
# sources (src/main/java and stubs/) in target/app-src.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar, $2 folder its classes go to
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$1" -d "$d"
    # aapt 1 reads ids only as <item type="id">
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2"
  return 0
}

mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"
RES=() PACKAGES=core
for a in "$T"/aars/*.aar; do
  unpack "$a" "$T/classes"
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PACKAGES+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
for a in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

rm -rf "$T/app-src"
mkdir -p "$T/app-src"
cp -r src/main/java/. "$T/app-src/"
[ -d stubs ] && cp -r stubs/. "$T/app-src/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/app-src" --extra-packages "$PACKAGES" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=yo.app
EOF
