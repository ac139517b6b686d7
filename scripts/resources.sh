#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of each AAR on the
# class path (target/classes), pins every resource of src/main/res to its id in
# R.java (target/generated-res/values/public.xml) and packages the resources with aapt
# into target/resources.ap_ for Robolectric. R.java itself is never regenerated.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes
for aar in target/aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d target/aar-tmp 2>/dev/null || continue
  unzip -qo target/aar-tmp/classes.jar -d target/classes
  rm -f target/aar-tmp/classes.jar
done
rm -rf target/classes/META-INF
python3 scripts/public_xml.py src/main/java/com/melrolia/safebox/R.java src/main/res target/generated-res
aapt package -f -M src/main/AndroidManifest.xml -S target/generated-res -S src/main/res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F target/resources.ap_
