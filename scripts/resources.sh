#!/usr/bin/env bash
# Android build steps that Maven lacks, run by pom.xml at generate-sources: puts the AARs' classes on the
# class paths and links their resources with src/main/res by Debian's aapt2 into target/resources.ap_, with
# the R classes in target/generated-sources/r.
set -euo pipefail
t=target
a=$t/aapt
rm -rf $a $t/generated-sources/r
mkdir -p $a/aar $a/lstar/res/values $t/generated-sources/r

unpack() { # unpack AAR_DIR CLASSES_DIR
  for aar in "$1"/*.aar; do
    d=$a/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack $t/test-aars $t/test-aar-classes
rm -rf $a/aar/*
unpack $t/aars $t/classes

# The API 29 framework-res.apk lacks android:attr/lStar (API 31), which androidx.core uses.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $a/lstar/res/values/attrs.xml
echo '<manifest package="android"/>' > $a/lstar/AndroidManifest.xml
aapt2 compile --dir $a/lstar/res -o $a/lstar.zip
aapt2 link -o $a/lstar.apk --manifest $a/lstar/AndroidManifest.xml $a/lstar.zip

inputs=() packages=()
for d in $a/aar/*/; do
  [ -d "$d/res" ] || continue
  aapt2 compile --dir "$d/res" -o "$d/res.zip"
  inputs+=(-R "$d/res.zip")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $a/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $t/resources.ap_ --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -I $a/lstar.apk \
  --java $t/generated-sources/r --extra-packages "$extra" "${inputs[@]}" -R $a/app.zip
