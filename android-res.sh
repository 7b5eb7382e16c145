#!/bin/sh
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aars (main)
# and target/test-aars (test-only). It
#  1. unzips each AAR and extracts its classes.jar (+ libs/*.jar) into target/classes
#     (test-only AARs into target/test-classes) => on the compile/test classpath;
#  2. runs aapt (v1): R.java for the app + every library package that has resources,
#     and the binary resources apk target/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -eu
B=$(pwd)
T=$B/target
# unzip is much faster than one JVM per archive; the JDK's jar is the fallback
if command -v unzip >/dev/null 2>&1; then UNZIP="unzip -qo"; else UNZIP="${JAR:-jar} xf"; fi
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"

# explode <aar> into target/aar/<name>/ and extract its jars into <classes dir>
explode() {
  d="$T/aar/$(basename "$1" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && $UNZIP "$1")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && $UNZIP "$j"); fi
  done
}
for a in "$T"/test-aars/*.aar; do [ -f "$a" ] && explode "$a" "$T/test-classes"; done
rm -rf "$T/aar"/*

RES=""; PKGS=""
for a in "$T"/aars/*.aar; do
  explode "$a" "$T/classes"
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    # aapt v1 only knows <item type="id" .../>, not <id .../>; API-29 framework-res has no
    # android:lStar (androidx.core >= 1.7): declare a local attr instead, so that
    # R.styleable.ColorStateListItem_android_lStar still exists for androidx.core's code
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$PKGS:" in *":$p:"*) ;; *) PKGS="$PKGS:$p";; esac
  fi
done

ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOP
