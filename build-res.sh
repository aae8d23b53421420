#!/bin/bash
# Run by pom.xml (generate-sources): unpacks the support AARs' classes into the class output and
# makes R and the resource package with Debian's aapt, then points Robolectric at that package.
set -e
cd "$(dirname "$0")"
T=${1:-$PWD/target}
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" src/main/assets
S=(); P=()
for f in "$T"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in "$T"/aar-test/*.aar; do   # test-only AARs (androidx.test): classes for the tests
  [ -f "$T/aar/$(basename "$f")" ] && continue
  unzip -p "$f" classes.jar > "$T/t.jar" && unzip -qo "$T/t.jar" -d "$T/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${P[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bribenor.kindergarten
P
