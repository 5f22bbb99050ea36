#!/usr/bin/env bash
# generate-sources step: unpacks the AndroidX/Glide AARs that Maven copied to target/aars, makes R
# (package com.duks.suho, final ids) with Debian's aapt, and builds the FFMpeg natives stand-in
# (stubs/rtspplayer) with gcc against Debian's FFmpeg libraries.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/native"

resargs=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$t/classes" && unzip -qo "$jar" -x 'META-INF/*' > /dev/null)
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 rejects <id name=".."/> in values xml
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resargs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

# FFMpeg natives stand-in, and links to the FFmpeg libraries under the names System.loadLibrary uses
jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -o "$t/native/librtspplayer.so" "$top/stubs/rtspplayer/rtspplayer.c" \
  -I"$jhome/include" -I"$jhome/include/linux" -lavformat -lavcodec -lswscale -lavutil -lpthread
multiarch=/usr/lib/$(gcc -print-multiarch)
for lib in avutil swresample avcodec avformat swscale; do
  ln -sf "$multiarch/lib$lib.so" "$t/native/lib$lib.so"
done
