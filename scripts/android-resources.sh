#!/usr/bin/env bash
# Does the Android Gradle plugin's part of the build with Debian's aapt: unpacks every AAR in
# target/aar and puts its classes on the class path, compiles Capacitor's ($1) and the AARs' resources
# with the app's manifest into R classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
capacitor=$1
target=$PWD/target
res=() packages=com.getcapacitor.android
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
    # Debian's aapt rejects <id name="x"/>.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S "$capacitor/res" "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -F "$target/resources.ap_" -A "$capacitor/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$capacitor/assets
android_custom_package=com.priretor
PROPS
