#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved, runs aapt
# over the app's and the AARs' resources (R classes + the resource APK that Robolectric reads)
# and builds the JNI stand-in library with gcc.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/native"

explode() { # $1 = folder of copied AARs, $2 = where their classes go, $3 = list of their folders
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != "$t/aars/main" ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
        d="$t/aars/exploded/$(basename "$aar" .aar)"
        if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
            rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
            # aapt v1 reads neither <id name=""/> nor android:lStar (framework-res.apk is API 29)
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
        fi
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null
        done
        echo "$d" >> "$3"
    done
}
rm -f "$t/aars/list" "$t/aars/test-list"
explode "$t/aars/main" "$t/classes" "$t/aars/list"
explode "$t/aars/test" "$t/test-classes" "$t/aars/test-list"

res_args=(); pkgs=()
while read -r d; do
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done < "$t/aars/list"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -I "$fw" \
    -J "$t/generated-sources/aapt" ${extra:+--extra-packages "$extra"} -F "$t/app-resources.ap_"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libclipglider3.so" "$base/src/main/c/clipglider3.c"
