#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and makes R (app and libraries) and the resource
# package with Debian's aapt; writes the file Robolectric reads to find them.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res $t/generated-sources/r
resdirs=() ; packages=()
for aar in $t/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir=$t/aar-res/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not read three AAPT2-era constructs: rewrite them.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
            -e 's#android:lStar="[^"]*"##g; s#<attr name="android:lStar"/>##g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --custom-package net.zalsarix.app --extra-packages "$extra" \
    -F $t/resources.ap_
# core 1.9.0 names android:lStar, which aapt 1 does not know: give it the value of lStar.
for r in $(grep -rl 'ColorStateListItem_lStar' $t/generated-sources/r); do
    sed -i -E 's#^(\s*public static (final )?int ColorStateListItem_lStar ?= ?([^;]*);)#\1\n        public static final int ColorStateListItem_android_lStar = \3;#' "$r"
done
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=net.zalsarix.app
PROPS
