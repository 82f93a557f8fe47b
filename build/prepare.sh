#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), fixes up their
# res for Debian's aapt, and runs aapt over the app's and the AARs' res: R.java into
# target/generated-sources/r, binary resources into target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
R_OUT=${R_OUT:-$T/generated-sources/r}
APK_OUT=${APK_OUT:-$T/resources.ap_}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes "$R_OUT" $T/test-classes/com/android/tools
RES_ARGS=()
PKGS=(com.selvetix.htkjtrip.corpfoundation com.selvetix.htkjtrip.share com.selvetix.htkjtrip.maplocation com.ctrip.ct.corpdebug)
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d $T/classes -x 'META-INF/*' 'module-info.class'
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    fi
    touch "$d/.done"
  fi
  case "$n" in com.android.support.*|android.arch.*) continue;; esac
  [ -f "$d/AndroidManifest.xml" ] && PKGS+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
done
# ids that library layouts use before declaring them
IDS=${IDS:-$T/ids}; mkdir -p $IDS/res/values
{ echo '<resources>'
  cat $T/aar/*/res/layout*/*.xml 2>/dev/null | grep -o '@+id/[A-Za-z0-9_]*' | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > $IDS/res/values/ids.xml
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$R_OUT" -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" -S $IDS/res "${ASSETS[@]}" -I $FW -F "$APK_OUT" \
  --extra-packages "$EXTRA"
[ -n "$NO_TEST_CONFIG" ] && exit 0
# the build reads src/main/java without the checked-in copy of a class that kapt generates itself (see README)
rm -rf $T/main-src && cp -rs "$PWD/src/main/java" $T/main-src && rm -f $T/main-src/com/selvetix/group/ui/activity/'CorpWebViewActivity$$ARouter$$Autowired.java'
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$APK_OUT
android_custom_package=com.selvetix.htkjtrip
PROPS
