#!/usr/bin/env bash
# Run by Maven after it copies the AARs into target/aar: unpacks them, puts their classes on the class path,
# links the app's, Capacitor's and the AARs' resources at R.java's ids, and writes the libraries' R.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 compile --dir $cap/res -o capacitor.zip
libs="-R capacitor.zip" packages=com.getcapacitor.android
for file in aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  unzip -qo $aar/classes.jar -d classes
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
  if [ -d $aar/res ]; then aapt2 compile --dir $aar/res -o $aar.zip; libs="$libs -R $aar.zip"; fi
done
awk '/ class /{type=$5} /0x/{name=$4; if (type == "style") gsub("_", ".", name); print "com.lornelix.clinic:" type "/" name " = " substr($6, 1, 10)}' \
  ../src/main/java/com/lornelix/clinic/R.java > stable-ids.txt
rm -rf r
aapt2 link -o app.apk -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  app.zip $libs --auto-add-overlay --extra-packages $packages --stable-ids stable-ids.txt --java r
rm r/com/lornelix/clinic/R.java
