#!/bin/bash
# Rulat de Maven (generate-sources): pune clasele AAR-urilor pe class path-uri și face cu aapt
# APK-ul de resurse și clasele R ale pachetelor androidx.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/aapt && mkdir -p aar classes test-classes/com/android/tools generated-sources/aapt
read -r main < aar-main.txt || true
read -r all < aar-test.txt || true
res=() pkgs=()
for a in ${all//:/ }; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  if [[ ":$main:" == *":$a:"* ]]; then
    unzip -qo "$d/classes.jar" -x 'META-INF/*' -d classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  else
    unzip -qo "$d/classes.jar" -x 'META-INF/*' -d test-classes
  fi
done
sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/aapt \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
