#!/usr/bin/env bash
# Run by pom.xml (generate-resources): unpacks androidx.test:monitor's classes.jar, aapt packs the
# resources, the committed R.java is checked against aapt's ids, Robolectric gets its
# test_config.properties, gcc builds the engine library for this machine.
# Usage: prepare.sh JAVA_HOME TARGET_DIR
set -euo pipefail
JH=$1 T=$2 M=src/main
cd "$(dirname "$0")/../.."
G=$T/generated-r P=com/telnetec/android/chest/R.java
mkdir -p "$G" "$T/native" "$T/test-classes/com/android/tools"
(cd "$T/monitor" && "$JH/bin/jar" xf monitor.aar classes.jar)
A=(); [ -d $M/assets ] && A=(-A $M/assets)
aapt package -f -m -M $M/AndroidManifest.xml -S $M/res "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$T/resources.ap_"
ids() { awk '/ class [A-Za-z_]+ *\{/{c=$5} $4=="int"{$1=$2=$3=$4=""; gsub(/[ ;]/,""); print c"."$0}' "$1" | sort; }
if ! d=$(diff <(ids $M/java/$P) <(ids "$G/$P")); then
  echo "ERROR: src/main/java/$P does not match the ids aapt assigned (< committed, > aapt):"
  echo "$d" | grep '^[<>]'; exit 1
fi
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$T/resources.ap_" "$PWD/$M/AndroidManifest.xml" "$PWD/$M/assets" \
  > "$T/test-classes/com/android/tools/test_config.properties"
gcc -O2 -shared -fPIC -pthread -I"$JH/include" -I"$JH/include/linux" \
  -o "$T/native/libcgenius-jni.so" $M/jni/*.c -lm
