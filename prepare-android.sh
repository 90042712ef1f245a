#!/bin/sh
# Called by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin has copied
# every AAR to target/aar-files/. Needs: aapt + android-framework-res (Debian), unzip (or jar).
#  1. unzips each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#  2. aapt (v1) over src/main/res + every AAR's res/ -> target/resources.ap_ (binary resources for
#     Robolectric) and R.java (target/generated-sources/r) for the app packages; every AAR package
#     gets a small R whose nested classes extend the app's (same ids, little to compile)
#  3. writes Robolectric's target/test-classes/com/android/tools/test_config.properties
set -eu
cd "$(dirname "$0")"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.brivofen.android.ottplayer              # package of src/main/AndroidManifest.xml
FULL_R=com.bulsat.android.bbox:androidx.leanback.widget   # more packages with a full R (same ids)
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$OLDPWD/$1"); fi; }

rm -rf $T/aar $T/src && mkdir -p $T/aar $T/classes
RES_ARGS="-S src/main/res"
LIB_PKGS=""
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unz "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" $T/classes; done
  if [ -d "$d/res" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
    # aapt2-only syntax that aapt v1 rejects: <id name=".."/>, and a format on a framework attr
    # inside declare-styleable ("Attribute android:alpha has already been defined")
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && LIB_PKGS="$LIB_PKGS $p"
done
rm -rf $T/aar-files    # copied afresh by maven-dependency-plugin on every build: no stale versions
rm -f $T/classes/module-info.class $T/classes/META-INF/MANIFEST.MF

# aapt v1 wants an id declared before "@id/x" refers to it (aapt2 does not): declare every @+id
mkdir -p $T/ids/values
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $T/aar/*/res 2>/dev/null | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'; echo '</resources>'; } > $T/ids/values/ids.xml
RES_ARGS="$RES_ARGS -S $T/ids"

R=$T/generated-sources/r
rm -rf $R && mkdir -p $R $T/test-classes/com/android/tools
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml $RES_ARGS \
  -I "$FRAMEWORK" --extra-packages "$FULL_R" -J $R -F $T/resources.ap_

APP_R=$R/$(echo $APP_PKG | tr . /)/R.java
TYPES=$(sed -n 's/^ *public static final class \([a-z_]*\) {.*/\1/p' "$APP_R")
sed -i 's/^\( *\)public static final class \([a-z_]*\) {/\1public static class \2 {/' "$APP_R"
for p in $(echo $LIB_PKGS | tr ' ' '\n' | sort -u); do
  f=$R/$(echo "$p" | tr . /)/R.java
  [ "$p" = "$APP_PKG" ] || [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$f"
done

B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$B/$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=$APP_PKG
PROPS
