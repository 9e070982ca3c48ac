#!/usr/bin/env bash
# Runs aapt over the app's manifest and res/ with each AAR's res/ as an overlay: yo.app.R and the
# libraries' R classes, the resource APK, and Robolectric's test_config.properties pointing at them.
set -euo pipefail
main=$(cd "$1" && pwd); libs=$2; target=$3
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(); pkgs=()
while read -r name pkg; do
  args+=(-S "$libs/aar-res/$name"); pkgs+=("$pkg")
done < "$libs/aar-packages.txt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -S "$main/res" -A "$main/assets" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$main/assets
android_custom_package=yo.app
PROPS
