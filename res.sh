#!/bin/sh
# Unpacks the AARs into target/classes, compiles all resources with Debian's aapt (resources.ap_, R.java) for Robolectric.
set -e
command -v aapt >/dev/null || { echo 'res.sh: needs Debian aapt: apt-get install aapt android-framework-res' >&2; exit 1; }
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main PKG=com.example.app
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="-S src/main/res -S $CAP/res" EXTRA=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes; fi; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    # aapt 1 knows no <id/> tag; API-29 framework-res has no android:lStar (API 31): make it an app attr
    # named android_lStar so R.styleable.ColorStateListItem_android_lStar (used by androidx.core) still exists
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $d/res/values*/*.xml
    RES="$RES -S $d/res" EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
# the test app's manifest: the project's own, with the host's launch activity (TestBridgeActivity, in the tests)
ACT='<activity android:name="com.capacitorjs.plugins.TestBridgeActivity" android:exported="true"><intent-filter><action android:name="android.intent.action.MAIN"/><category android:name="android.intent.category.LAUNCHER"/></intent-filter></activity>'
sed -e "s/package=\"[^\"]*\"/package=\"$PKG\"/" -e "s/\${applicationId}/$PKG/" \
  -e "s#<application>#<uses-sdk android:minSdkVersion=\"23\" android:targetSdkVersion=\"35\"/><application android:label=\"Test App\">$ACT#" \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $RES -A $CAP/assets -m -J $T/generated-sources/r --extra-packages $EXTRA -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $T/AndroidManifest.xml $T/resources.ap_ $PKG > $T/test-classes/com/android/tools/test_config.properties
