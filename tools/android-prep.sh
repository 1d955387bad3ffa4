#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes into target/classes, the test-only
# ones into target/test-classes) and links src/main/res with their resources through Debian's aapt
# into target/generated-sources/r (R.java) and target/resources.ap_.
set -euo pipefail
fw="$1"; t=target; un="$t/aar"
mkdir -p "$un" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=()
for aar in "$t"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d="$un/$n"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  dest="$t/test-classes"; [ -f "$t/aars/main/$n.aar" ] && dest="$t/classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  [ "$dest" = "$t/classes" ] || continue
  if [ -d "$d/res" ]; then
    # This aapt rejects <id name="x"/> inside <resources>; the item form means the same.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)[^/]*\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
