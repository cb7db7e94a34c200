#!/usr/bin/env bash
# Unpacks each AAR (classes into the class output, resources for aapt) and makes R and the
# resource package with Debian's aapt, as the Android build would.
# Arguments: <folder of .aar files> <class output> <R source output> <resource package file>
set -euo pipefail
aars=$1; classes=$2; gen=$3; apk=$4
root=$(cd "$(dirname "$0")" && pwd)
work=$(dirname "$apk")/aars-unpacked
rm -rf "$work" "$gen"; mkdir -p "$work" "$classes" "$gen" "$(dirname "$apk")/assets"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || [ $? = 11 ]; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows no <id name="x"/> inside values files.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${res_args[@]}" \
  -J "$gen" --custom-package app.norvinia.mobile --extra-packages "$extra" -F "$apk"
