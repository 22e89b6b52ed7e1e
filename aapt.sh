#!/bin/bash
# Links the app's resources with the unpacked AAR resources; writes R.java for every package and the binary resource table.
set -e
cd "$(dirname "$0")"
T=target; S=""; P=""
for f in $T/aar-files/*.aar; do n=$(basename $f .aar); mkdir -p $T/aars/$n; unzip -qo $f -d $T/aars/$n; done
for d in $T/aars/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} -F $T/resources.ap_
