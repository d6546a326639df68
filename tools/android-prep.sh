#!/usr/bin/env bash
# Maven's `initialize` step for the Android side (see pom.xml): Capacitor's sources from npm, the AARs'
# classes.jar for the class path, and aapt's R classes and resource package for Robolectric.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target
aars=$out/aar
framework=/usr/share/android-framework-res/framework-res.apk
cd "$root"

[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main

mkdir -p "$aars/jars" "$aars/x"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    x=$aars/x/$name
    if [ ! -d "$x" ]; then
        mkdir -p "$x" && (cd "$x" && unzip -qo "$aar")
        # aapt1 reads neither the API-31 attribute in core's values.xml nor the <id/> tag
        [ -f "$x/res/values/values.xml" ] && sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' "$x/res/values/values.xml"
    fi
    if [ -f "$x/classes.jar" ]; then cp "$x/classes.jar" "$aars/jars/$name.jar"
    else (cd "$x" && mkdir -p empty && jar cf "$aars/jars/$name.jar" -C empty .); fi
    for lib in "$x"/libs/*.jar; do [ -f "$lib" ] && cp "$lib" "$aars/jars/$name-$(basename "$lib")"; done
done

# Every library with resources gets its R class from one aapt run: the same ids, the app's res first.
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for x in "$aars"/x/*; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -s "$x/R.txt" ] && packages=$packages:$pkg
    [ -d "$x/res" ] && res+=(-S "$x/res")
done
rm -rf "$out/generated-sources/r" "$out/assets" && mkdir -p "$out/generated-sources/r" "$out/assets" "$out/robolectric"
cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay --debug-mode --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" -I "$framework" \
    --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/robolectric/resources.ap_"

cfg=$out/generated-test-resources/robolectric/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/robolectric/resources.ap_
android_custom_package=com.garvano.driver
PROPS
