#!/bin/bash
# Builds the Android parts that Maven can't, run by Maven before compiling (pom.xml):
# Capacitor's npm package, the AARs' classes on the class paths, and one resource package
# (resources and assets of the app, Capacitor and the libraries) with the libraries' R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
rm -rf target/aar/x target/aar/test-classes target/assets target/generated-sources/r
mkdir -p target/aar/x target/aar/test-classes target/classes target/test-classes/com/android/tools target/generated-sources/r
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  # Libraries of the app go on its class path; the rest only on the tests'.
  if [ -e target/aar/main/$name.aar ]; then classes=target/classes; else classes=target/aar/test-classes; fi
  [ ! -e "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ] && [ -e target/aar/main/$name.aar ]; then
    # Debian's aapt wants <item type="id" name="x"/> for the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
mkdir -p target/assets
cp -r src/main/assets/. $cap/assets/native-bridge.js target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
  -J target/generated-sources/r --extra-packages $packages -F target/resources.ap_
# The app's R classes are the given ones in src/main/java.
rm target/generated-sources/r/ai/posx/kiosk/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=ai.posx.kiosk
PROPS
