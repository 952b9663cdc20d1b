#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aars: puts their classes where
# javac and the tests read them, compiles the app's, Capacitor's and the AARs' res with Debian's aapt
# into target/resources.apk (with the merged assets), writes R for the library packages, and makes the
# wallet stand-in's certificate with keytool.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/lstar"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/lstar/res/values"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads <id name="x"/> in values only as <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done

# android:lStar (API 31) is missing from Debian's framework-res: a package "android" holding it alone.
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101063f"/></resources>' \
  > "$t/lstar/res/values/public.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"

cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" "${res[@]}" -A "$t/assets" \
  -F "$t/resources.apk" -m -J "$t/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "$packages" 2> >(grep -v '^ResourceType W' >&2)

if [ ! -e "$t/wallet.p12" ]; then
  keytool -genkeypair -alias wallet -keyalg RSA -keysize 2048 -validity 3650 -dname CN=wallet.example \
    -ext SAN=dns:wallet.example -keystore "$t/wallet.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias wallet -keystore "$t/wallet.p12" -storepass changeit -file "$t/wallet.cer"
  keytool -importcert -noprompt -alias wallet -file "$t/wallet.cer" -keystore "$t/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
