#!/bin/bash
# Unpacks the Android libraries (AARs, the viewpagerindicator apklib), puts their classes on the class path
# and links all resources with Debian's aapt: R for the app and each library, and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/generated-sources/r $T/android-libs/unpacked
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/android-libs/unpacked
res=(); pkgs=()
for aar in $T/android-libs/*.aar $T/android-test-libs/*.aar; do
    dir=$T/android-libs/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$T/classes
    case "$aar" in $T/android-test-libs/*) out=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x "META-INF/*" || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
vpi=$T/android-libs/viewpagerindicator
rm -rf $vpi && unzip -qo $T/android-libs/com.viewpagerindicator.library-2.4.1.apklib -d $vpi
# Only CirclePageIndicator is used; these three don't compile against SDK 35.
rm $vpi/src/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
res+=(-S $vpi/res); pkgs+=(com.viewpagerindicator)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/galmenia.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/galmenia.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.avd.galmenia
PROPS
