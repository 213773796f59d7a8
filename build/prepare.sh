#!/usr/bin/env bash
# Android's part of the build, run by Maven at generate-sources (pom.xml):
# unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes; the test AARs that Robolectric brings go to target/test-lib/classes), links
# src/main/res with the AARs' res/ through Debian's aapt, writes R.java for the app, the devices
# module and each AAR package with resources, and the resource apk that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p $t/aar-x $t/classes $t/test-lib $t/generated-sources/r $t/test-classes/com/android/tools

test_aars="monitor espresso-idling-resource"
res_args=()
packages=(com.sollator.zqxy)
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            case " $test_aars " in
                *" $name "*) unzip -qq -o "$dir/classes.jar" -d $t/test-lib/classes ;;
                *) unzip -qq -o "$dir/classes.jar" -d $t/classes ;;
            esac
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
    -I "$framework" \
    -J $t/generated-sources/r \
    -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanmenix.scp50
PROPS

# The stand-in for the native library "encrypt" (stubs/encrypt), built against the JDK's JNI headers
# into target/native, where surefire's java.library.path finds it.
if [ ! -f $t/native/libencrypt.so ] || [ stubs/encrypt/encrypt.c -nt $t/native/libencrypt.so ]; then
    java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    mkdir -p $t/native
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
        stubs/encrypt/encrypt.c -o $t/native/libencrypt.so
fi
