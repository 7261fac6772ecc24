#!/bin/bash
# Runs in generate-sources. Unpacks the AARs that Maven copied to target/aar and puts their
# classes into target/classes; runs aapt over src/main/res and the
# AARs' res: R.java for every package the code imports, and the resource table Robolectric loads;
# makes the localhost TLS key store that the local stand-in server and the test JVM use.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for f in $T/aar/*.aar; do
  d="${f%.aar}"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$f")")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    S="$S -S $d/res"
  fi
  [ -s "$d/R.txt" ] && P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
find $T/classes/META-INF -type f ! -name "*.kotlin_module" -delete 2>/dev/null || true  # Kotlin finds top-level functions (core-ktx) by *.kotlin_module
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${P#:}:kr.co.sysavan.pinkfongid:kr.co.sysavan.kidslock:kr.co.sysavan.moreapps" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kr.co.sysavan.pinkfongid.membership
EOP
[ -f $T/localhost.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -validity 36500 -storetype PKCS12 -keystore $T/localhost.p12 \
  -storepass changeit -keypass changeit >/dev/null 2>&1
