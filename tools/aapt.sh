#!/bin/bash
# Links src/main/res with the resources of every unpacked AAR into target/resources.ap_ and writes R classes.
set -e
cd "$(dirname "$0")/.."
T=target
args=(); pkgs=()
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"
  # aapt reads <item type="id"> where newer AARs write <id>
  [ -d "$d/res" ] && find "$d/res" -name "values*.xml" -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  # aapt wants @+id where an id is first named in a layout, and each attr once in a declare-styleable
  [ -d "$d/res" ] && find "$d/res" -path "*/layout*" -name "*.xml" -exec sed -i 's#"@id/#"@+id/#g' {} +
  true; }; done
python3 tools/dedupe.py $(find $T/aar -path "*/res/values*" -name "*.xml")
mkdir -p $T/classes
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "../../$j" -x 'META-INF/*' 2>/dev/null || true); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r ${extra:+--extra-packages $extra} -F $T/resources.ap_
# pom.xml leaves the first commit's com/valtavex/user/R.java out of the compile; that pattern would
# match aapt's copy too, so aapt's R of the app is moved to a path it does not match.
mkdir -p $T/generated-sources/r/app && mv $T/generated-sources/r/com/valtavex/user/R.java $T/generated-sources/r/app/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valtavex.user
P
