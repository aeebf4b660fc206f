#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied by Maven into target/aars), puts their classes into
# target/classes, and runs Debian's aapt over our res/ and theirs and the merged manifest: R.java for
# every package and target/resources.ap_ for Robolectric.  Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
un=$target/aars/unpacked
mkdir -p "$un" "$target/classes"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar) dir=$un/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name=…/> in values, format= on android: attrs and forward @id/ refs
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]+")\s+format="[^"]+"#\1#g' \
                -e 's#<attr format="[^"]+"\s+(name="android:)#<attr \1#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# A host's manifest merge: the example host's Application and activities join the SDK's manifest;
# Robolectric reads the package from the APK that aapt writes with it.
mkdir -p "$target/merged"
awk 'FNR == NR {
        if (/<application/ && match($0, /android:name="[^"]*"/)) app = substr($0, RSTART, RLENGTH)
        if (/<activity/) f = 1; if (f) a = a $0 ORS; if (f && />/) f = 0
        next }
    /<application/ { sub(/<application/, "<application " app) }
    /<\/application>/ { printf "%s", a } 1' "$base/example/AndroidManifest.xml" "$base/src/main/AndroidManifest.xml" \
    > "$target/merged/AndroidManifest.xml"
rm -rf "$target/r-new" && mkdir -p "$target/r-new"
aapt package -f --auto-add-overlay -M "$target/merged/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" -m \
    -J "$target/r-new" -F "$target/resources.ap_"
# only changed R files are replaced, so an unchanged build recompiles nothing
(cd "$target/r-new" && find . -name R.java) | while read -r f; do
    cmp -s "$target/r-new/$f" "$target/generated-sources/r/$f" ||
        { mkdir -p "$(dirname "$target/generated-sources/r/$f")" && cp "$target/r-new/$f" "$target/generated-sources/r/$f"; }
done
