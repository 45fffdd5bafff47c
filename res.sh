#!/bin/sh
# Unpacks the support library's AARs (target/aar) into target/classes and makes R.java for the
# app's package and for every library package with Debian's aapt, into target/r.
# $1: the framework resources to link against.
set -e
rm -rf target/unpacked target/r
mkdir -p target/unpacked target/r target/classes
res=""
for aar in target/aar/*.aar; do
    dir=target/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/unpacked/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I "$1" --extra-packages "$packages" -m -J target/r -F target/resources.ap_
