#!/usr/bin/env bash
# Called by the build with Maven's target folder. Unpacks each AAR there, puts its classes on the
# class path (androidx.test's on the test class path only), makes R (ids kept constant) and the
# compiled resource package with Debian's aapt from the app's and the AARs' res/, and writes
# com/android/tools/test_config.properties, where Robolectric finds them.
set -euo pipefail
target=$(cd "$1" && pwd)
main=$(cd "$(dirname "$0")" && pwd)/src/main
res=(-S "$main/res")
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/test-aars/*.aar; do
  (cd "$target/test-classes" && unzip -p "$aar" classes.jar > "$aar.jar" && jar xf "$aar.jar")
done
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$main/assets" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.Prisanex.Bullsavia
PROPERTIES
