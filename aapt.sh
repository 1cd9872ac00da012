#!/usr/bin/env bash
# Maven runs this at generate-sources: unpacks the AAR dependencies (their classes into
# target/classes, androidx.test:monitor's into target/test-classes) and has aapt make R and
# target/resources.ap_ from src/main/res and each AAR's res.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD/target
mkdir -p "$top/classes" "$top/test-classes" "$top/generated-sources/r"
res=()
pkgs=com.lanrelio.audionews.library:com.lanrelio.library.ttsplayer
unpack() { # aar, classes dir
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
}
for aar in "$top"/aar/*.aar; do unpack "$aar" "$top/classes"; done
for aar in "$top"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$top/test-classes"; done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J "$top/generated-sources/r" -F "$top/resources.ap_"
