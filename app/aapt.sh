#!/usr/bin/env bash
# Resource step: compiles the AARs' res and the app's res with Debian's aapt2, links them against the framework
# resources into one resources apk, generates R for the app and every library package, and writes
# com/android/tools/test_config.properties so that Robolectric finds the manifest and the resources apk.
# Usage: aapt.sh <root> <aar dir> <target dir> <test classes dir>
set -euo pipefail
root=$(cd "$1" && pwd) aars=$2 target=$3 testclasses=$4
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
work=$target/aapt2
mkdir -p "$work" "$target/generated-sources/r" "$testclasses/com/android/tools"
links=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -d "$dir/res" ] || continue
  [ -f "$work/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$work/$name.zip"
  links+=(-R "$work/$name.zip")
done
rm -f "$work/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.elbebex.driver | paste -sd: -)
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest "$manifest" \
  --min-sdk-version 21 --target-sdk-version 30 --auto-add-overlay --no-version-vectors \
  --custom-package com.elbebex.driver --extra-packages "$extra" \
  --java "$target/generated-sources/r" "${links[@]}" -R "$work/app.zip"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.elbebex.driver
PROPS
