#!/usr/bin/env bash
# Android build steps without the Android SDK, run by Maven (exec-maven-plugin, generate-sources).
# In : target/aars/main/*.aar and target/aars/test/*.aar (maven-dependency-plugin)
# Out: AAR classes in target/classes (test-only ones in target/test-classes), R.java for the app
#      and the library packages in target/generated-sources/r, the resources APK
#      target/android/resources.ap_, and Robolectric's test_config.properties.
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
T="$BASE/target"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/android"
res_args=()
extra_pkgs=()
for aar in "$T"/aars/main/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$T/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  jars=()
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  for j in "${jars[@]}"; do unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
  # aapt1 cannot merge AndroidX resources with those of support 28.0.0: their classes only
  if [ -d "$dir/res" ] && [[ ! "$name" =~ ^androidx\. ]]; then res_args+=(-S "$dir/res"); fi
  # an R class for every library package whose classes use it
  pkg="$(manifest_package "$dir/AndroidManifest.xml")"
  if [ -n "$pkg" ] && [ ${#jars[@]} -gt 0 ]; then
    n=0
    for j in "${jars[@]}"; do
      n=$((n + $(unzip -p "$j" | LC_ALL=C grep -a -c -F "${pkg//./\/}/R\$" || true)))
    done
    if [ "$n" -gt 0 ]; then extra_pkgs+=("$pkg"); fi
  fi
done

# test-only AARs (androidx.test:monitor, ...): classes on the test class path only
for aar in "$T"/aars/test/*.aar; do
  name="$(basename "$aar" .aar)"
  [ -f "$T/aars/main/$name.aar" ] && continue
  dir="$T/aar/test-$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null || true; fi
  done
done

app_pkg="$(manifest_package "$MANIFEST")"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  --custom-package "$app_pkg" \
  --extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-build: R for $app_pkg and ${extra_pkgs[*]}"
