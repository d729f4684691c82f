#!/bin/bash
# Run by the build in target/ with every AAR of the build: unpacks them, puts their classes in
# classes/, and has aapt make R (in gen/) and app.ap_ for the app and each AAR's package.
set -e
mkdir -p aar classes gen lstar/res/values
for a in "$@"; do
  n=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$n"
  unzip -qo "$n/classes.jar" -d classes
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml")
  [ ! -d "$n/res" ] || s="$s -S $n/res"
done
# aapt v1 wants ids as items, and the API 29 framework lacks android:lStar (its real id is given).
find aar -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064d"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $s \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk -J gen --extra-packages "${p#:}" -F app.ap_
