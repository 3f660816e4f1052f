#!/bin/bash
# Unpacks each AAR that Maven copied to target/aars, puts its classes in target/classes
# and makes R (for com.fenrora and every AAR's package) and the resources apk with one aapt call.
set -e
T=${1:-target}
classes() { unzip -qo "$1" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; }
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/assets
res=(); pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then classes "$j"; fi; done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)"
