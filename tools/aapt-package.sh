#!/usr/bin/env bash
# Unzips each AAR that Maven copied, then runs Debian's aapt to make R for the app and for every
# AAR package, and the resource apk that Robolectric reads.
# Usage: aapt-package.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
AAPT=${AAPT:-aapt}; FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
unpack() { # $1 = folder of .aar files, $2 = where they go
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="$2/$(basename "$a" .aar)"
    [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$a")
  done
}
unpack "$out/aar-files" "$out/aars"
unpack "$out/test-aar-files" "$out/test-aars"
res=(); pkgs=()
for d in $(ls -d "$out"/aars/*/ | sort); do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$out/generated-sources/r" "$out/merged-assets" "$out/merged-manifest"
cp "$base/src/main/AndroidManifest.xml" "$out/merged-manifest/AndroidManifest.xml"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/merged-assets/"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$out/merged-assets" -I "$FRAMEWORK_RES" \
  -J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$extra"
