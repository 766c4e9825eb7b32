#!/usr/bin/env bash
# Links the app's manifest, res/ and assets/ with every AAR's res/ through Debian's aapt: writes
# R.java for the app and each library package, the resource package (.ap_) and the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1; target=$2; libs=$3
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(); pkgs=()
while read -r pkg res; do args+=(-S "$res"); pkgs+=("$pkg"); done < "$libs"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/app.ap_
android_custom_package=com.talrolor.mobiledance
PROPS
