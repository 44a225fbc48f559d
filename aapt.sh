#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR (target/aars) through Debian's aapt2,
# writes R for the app and each library package, puts the AARs' classes on the class path
# (target/classes, and target/aar-classes with the jars for Kotlin) and tells Robolectric where the linked resources are.
set -e
out=target/res
rm -rf $out target/generated-sources/r target/aar-classes
mkdir -p $out/zips target/generated-sources/r target/classes
for jar in target/aars/jars/*.jar; do
    unzip -qo "$jar" -d target/aar-classes -x 'META-INF/MANIFEST.MF' 'module-info.class'
done
packages=com.npyufsreq.dvkbdc.zfsegxuwinv:com.quexin.pickmedialib
libs=()
for file in target/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar=target/aars/$name/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        for dir in target/classes target/aar-classes; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $dir -x 'META-INF/MANIFEST.MF' 'module-info.class'
        done
    done
    if [ -n "$(ls -A "$aar"res 2>/dev/null)" ]; then
        aapt2 compile --dir "$aar"res -o $out/zips/$name.zip
        libs+=(-R $out/zips/$name.zip)
    fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
done
aapt2 compile --dir src/main/res -o $out/app.zip
aapt2 link -o $out/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml "${libs[@]}" -R $out/app.zip --auto-add-overlay \
    $([ -d src/main/assets ] && echo -A src/main/assets) --java target/generated-sources/r --extra-packages $packages
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/app.ap_
android_custom_package=com.zenreria.zdzq
PROPS
