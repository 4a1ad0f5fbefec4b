#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs and jars that maven-dependency-plugin copied,
# putting their classes on the class path, and compiles the app's, Capacitor's and the AARs'
# resources with Debian's aapt into the resource apk that Robolectric loads. aapt writes R only
# for the library packages: the app keeps its committed R.java. Argument: Capacitor's src/main.
set -euo pipefail
t=target
cap=$1
rm -rf $t/aar $t/android $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/android/assets $t/generated-sources/r
res=() packages=()

unpack() { # library file, classes directory
  case $1 in *.jar) unzip -qo "$1" -d "$2"; return ;; esac
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
}

for lib in $t/android-libs/*; do unpack "$lib" $t/classes; done
for lib in $t/android-test-libs/*; do unpack "$lib" $t/test-classes; done

# Debian's aapt (API 29) knows neither android:lStar (API 31) nor aapt2's <id name=".."/>.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
  -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +

cp -r $cap/assets/. src/main/assets/. $t/android/assets/
IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/android/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${packages[*]}" -F $t/android/resources.ap_
