#!/bin/sh
# Builds the box-lib stand-in (stubs/box-lib) into target/native for java.library.path.
set -e
mkdir -p target/native
JH=$(dirname $(dirname $(readlink -f $(which javac))))
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o target/native/libbox-lib.so stubs/box-lib/box-lib.c
