#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# compiles the Android resources with Debian's aapt into R.java and target/res.apk, writes the
# config that Robolectric reads, and builds the native stand-in library under target/native.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g; s|<id name="\([^"]*\)"></id>|<item type="id" name="\1"/>|g' "$v"
    done
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/res.apk ${PKGS:+--extra-packages $PKGS}
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$B/$T/res.apk
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.almelio.saxophonesongmaster
CFG
if [ -d stubs/native ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o $T/native/libSuperpoweredExample.so stubs/native/*.c
fi
