#!/bin/bash
# Unpacks AAR classes into target/classes and builds R.java and the resource apk with aapt.
set -e
cd "$(dirname "$0")"
t=target; mkdir -p $t/classes $t/generated-sources/r
S=(); P=()
for a in $t/aar/*.aar; do mkdir -p ${a%.aar} && unzip -qo $a -d ${a%.aar}; done
for d in $t/aar/*/; do
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${A[@]}" "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev783800.app1072122
P
