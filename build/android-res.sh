#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs (classes onto the class paths, res for aapt), makes R and
# resources.ap_ with Debian's aapt, writes Robolectric's test_config.properties and the stand-in
# server's key (also the tests' trust store). Arguments: project dir, R output dir, keystore.
set -e
base=$1 gen=$2 keystore=$3
rm -rf x res; mkdir -p x res classes test-classes/com/android/tools "$gen"
for a in aar/*/*.aar; do
  n=$(basename "$a" .aar); unzip -qo "$a" -d "x/$n"
  out=classes; case $a in aar/test/*) out=test-classes;; esac
  [ ! -f "x/$n/classes.jar" ] || unzip -qo "x/$n/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "x/$n/res" ] || continue
  # aapt v1 knows neither <id name=""/> nor API 31's android:lStar
  cp -r "x/$n/res" "res/$n"; res="$res -S res/$n"
  find "res/$n" -path '*/values*/*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
    -e '/android:lStar/d' {} +
  [ ! -s "x/$n/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$n/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.getstv\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
[ -f "$keystore" ] || keytool -genkeypair -keyalg RSA -alias vidora -dname CN=vidora.example -ext SAN=dns:vidora.example \
  -validity 3650 -storetype PKCS12 -keystore "$keystore" -storepass changeit -keypass changeit
