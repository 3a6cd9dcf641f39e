#!/usr/bin/env bash
# Build step: unpacks the AARs, puts their classes on the class paths and runs Debian's aapt over the
# app's and the AARs' resources, writing R for the app, for app.ui and for each library package,
# the resource APK, and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res) packages=app.ui
for file in $t/aars/*.aar; do
  name=$(basename "$file" .aar) aar=$t/aars/$name
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  dest=$t/classes
  [ "$name" = monitor ] && dest=$t/test-classes
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt 1 knows no <id> tag: the same id as an item
    { grep -rl '<id ' "$aar/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g'
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -A src/main/assets "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  --extra-packages "$packages"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $t/resources.ap_)
PROPS
