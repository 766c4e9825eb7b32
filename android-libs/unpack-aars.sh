#!/usr/bin/env bash
# Unpacks every AAR in $1/aars: its classes.jar into $1/classes (Kotlin module files kept, so
# top-level functions stay visible), its res/ into $1/aar-res/<name>/res with the two fixes aapt 1
# needs, and its manifest package into $1/aar-packages.txt.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar-res"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/aar-res/$name"
  rm -rf "$work"; mkdir -p "$work"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$work" 2>/dev/null || true
  if [ -f "$work/classes.jar" ]; then
    unzip -qq -o "$work/classes.jar" -d "$target/classes"
    rm "$work/classes.jar"
  fi
  if [ -d "$work/res" ]; then
    # aapt 1 rejects <id name="x"/>; the API 29 framework has no android:lStar.
    find "$work/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
    echo "$pkg $work/res" >> "$target/aar-packages.txt"
  else
    rm -rf "$work"
  fi
done
