#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar/{main,test} on the class paths and builds the
# resources with Debian's aapt: R.java for the app and each library, and target/resources.apk,
# which Robolectric loads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
base=$1
t=$base/target
x=$t/aar-x
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=() pkgs=()
for kind in main test; do
  [ "$kind" = main ] && out=$t/classes || out=$t/test-classes
  for aar in "$t"/aar/$kind/*.aar; do
    d=$x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && { unzip -qqo "$j" -x "META-INF/MANIFEST.MF" -d "$out" 2>/dev/null || [ $? -eq 11 ]; }
      done
      if [ -d "$d/res" ]; then
        # aapt1 reads neither <id name="x"/> nor android:lStar (API 31).
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
      fi
    fi
    if [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=pl.weltetec.companion
P
