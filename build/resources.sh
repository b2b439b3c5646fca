#!/usr/bin/env bash
# Unpacks the AARs onto the class path and builds R and the resource table with AAPT2
# (Debian's aapt cannot read these libraries' resources; see README). Called by the pom.
# Usage: resources.sh <target dir> <android-all jar>
set -euo pipefail
T=$1; ALL=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
AAR=$T/aar; RES=$T/res-compiled; GEN=$T/generated-sources/r
mkdir -p "$RES" "$GEN" "$T/classes"

# AAPT2 is an x86-64 binary; on Arm it runs under qemu-user with the amd64 cross libc.
AAPT2=$T/aapt2/aapt2
[ -x "$AAPT2" ] || { unzip -q -o "$T/aapt2/aapt2.jar" aapt2 -d "$T/aapt2"; chmod 755 "$AAPT2"; }
aapt2() {
  if [ "$(uname -m)" = x86_64 ]; then "$AAPT2" "$@"
  else qemu-x86_64 /usr/x86_64-linux-gnu/lib/ld-linux-x86-64.so.2 --library-path /usr/x86_64-linux-gnu/lib "$AAPT2" "$@"; fi
}

links=(); pkgs=()
for f in "$AAR"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$T/classes"; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    z=$RES/$(basename "$d").zip
    [ -f "$z" ] || aapt2 compile --dir "$d/res" -o "$z"
    links+=(-R "$z")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx.cardview.R is in the tree (src/main/java/androidx/cardview/R.java); its ids are kept below
    [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")
  fi
done

rm -f "$RES/app.zip"
aapt2 compile --dir "$ROOT/src/main/res" -o "$RES/app.zip"
links+=(-R "$RES/app.zip")

# The in-tree androidx/cardview/R.java fixes these ids: the table must give them exactly.
ids=$T/stable-ids.txt
awk '/static final class/ {type=$5} /public static final int [a-zA-Z_]* = / && type != "styleable" {
       name=$5; if (type == "style") gsub("_", ".", name);
       printf "com.drabevan.lc:%s/%s = 0x%08x\n", type, name, $7 }' "$ROOT/src/main/java/androidx/cardview/R.java" > "$ids"

assets=(); [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "com.drabevan.say.ui:com.drabevan.lclib:${pkgs[*]}")
aapt2 link -o "$T/resources.ap_" -I "$ALL" --manifest "$ROOT/src/main/AndroidManifest.xml" \
  "${links[@]}" --auto-add-overlay "${assets[@]}" --java "$GEN" --extra-packages "$extra" --stable-ids "$ids"

# What Robolectric reads to find the manifest and the resource table.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.drabevan.lc
P
