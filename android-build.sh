#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies put in target/aar (their
# classes.jar into target/classes, Robolectric's androidx.test ones into target/test-classes, the
# SDK modules' SAModuleProtocol service files merged, as each jar holds its own), has Debian's aapt
# make the R classes of the app and of each AAR's package, and resources.ap_, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x r
mkdir -p aar-x/META-INF/services r test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in aar/monitor-* | aar/espresso-*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$dir/classes.jar" -d "$out"
  for service in $(unzip -Z1 "$dir/classes.jar" 'META-INF/services/*' 2>/dev/null); do
    unzip -p "$dir/classes.jar" "$service" >> "aar-x/$service"
    echo >> "aar-x/$service"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
cp -r aar-x/META-INF classes
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$(realpath resources.ap_)
android_custom_package=com.garbetec.wlyd_flutter_template
PROPERTIES
