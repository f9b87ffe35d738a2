#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes where
# both class paths see them (target/classes), and runs aapt over the app's, Capacitor's and the
# AARs' res/ to make R.java, resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/aar-classes" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aapt" "$T/aar" "$T/aar-classes" "$T/assets" "$T/generated-sources/r" "$T/classes" \
    "$T/test-classes/com/android/tools"

res_dirs=()
packages=(com.getcapacitor.android)
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/aar-classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/> and androidx.core's <attr name="android:lStar"/>.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's/<id name="([^"]+)"/<item type="id" name="\1"/g' \
            -e 's/<attr name="android:lStar"/<attr format="float" name="lStar"/g' \
            -e 's/name="android:lStar"/name="lStar"/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
done
cp -r "$T/aar-classes/." "$T/classes/"
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"

# The framework-res.apk aapt links against (API 29) has no specialUse foreground service type;
# aapt gets a copy without it, Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --min-sdk-version 23 --target-sdk-version 34 \
    --extra-packages "$extra" \
    -M "$T/aapt/AndroidManifest.xml" \
    -S src/main/res -S "$CAP/res" "${res_dirs[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenlalor.epicentra
PROPS
