#!/bin/sh
# Puts the classes of every AAR dependency (copied to target/aar) on the class path (target/classes).
set -e
mkdir -p target/classes
for f in target/aar/*.aar; do
    [ -e "$f" ] || continue
    unzip -p "$f" classes.jar > target/aar/classes.tmp
    unzip -o -q target/aar/classes.tmp -d target/classes -x "META-INF/*"
done
rm -f target/aar/classes.tmp
