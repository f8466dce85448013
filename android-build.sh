#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml calls it in generate-sources.
#   explode: unpacks the AARs that Maven copied to target/aar (classes into target/classes,
#            Robolectric's test-only ones into target/test-classes, androidx ones for jarjar)
#   aapt:    compiles src/main/res with the AARs' resources into R sources and resources.ap_
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # jar-or-aar destination
    mkdir -p "$2"
    unzip -oq "$1" -d "$2"
}

case "$1" in
explode)
    rm -rf "$T/aar/x" "$T/aar/arch-jars"
    mkdir -p "$T/aar/arch-jars"
    for kind in main test; do
        out=$T/classes
        [ $kind = test ] && out=$T/test-classes
        for aar in "$T/aar/$kind"/*.aar; do
            name=$(basename "$aar" .aar)
            [ $kind = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
            unpack "$aar" "$T/aar/x/$kind/$name"
            for j in "$T/aar/x/$kind/$name"/classes.jar "$T/aar/x/$kind/$name"/libs/*.jar; do
                [ -f "$j" ] && unpack "$j" "$out"
            done
        done
    done
    for a in "$T/aar/arch"/*; do
        case "$a" in
            *.aar) unpack "$a" "$T/aar/x/arch/$(basename "$a" .aar)"
                   cp "$T/aar/x/arch/$(basename "$a" .aar)/classes.jar" "$T/aar/arch-jars/$(basename "$a" .aar).jar" ;;
            *.jar) cp "$a" "$T/aar/arch-jars/" ;;
        esac
    done
    rm -rf "$T/classes/META-INF"
    ;;
aapt)
    res=(-S src/main/res)
    packages=""
    for d in "$T/aar/x/main"/*/; do
        [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
        res+=(-S "$d/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    done
    mkdir -p "$T/generated-sources/aapt" "$T/android" "$T/test-classes/com/android/tools"
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
        --extra-packages "${packages#:}" \
        -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"
    # Robolectric's binary resource mode reads this file
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.garlatra.generic.iptvclient
PROPS
    ;;
esac
