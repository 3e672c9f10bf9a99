#!/bin/sh
# Builds R (target/generated-sources/r) and the resource table (target/resources.ap_) with Debian's aapt,
# merging the resources of the AAR dependencies.
set -e
mkdir -p target/generated-sources/r target/aar-res
RES=""
PKGS=""
for f in target/aar/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    dir=target/aar-res/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -o -q "$f" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        RES="$RES -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.cardview's R is a first-commit file: its resources are merged, its R is not generated
        [ "$pkg" = androidx.cardview ] || PKGS="$PKGS${PKGS:+:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package jp.co.dradania.exilimconnectnext --extra-packages "$PKGS" \
    -J target/generated-sources/r -F target/resources.ap_
