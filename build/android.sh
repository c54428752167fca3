#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run from pom.xml.
#   main: unpacks the app's AARs (classes into target/classes), then Debian's aapt makes R for the
#         app and every AAR with resources, and the resources apk that Robolectric loads.
#   test: unpacks the test AARs into target/test-classes and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar dir, $2 unpack dir, $3 classes dir, $4 dir of AARs to skip
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -n "${4:-}" ] && [ -e "$4/$name.aar" ]; then continue; fi
    rm -rf "$2/$name" && unzip -qo "$aar" -d "$2/$name"
    for jar in "$2/$name/classes.jar" "$2/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
  done
}

case "$1" in
main)
  unpack $T/aar/main $T/aar/main-x $T/classes
  args=() packages=()
  for d in $T/aar/main-x/*/; do
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither <id name> in values nor android:lStar (newer than its framework).
      find "$d/res" -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
        -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
      args+=(-S "$d/res")
    fi
  done
  mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $T/resources.ap_
  ;;
test)
  unpack $T/aar/test $T/aar/test-x $T/test-classes $T/aar/main
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixmeto.app
EOF
  ;;
esac
