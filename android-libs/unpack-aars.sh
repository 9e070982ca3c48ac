#!/usr/bin/env bash
# Unpacks each AAR in target/aars: classes.jar (and libs/*.jar) into target/classes,
# res/ into target/aar-res/<name>, and writes the manifest packages to target/aar-packages.txt.
set -euo pipefail
target=$1
cd "$target"
[ -f aar-packages.txt ] && [ aar-packages.txt -nt aars ] && exit 0
rm -rf aar-res aar-tmp && mkdir -p classes aar-res aar-tmp
: > aar-packages.txt.new
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=aar-tmp/$name
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d classes -x 'META-INF/*'
  # Kotlin finds top-level functions and extensions (viewModelScope, ...) through these
  [ -f "$tmp/classes.jar" ] && { unzip -q -o "$tmp/classes.jar" 'META-INF/*.kotlin_module' -d classes 2>/dev/null || true; }
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d classes -x 'META-INF/*'; done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mv "$tmp/res" "aar-res/$name"
    # aapt v1 does not read <id name="x"/> in values
    { grep -rl '<id name=' "aar-res/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    echo "$name $pkg" >> aar-packages.txt.new
  fi
done
rm -rf aar-tmp
mv aar-packages.txt.new aar-packages.txt
