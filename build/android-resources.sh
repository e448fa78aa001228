#!/usr/bin/env bash
# Android part of the Maven build, run by maven-antrun-plugin in generate-sources, right after
# maven-dependency-plugin copied every AAR (transitive ones too) to target/aar-files/{main,test}:
#  1. jetifies them (android.support.* -> androidx.*; androidx AARs pass through unchanged),
#  2. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs such as
#     androidx.test:monitor into target/test-classes): Maven puts no AAR on a class path, but
#     kotlinc, javac and surefire all see the output directories,
#  3. runs Debian's aapt (v1) over the app's res/ plus every AAR's res/ (--auto-add-overlay),
#     writing R.java for the app package and for each library package that library code reads
#     an R class of, and the resource APK target/android/resources.ap_,
#  4. writes com/android/tools/test_config.properties, which makes Robolectric (binary resources,
#     its default) load that APK.
# Usage: android-resources.sh BASEDIR TARGETDIR APP_PACKAGE [APP_R_PACKAGES]   (JETIFIER_CP set by the pom)
#  APP_R_PACKAGES: the app's own packages (colon-separated) whose code reads a bare R of its package
set -euo pipefail

base=$1 target=$2 app_pkg=$3 app_r=${4:-}
: "${JETIFIER_CP:?set by the pom: the class path of jetifier-processor}"
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$aapt" >/dev/null || { echo "no aapt: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "no $framework: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "no unzip: apt-get install unzip" >&2; exit 1; }

work=$target/android
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/jetified" "$work/aar" "$gen" "$target/classes" "$target/test-classes"
# take this build's copies; moved away, so that the next build copies a fresh set (no stale versions)
mv "$target/aar-files" "$work/aar-files"

# 1. jetify, all AARs in one JVM (Jetify.java runs from source: java 11+)
pairs=()
for f in "$work"/aar-files/*/*.aar; do
  scope=$(basename "$(dirname "$f")")
  mkdir -p "$work/jetified/$scope"
  pairs+=("$f" "$work/jetified/$scope/$(basename "$f")")
done
[ ${#pairs[@]} -gt 0 ] || { echo "no AARs in $work/aar-files" >&2; exit 1; }
java -cp "$JETIFIER_CP" "$base/build/Jetify.java" "${pairs[@]}"
t_jetify=$SECONDS

# 2. unpack
res=() libpkgs=()
for f in "$work"/jetified/*/*.aar; do
  scope=$(basename "$(dirname "$f")")
  d=$work/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  [ "$scope" = main ] || continue
  if [ -d "$d/res/values" ]; then
    # aapt v1 knows no <id name=".."/> shorthand (lifecycle 2.3+, savedstate 1.1+ use it)
    sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkg=$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ]; then libpkgs+=("$pkg"); fi
done
# AARs ship no R classes (the app build makes them): one for each library package that some
# library class reads (androidx/appcompat/R$styleable, ...)
# (a match may start with the constant pool's length byte: compare ends only)
refs=$(grep -rhoaE '[A-Za-z0-9_/]+/R\$[a-z]+' --include='*.class' "$target/classes" |
       sed 's#\$.*##' | sort -u || true)
pkgs=()
for p in $(printf '%s\n' "${libpkgs[@]}" | sort -u); do
  if [ "$p" != "$app_pkg" ] && grep -q "${p//.//}/R\$" <<<"$refs"; then pkgs+=("$p"); fi
done
t_unpack=$SECONDS

# 3. aapt: the app's res/ first (first match wins), the libraries' res/ as overlays after it
app=(-S "$base/src/main/res")
if [ -d "$base/src/main/assets" ]; then app+=(-A "$base/src/main/assets"); fi
extra=$(IFS=:; echo "${pkgs[*]}")
extra=${app_r:+$app_r${extra:+:}}$extra
"$aapt" package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" "${app[@]}" "${res[@]}" \
  -I "$framework" -J "$gen" -F "$work/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
echo "aapt: $(( ${#res[@]} / 2 )) library res/ dirs; R classes for $app_pkg ${app_r//:/ } ${pkgs[*]}"
echo "time: jetify ${t_jetify}s, unpack $((t_unpack - t_jetify))s, aapt $((SECONDS - t_unpack))s"

# 4. Robolectric: binary resources from that APK
mkdir -p "$target/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$work/resources.ap_"
  if [ -d "$base/src/main/assets" ]; then echo "android_merged_assets=$base/src/main/assets"; fi
  echo "android_custom_package=$app_pkg"
} > "$target/test-classes/com/android/tools/test_config.properties"
