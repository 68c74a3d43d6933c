#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes into target/classes, links the resources with Debian's aapt into
# target/thermal.ap_ (R sources in target/generated-sources/r), writes Robolectric's config and
# builds the stand-in native libraries of stubs/native into target/native.
set -euo pipefail
java_home=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/native $t/aar-x

res_args=()
packages=com.elbenex.seekware
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes -x 'META-INF/*'
    done
    # Debian's aapt rejects <id name=".."/> and format="" on android: attrs in declare-styleable.
    if [ -d "$dir/res/values" ]; then
      for f in "$dir"/res/values*/*.xml; do
        sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
               -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
               -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' "$f"
      done
    fi
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  fi
done

# Android's build jetifies AAR classes that still name the old support library (the video
# player's): android.support.v7.{app,view} become androidx.appcompat.{app,view}, names of equal
# length, so the bytes are swapped in place.
{ grep -rlZ --include='*.class' 'android/support/v7/' $t/classes || true; } | xargs -0 -r \
  env LC_ALL=C sed -i -e 's#android/support/v7/app/#androidx/appcompat/app/#g' -e 's#android/support/v7/view/#androidx/appcompat/view/#g'

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -S src/main/res \
  "${res_args[@]}" -J $t/generated-sources/r -F $t/thermal.ap_ --extra-packages "$packages"

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/thermal.ap_
PROPS

inc=(-I"$java_home/include" -I"$java_home/include/linux")
build_lib() { # build_lib NAME SOURCE [FLAGS]
  if [ ! -f $t/native/lib$1.so ] || [ "$2" -nt $t/native/lib$1.so ]; then
    gcc -shared -fPIC -O2 "${inc[@]}" ${3:-} "$2" -o $t/native/lib$1.so -lm -lpthread
  fi
}
build_lib seekusb stubs/native/seekcam.c -DSEEK_USB
build_lib seekspi stubs/native/seekcam.c -DSEEK_SPI
build_lib seekip stubs/native/seekip.c
build_lib yuvtools stubs/native/yuvtools.c
