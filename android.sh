#!/bin/bash
# Run by Maven before compiling. Unpacks the AARs and jars in target/libs onto the class path,
# links the app's, Capacitor's and the AARs' resources with aapt2 into the resource apk that
# Robolectric reads, writes the R sources, and makes the backend stand-in's certificate.
set -e
cd target
CAP=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar zips r && mkdir -p aar zips r classes test-classes/com/android/tools
packages=com.getcapacitor.android
for lib in libs/*; do
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d classes; continue; fi
  dir=aar/$(basename "$lib" .aar)
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  [ -s "$dir/R.txt" ] && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ -d "$dir/res" ] || continue
  # framework-res.apk is API 29: these two API 31 items would fail the link.
  [[ $dir == */core-splashscreen-* ]] && rm -r "$dir/res/values-v31"
  [[ $dir == */core-1.* ]] && sed -i '/android:lStar/d' "$dir/res/values/values.xml"
  aapt2 compile --dir "$dir/res" -o "zips/$(basename "$dir").zip"
done
aapt2 compile --dir $CAP/res -o zips/capacitor.zip
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  $(printf -- '-R %s ' zips/*.zip app.zip) --auto-add-overlay --java r --extra-packages $packages \
  -A ../src/main/assets -A $CAP/assets -o app.apk
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.apk
android_merged_assets=$PWD/../src/main/assets
android_custom_package=com.zentavex.app
END
# The app's endpoint host resolves to this machine, where the backend stand-in serves this key.
echo "127.0.0.1 rides.example" > hosts
[ -f rides.p12 ] || keytool -genkeypair -keystore rides.p12 -storepass changeit -alias rides -keyalg RSA \
  -dname CN=rides.example -ext SAN=dns:rides.example -validity 365 2>/dev/null
