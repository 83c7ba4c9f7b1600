#!/bin/bash
# Run by the build: unpacks the AARs in target/aar, puts their classes in target/classes and links
# the resources into R.java and target/recursos.ap_.
set -e
cd target
res=() paquetes=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F recursos.ap_
