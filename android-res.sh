#!/bin/bash
# android-res.sh TARGET_DIR EXTRA_R_PACKAGES  -- run by exec-maven-plugin (generate-sources), cwd = project dir.
# In:  TARGET_DIR/aar/{compile,test}/*.aar (copied there by maven-dependency-plugin)
# Out: AAR classes.jar + libs/*.jar unpacked into TARGET_DIR/classes (test scope: TARGET_DIR/test-classes);
#      R.java for the app package, EXTRA_R_PACKAGES and every AAR package -> TARGET_DIR/generated-sources/r;
#      TARGET_DIR/resources.ap_ (resources.arsc + compiled manifest/res/assets) for Robolectric's binary mode.
set -euo pipefail
T=$1 PKGS=${2:-}
FW=/usr/share/android-framework-res/framework-res.apk  # API 29, from Debian's android-framework-res
command -v aapt2 >/dev/null && command -v unzip >/dev/null && [ -f $FW ] ||
  { echo "android-res.sh: needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
overlays=()
for aar in "$T"/aar/*/*.aar; do
  name=$(basename "$aar" .aar); d=$T/aar-x/$name
  unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == */aar/test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ "$out" = "$T/test-classes" ]; then continue; fi  # test-scope AARs (androidx.test): classes only
  if [ -d "$d/res" ]; then
    aapt2 compile --legacy --dir "$d/res" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
  fi
  PKGS+=:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt2 compile --legacy --dir src/main/res -o "$T/flat/app.zip"
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
# app's res last: with -R (overlay) semantics the last definition wins, as app-over-library in Gradle
aapt2 link -o "$T/resources.ap_" -I $FW --manifest src/main/AndroidManifest.xml "${assets[@]}" \
  --java "$T/generated-sources/r" --extra-packages "${PKGS#:}" --auto-add-overlay \
  "${overlays[@]}" -R "$T/flat/app.zip"
# the sources already hold the app's Manifest class (its permission names); keep aapt2's copy out of the build
for m in $(cd "$T/generated-sources/r" && find . -name Manifest.java); do
  if [ -f "src/main/java/$m" ]; then rm "$T/generated-sources/r/$m"; fi
done
