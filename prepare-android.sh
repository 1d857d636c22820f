#!/usr/bin/env bash
# Android's build steps that Maven lacks, run in generate-sources: unpacks the AARs that Maven copied to
# target/aar (their classes onto the class paths), then links all resources with Debian's aapt into R.java
# for the app and each library, and into the resources APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/res" "$t/r" "$t/assets"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res" "$t/r" "$t/assets"
res=(-S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*/*.aar; do
  dir=$t/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in
    */test/*) unzip -qo "$dir/classes.jar" -d "$t/test-classes" ;;
    *)
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
      if [ -d "$dir/res" ]; then
        # aapt v1 knows no aapt2 shorthand <id name="x"/>
        sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
      fi ;;
  esac
done
cp -r "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/r" --extra-packages "$packages" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.dalrolio.app
PROPERTIES
