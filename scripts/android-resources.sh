#!/usr/bin/env bash
# Build step (called by Maven at generate-sources): puts the AARs' classes on the class path,
# packs the app's and the AARs' resources with aapt into target/resources.ap_, compiles the
# libraries' R classes, and points Robolectric at the packed resources.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/gen"; mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aars/main/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
for aar in "$T"/aars/test/*.aar; do
  d="$T/aar/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay --non-constant-id -m -J "$T/gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" -F "$T/resources.ap_"
# androidx.core reads this styleable field when a colour state list inflates; lStar stands for it.
sed -i 's/\(public static int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar = \2;/' \
  "$T/gen/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
