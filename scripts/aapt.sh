#!/usr/bin/env bash
# Unpacks the AAR packages that maven-dependency-plugin copied into target/aar (their classes into target/classes),
# then makes R (for the app, the plugin, mobile.modules and each AAR package with resources) and the resource
# package target/maxconfig.ap_ with Debian's aapt, from src/main/res and the unpacked AARs' res/ folders.
set -euo pipefail
target=${1:-target}
gen=$target/generated-sources/r
mkdir -p "$gen"
for f in "$target"/aar/*.aar; do
  d=${f%.aar}
  if [ ! -f "$d/classes.jar" ] || [ "$f" -nt "$d/classes.jar" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    mkdir -p "$target/classes" && unzip -q -o "$d/classes.jar" -d "$target/classes"
  fi
done
packages=com.cv.led.screen_share_plugin:com.evrebex.maxhub.mobile.modules
res_args=()
for aar in "$target"/aar/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages=$packages:$pkg
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/maxconfig.ap_" --auto-add-overlay \
  --extra-packages "$packages"
