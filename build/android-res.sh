#!/usr/bin/env bash
# Android resources and AAR classes for the plain-Maven build (run by exec-maven-plugin in generate-sources).
#  - unpacks every AAR that Maven copied to target/aar/{main,test}: classes.jar and libs/*.jar go into
#    target/classes (main) or target/test-classes (test-only AARs);
#  - compiles each library's res/ and the app's res/ with aapt2 and links them against Debian's framework-res.apk
#    into target/android/resources.ap_ and R.java for the app and every library package;
#  - writes com/android/tools/test_config.properties, through which Robolectric finds the resources.
# Steps whose inputs did not change since the last run are skipped (stamps under target/android).
# Env (set by the pom): BASEDIR, TARGET, FRAMEWORK_RES, APP_PACKAGE.
set -euo pipefail

BASEDIR=${BASEDIR:?}
TARGET=${TARGET:?}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:-com.lorralix.meribee}
AAPT2=${AAPT2:-aapt2}

command -v "$AAPT2" >/dev/null || { echo "android-res.sh: aapt2 not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

AND="$TARGET/android"
X="$AND/x"            # unpacked AARs
FLAT="$AND/flat"      # aapt2 compile output
CLASSES="$TARGET/classes"
TEST_CLASSES="$TARGET/test-classes"
RDIR="$TARGET/generated-sources/r"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APK="$AND/resources.ap_"
mkdir -p "$AND" "$X" "$FLAT" "$CLASSES" "$TEST_CLASSES" "$RDIR" "$AND/assets"

# Hash of the contents of a list of files (not of their paths, so a copied tree keeps its stamps).
hash_files() { if [ $# -gt 0 ]; then sha1sum "$@" | cut -c1-40 | sha1sum | cut -c1-40; else echo none; fi; }
# Hash of the contents and the names, as given, of a list of files.
hash_named() { sha1sum "$@" | sha1sum | cut -c1-40; }

shopt -s nullglob
MAIN_AARS=("$TARGET"/aar/main/*.aar)
TEST_AARS=("$TARGET"/aar/test/*.aar)
LIB_HASH=$(hash_files "${MAIN_AARS[@]}" "${TEST_AARS[@]}" "$FRAMEWORK_RES" "$0")

# ---------------------------------------------------------------- libraries
unpack_classes() { # aar-dir dest
  local d=$1 dest=$2 j
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$dest"; done
  return 0
}

if [ "$(cat "$AND/lib.stamp" 2>/dev/null)" != "$LIB_HASH" ] \
   || [ "$(cat "$CLASSES/.aar.stamp" 2>/dev/null)" != "$LIB_HASH" ] \
   || [ "$(cat "$TEST_CLASSES/.aar.stamp" 2>/dev/null)" != "$LIB_HASH" ]; then
  echo "android-res.sh: unpacking ${#MAIN_AARS[@]} main and ${#TEST_AARS[@]} test AARs"
  rm -rf "$X" "$FLAT"; mkdir -p "$X/main" "$X/test" "$FLAT"
  for a in "${MAIN_AARS[@]}"; do n=$(basename "$a" .aar); unzip -qo "$a" -d "$X/main/$n"; unpack_classes "$X/main/$n" "$CLASSES"; done
  for a in "${TEST_AARS[@]}"; do n=$(basename "$a" .aar); unzip -qo "$a" -d "$X/test/$n"; unpack_classes "$X/test/$n" "$TEST_CLASSES"; done
  # Jar manifests and module descriptors do not belong in a class folder.
  for c in "$CLASSES" "$TEST_CLASSES"; do
    rm -f "$c/META-INF/MANIFEST.MF" "$c/module-info.class"; rm -rf "$c/META-INF/versions"
  done

  # framework-res.apk of Debian is API 29: no android:lStar (API 31). Libraries that declare it get a local attr
  # of the same styleable field name (R.styleable.ColorStateListItem_android_lStar stays, as androidx.core reads it).
  has_lstar=0
  "$AAPT2" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -q 'attr/lStar' && has_lstar=1
  : > "$AND/packages.txt"
  compile_jobs=()
  for d in "$X"/main/*/; do
    n=$(basename "$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      if [ $has_lstar = 0 ] && grep -rqs 'android:lStar' "$d/res"; then
        cp -r "$d/res" "$d/res-fixed"
        grep -rl 'android:lStar' "$d/res-fixed" | while read -r f; do
          sed -i -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
                 -e 's#<attr name="android:lStar"\(/\?\)>#<attr name="android_lStar" format="float"\1>#g' \
                 -e 's# android:lStar="[^"]*"##g' "$f"
        done
        compile_jobs+=("$d/res-fixed $FLAT/$n.zip")
      else
        compile_jobs+=("$d/res $FLAT/$n.zip")
      fi
    fi
    # Library packages that have symbols get an R class of their own.
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$AND/packages.txt"
    fi
  done
  printf '%s\n' "${compile_jobs[@]}" | xargs -P "$(nproc)" -L1 sh -c '"$0" compile --dir "$1" -o "$2"' "$AAPT2"
  sort -u -o "$AND/packages.txt" "$AND/packages.txt"
  echo "$LIB_HASH" > "$AND/lib.stamp"; echo "$LIB_HASH" > "$CLASSES/.aar.stamp"; echo "$LIB_HASH" > "$TEST_CLASSES/.aar.stamp"
  rm -f "$AND/app.stamp"
fi

# ---------------------------------------------------------------- app resources and link
APP_FILES=("$MANIFEST")
[ -d "$APP_RES" ] && while IFS= read -r -d '' f; do APP_FILES+=("$f"); done < <(find "$APP_RES" -type f -print0 | sort -z)
APP_HASH=$(cd "$BASEDIR" && hash_named "${APP_FILES[@]#$BASEDIR/}")
APP_HASH="$APP_HASH-$LIB_HASH"

if [ "$(cat "$AND/app.stamp" 2>/dev/null)" != "$APP_HASH" ] || [ ! -f "$APK" ] || [ ! -f "$TEST_CLASSES/com/android/tools/test_config.properties" ]; then
  echo "android-res.sh: linking resources"
  rm -f "$FLAT/app.zip" "$AND/app.stamp"
  [ -d "$APP_RES" ] && "$AAPT2" compile --dir "$APP_RES" -o "$FLAT/app.zip"
  link_args=(link -o "$APK.tmp" --manifest "$MANIFEST" -I "$FRAMEWORK_RES" --java "$AND/r-new" --auto-add-overlay)
  extra=$(grep -v -x -F "$APP_PACKAGE" "$AND/packages.txt" | paste -sd: -)
  [ -n "$extra" ] && link_args+=(--extra-packages "$extra")
  for z in "$FLAT"/*.zip; do [ "$(basename "$z")" = app.zip ] || link_args+=(-R "$z"); done
  [ -f "$FLAT/app.zip" ] && link_args+=(-R "$FLAT/app.zip")
  rm -rf "$AND/r-new"; mkdir -p "$AND/r-new"
  "$AAPT2" "${link_args[@]}"
  mv -f "$APK.tmp" "$APK"
  # Replace only the R.java files whose text changed, so unchanged ones keep their time stamps.
  (cd "$AND/r-new" && find . -name '*.java') | while read -r f; do
    if ! cmp -s "$AND/r-new/$f" "$RDIR/$f"; then mkdir -p "$(dirname "$RDIR/$f")"; cp "$AND/r-new/$f" "$RDIR/$f"; fi
  done
  (cd "$RDIR" && find . -name '*.java') | while read -r f; do [ -f "$AND/r-new/$f" ] || rm -f "$RDIR/$f"; done

  mkdir -p "$TEST_CLASSES/com/android/tools"
  cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$AND/assets
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
  echo "$APP_HASH" > "$AND/app.stamp"
fi
