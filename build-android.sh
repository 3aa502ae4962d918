#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# links the app's and the AARs' resources with Debian's aapt into R.java and a resource APK,
# puts the AARs' classes on the class paths, writes Robolectric's test_config.properties and
# unpacks the H3 native library for this machine's arch.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for file in "$T/aar/$scope"/*.aar; do
    [ -f "$file" ] || continue
    name=$(basename "$file" .aar)
    aar="$T/aar/$scope/$name/"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      cp -r "$aar/res" "$T/aar-res/$name"
      # Debian's aapt wants <item type="id" name="x"/> where AARs write <id name="x"/>.
      find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$T/aar-res/$name")
    fi
    if [ -s "$aar/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$T/bleradar.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/bleradar.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valvavan.bleradar
PROPS

case "$(uname -m)" in
  aarch64|arm64) arch=linux-arm64 ;;
  *) arch=linux-x64 ;;
esac
mkdir -p "$T/h3-native"
cp "$(find "$T/h3-jar" -path "*$arch/*" -name 'libh3-java.so' | head -n 1)" "$T/h3-native/"
