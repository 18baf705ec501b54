#!/bin/bash
# Unpacks the AARs Maven resolved and runs Debian's aapt over the app's and the libraries'
# resources. Run by exec-maven-plugin in generate-sources; the AAR lists come from
# maven-dependency-plugin:build-classpath (Maven cannot unpack an .aar itself).
#
# args: target-dir compile-aar-list test-aar-list aapt manifest res-dir assets-dir framework-res.apk
#
# makes: target/aar/<group>.<artifact>-<version>/   each AAR unpacked (classes.jar, res/, R.txt ...)
#        target/classes/                             compile-scope AAR classes (compile + test path)
#        target/test-aar-classes/                    test-only AAR classes (surefire additionalClasspathElements)
#        target/generated-sources/r/                 R.java for the app and each library package
#        target/resources.ap_                        binary manifest + resources.arsc + res + assets
set -euo pipefail
target=$1 compile_list=$2 test_list=$3 aapt=$4 manifest=$5 res=$6 assets=$7 framework=$8

if [ ! -x "$aapt" ] || [ ! -f "$framework" ]; then
    echo "android-prepare: need $aapt and $framework: apt-get install aapt android-framework-res" >&2
    exit 1
fi

aar_dir=$target/aar
classes=$target/classes
test_classes=$target/test-aar-classes
gen=$target/generated-sources/r
apk=$target/resources.ap_
mkdir -p "$aar_dir" "$classes" "$test_classes" "$gen"

# a build-classpath file ("a.aar:b.aar:...", no final newline) as one path a line; the
# echo adds the newline without which `read` would drop the last AAR
entries() { if [ -s "$1" ]; then { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; fi; }

# unpack AAR $1, extract its classes.jar (and libs/*.jar) into $2, print its folder
unpack() {
    local aar=$1 dir jar
    # <last groupId segment>.<file name>: android.arch.core:runtime and
    # android.arch.lifecycle:runtime are both runtime-1.1.1.aar
    dir=$aar_dir/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")").$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
    done
    echo "$dir"
}

res_args=(-S "$res")   # app first: aapt gives the first -S priority, later ones are overlays
asset_args=()
if [ -d "$assets" ]; then asset_args=(-A "$assets"); fi
packages=()
count=0
while read -r aar; do
    count=$((count + 1))
    dir=$(unpack "$aar" "$classes")
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
    # library code reads its own R class (android.support.v7.appcompat.R ...): generate one
    # for each library with resource symbols (non-empty R.txt)
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
        if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    fi
done < <(entries "$compile_list")

# test-only AARs (Robolectric's androidx.test:monitor ...): classes only
while read -r aar; do
    if grep -qF "$aar" "$compile_list"; then continue; fi
    count=$((count + 1))
    unpack "$aar" "$test_classes" > /dev/null
done < <(entries "$test_list")

extra=$(IFS=:; echo "${packages[*]}")

rm -f "$apk"
"$aapt" package -f -m --auto-add-overlay \
    -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
    -I "$framework" \
    -J "$gen" ${extra:+--extra-packages "$extra"} \
    -F "$apk"
echo "android-prepare: $count AARs; aapt over $(( ${#res_args[@]} / 2 )) res folders; R for the app + ${#packages[@]} library packages; $apk"
