#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that target/aars holds,
# puts their classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt, checks that the checked-in R.java keeps aapt's ids and tells Robolectric
# where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/aapt/gen
rm -rf "$out/aar" "$out/aapt" "$out/generated-sources/aapt"
mkdir -p "$out/aar" "$gen" "$out/generated-sources/aapt" "$out/classes" "$out/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # This aapt takes ids only as <item type="id"/>, and its framework has no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F "$out/aapt/resources.ap_" -J "$gen"

# Every id of the checked-in R.java must be the one aapt gave.
ids() { awk '/static final class/ { kind = $5 } match($0, /int [a-zA-Z_0-9]+ ?= ?0x[0-9a-f]+/) {
  line = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", line); print kind "." line }' "$1" | sort -u; }
drift=$(comm -23 <(ids src/main/java/com/obdalia/arengo/R.java) <(ids "$gen/com/obdalia/arengo/R.java"))
if [ -n "$drift" ]; then
  echo "R.java and aapt's ids differ (res/values/public.xml):" >&2
  echo "$drift" >&2
  exit 1
fi
rm "$gen/com/obdalia/arengo/R.java"
cp -r "$gen"/. "$out/generated-sources/aapt/"

here=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$out/aapt/resources.ap_
android_custom_package=com.obdalia.arengo
EOF
