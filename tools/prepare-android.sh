#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin has
# copied every AAR into target/aar-files/{main,test}/.
#  1. extracts each AAR's classes.jar and libs/*.jar into target/classes (main) or
#     target/test-classes (test), so that kotlinc, kapt, javac and surefire all see them;
#  2. copies each library res/ (adapting the few lines that API-29 framework-res / aapt v1 reject),
#     runs Debian's aapt to make R.java for the app and every library package, plus
#     target/resources.ap_ (binary resources for Robolectric);
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
T="$1"; B="$(cd "$T/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: run tools/install-apt.sh" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: run tools/install-apt.sh" >&2; exit 1; }
stamp="$T/.android-prepared"
# skip when nothing that feeds this step changed since the last run (pom = the AAR set, res, manifest, this script)
if [ -f "$stamp" ] && [ -z "$(find "$B/pom.xml" "$B/src/main/res" "$B/src/main/AndroidManifest.xml" "${BASH_SOURCE[0]}" -newer "$stamp" 2>/dev/null)" ]; then
  echo "prepare-android: up to date"; exit 0
fi
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-res"
# unzip each AAR copied by maven-dependency-plugin:copy-dependencies
rm -rf "$T/aars"
for scope in main test; do
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    # excludeScope does not narrow copy-dependencies: test = everything, so drop what main has
    [ "$scope" = test ] && [ -f "$T/aar-files/main/$(basename "$f")" ] && continue
    n=$(basename "$f" .aar); mkdir -p "$T/aars/$scope/$n"; unzip -qo "$f" -d "$T/aars/$scope/$n"
  done
done
extract() { # $1 = aar dir, $2 = destination
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # unzip exits 11 when an -x pattern matches nothing: that is fine
    unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
  done
}
for d in "$T"/aars/main/*/; do extract "$d" "$T/classes"; done
for d in "$T"/aars/test/*/; do [ -d "$d" ] && extract "$d" "$T/test-classes"; done

# android:lStar (API 31) is absent from Debian's API-29 framework-res.apk. androidx.core declares it in
# <declare-styleable name="ColorStateListItem"> as <attr name="android:lStar"/>, and its compiled code reads
# R.styleable.ColorStateListItem_android_lStar. Deleting the line breaks that field (NoSuchFieldError in
# ResourcesCompat.getColorStateList). Instead declare a local attr literally named "android_lStar": aapt
# then emits the same field name, pointing at an attribute that no XML can set, so androidx.core falls
# back to its own app:lStar exactly as it would on a pre-31 framework. Any other android:lStar line is dropped.
NEWATTR='android:(lStar)'
resargs=(); pkgs=()
for d in "$T"/aars/main/*/ "$T"/aars/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d"); rm -rf "$T/aar-res/$n"; cp -r "$d/res" "$T/aar-res/$n"
    { grep -rlE "$NEWATTR" "$T/aar-res/$n" || true; } | xargs -r sed -i -E \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' -e "/$NEWATTR/d"
    # aapt (v1) does not know the aapt2 shorthand <id name="x"/>; spell it the old way
    { grep -rl '<id name=' "$T/aar-res/$n" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    resargs+=(-S "$T/aar-res/$n")
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# the merged manifest: the one placeholder the manifest uses, filled as Android's build would
sed 's/\${packageName}/com.galranix.app/g' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" \
  -I "$FW" --extra-packages "$extra" --min-sdk-version 24 --target-sdk-version 34 \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# what Android's build plugin would generate beside R
printf 'package com.galranix.app;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = true;\n}\n' \
  > "$T/generated-sources/r/com/galranix/app/BuildConfig.java"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
P
touch "$stamp"
echo "prepare-android: $(ls -d "$T"/aars/main/*/ | wc -l) main AARs, ${#pkgs[@]} res packages"
