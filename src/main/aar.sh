#!/bin/bash
# Joins the support library AARs that Maven copied to target/aar: their classes.jar go to
# target/classes (androidx.test's to the test-only target/robolectric), their res and the app's
# res go through aapt, which writes the R sources and the resource package that Robolectric loads.
set -e
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/../.." && pwd)"
res=(-S "$base/src/main/res"); packages=""
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-exploded/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"
    case "$(basename "$aar")" in androidx.*) classes="$target/robolectric";; esac
    [ -f "$dir/classes.jar" ] && mkdir -p "$classes" && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages${packages:+:}$package"
    fi
done
mkdir -p "$target/generated-sources/r" "$target/robolectric/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/notesin.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/notesin.ap_" \
    "$base/src/main/AndroidManifest.xml" > "$target/robolectric/com/android/tools/test_config.properties"
