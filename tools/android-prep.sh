#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs:
#   android-prep.sh BASEDIR BUILDDIR JAVA_HOME
# Needs Debian packages: aapt android-framework-res unzip gcc.
set -euo pipefail
shopt -s nullglob
B=$1 T=$2 JH=$3
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [[ -f $FW ]] || { echo "apt-get install aapt android-framework-res unzip gcc" >&2; exit 1; }

# 1. Every AAR: classes.jar (+ libs/*.jar) -> target/classes (test AARs -> target/test-classes);
#    collect res/ and assets/ dirs, and the package of every AAR that has R symbols (non-empty R.txt).
res=() assets=() pkgs=()
for scope in main test; do
  out=$T/classes; if [[ $scope = test ]]; then out=$T/test-classes; fi
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [[ -f $j ]]; then unzip -qo "$j" -d "$out"; fi; done
    if [[ -d $d/res ]]; then res+=(-S "$d/res"); fi
    if [[ -n $(ls -A "$d/assets" 2>/dev/null) ]]; then assets+=(-A "$d/assets"); fi
    if [[ -s $d/R.txt ]]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
  rm -f "$T/aar/$scope"/*.aar   # next build's copy-dependencies brings exactly the current set
done

# 2. Make AAR resources digestible for aapt v1:
#    - <id name="x"/> (aapt2-only syntax) -> <item type="id" name="x"/>
#    - android:lStar (API 31, androidx.core >= 1.7) is unknown to the API 29 framework-res; keep the
#      R field name ColorStateListItem_android_lStar by turning it into an app attribute.
find "$T/aar" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'

# 3. One resource table (app first = highest priority, then the libraries) -> resources.ap_,
#    R.java for the app package and, with the same ids, for every library package.
gen=$T/generated-sources/aapt; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -I "$FW" \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$gen" -F "$T/resources.ap_"

# 4. Robolectric (binary resources mode) finds manifest + apk through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.milelin.qjxiuandr
EOF

# 5. JNI: the native stand-ins in stubs/native (README), one library per C file; surefire: -Djava.library.path=target/jni
mkdir -p "$T/jni"
for c in "$B"/stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/jni/lib$(basename "${c%.c}").so" "$c"
done
