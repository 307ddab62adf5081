#!/usr/bin/env bash
# What the Android Gradle plugin does for the app, done for Maven (run by maven-antrun-plugin after
# maven-dependency-plugin copied the AARs to target/aars and target/test-aars): unpacks each AAR,
# puts its classes.jar on the class path (target/classes, or target/test-classes for the test AARs),
# compiles the app's res with every AAR's res into the R classes and a resource apk with Debian's
# aapt, and points Robolectric at the manifest and that apk.
# Usage: android-build.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
t=target

unpack() { # unpack AAR_DIR CLASSES_DIR
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # unzip exits with 1 on a warning, such as the empty classes.jar of fresco's soloader
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" || [ $? -eq 1 ]; fi
  done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes

# Debian's aapt knows the Android 10 framework: it rejects the <id name="..."/> shorthand and the
# android:lStar attribute (API 31) that the AARs' values declare.
res_args=() packages=()
for dir in $t/aars/*/; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  # An R class for each AAR whose code reads one, as R.txt lists
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.apk

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.altetia.pos
EOF
