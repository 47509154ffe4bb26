#!/usr/bin/env bash
# Maven's generate-sources step: puts the classes of the AARs that Maven copied into target/aar on
# the class paths, links all resources with Debian's aapt against framework-res.apk, and writes the
# test config through which Robolectric finds the linked resources and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-unpacked target/generated-sources/aapt
mkdir -p target/aar-unpacked target/classes target/test-classes/com/android/tools target/generated-sources/aapt target/aapt
resources=() packages=()
for aar in target/aar/*/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs (test scope) go to the test classes only.
  case "$aar" in */test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ "$classes" = target/classes ] && [ -d "$dir/res" ] || continue
  # aapt v1 does not know aapt2's <id name="x"/>.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  resources+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${resources[@]}" -I "$framework" -J target/generated-sources/aapt \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F target/aapt/resources.apk
# The libraries' R classes; the app's own R is src/main/java/io/nordeza/transcof/R.java.
javac -nowarn --release 17 -d target/classes $(find target/generated-sources/aapt -name '*.java')
printf 'android_resource_apk=%s\nandroid_custom_package=io.nordeza.transcof\n' \
  "$PWD/target/aapt/resources.apk" > target/test-classes/com/android/tools/test_config.properties
