#!/usr/bin/env bash
# Android build step that Maven has no plugin for (run by pom.xml in generate-sources):
# unpacks the AARs that Maven copied to target/aar (their classes into target/classes), links the
# app's, Capacitor's and the AARs' resources and assets with Debian's aapt into
# target/resources.ap_ and writes the libraries' R classes to target/gen.
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/gen $T/assets
mkdir -p $T/aar-x $T/gen $T/assets $T/classes
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 does not know aapt2's <id name=…/> form.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
cp node_modules/@capacitor/core/dist/capacitor.js $T/assets/public/
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -I $FW -F $T/lstar.apk \
    2> >(grep -v "entry index\|entry count" >&2)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I $FW -I $T/lstar.apk -A $T/assets -F $T/resources.ap_ -J $T/gen --extra-packages "$pkgs" \
    2> >(grep -v "entry index\|entry count" >&2)
# The app's own R.java is hand-written; aapt's copy of it is not compiled.
rm $T/gen/ee/galnorix/sammuvarav/R.java
