#!/usr/bin/env bash
# Build step run by Maven (generate-sources): joins the AARs that maven-dependency-plugin copied to
# target/aar, packages the app's manifest, res/ and assets/ with every AAR's res/ through Debian's
# aapt, and builds the native stand-in (stubs/native) with gcc.  Argument: the JDK home (JNI headers).
set -euo pipefail
JDK=$1
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  # Library classes go straight into the output folder, where kotlinc, javac and surefire see them.
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor android:lStar (API 31, past framework-res.apk).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/gen" --extra-packages "$extra" -F "$T/app.ap_"

# The app keeps its own R.java (ids pinned by res/values/public.xml); the libraries get aapt's.
rm -f "$T/gen/com/cydevik/app/R.java"
# classes.jar refers to the API 31 attr that was dropped above; it takes the index of lStar.
find "$T/gen" -name R.java -exec sed -i \
  's/^\(\s*public static\( final\)\? int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' {} +
"$JDK/bin/javac" -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.cydevik.app
EOF

gcc -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" stubs/native/android_core.c -largon2 \
  -o "$T/native/libandroid_core.so"
