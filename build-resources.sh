#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied into target/aar, compiles the app's
# and the AARs' resources with Debian's aapt into R classes and a resources apk, and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aars $t/gen && mkdir -p $t/aars $t/gen $t/classes $t/assets $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="x"/>; the same id written as an item passes.
        find "$dir/res" -path '*values*' -name '*.xml' -exec perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.obravik.app
EOF
