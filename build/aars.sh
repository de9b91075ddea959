#!/usr/bin/env bash
# Unpacks the AARs (Maven has no archiver for them) and makes R.java for the app and every library AAR with resources, and the resource package Robolectric loads.
# Debian's aapt is version 1 and its framework-res.apk is Android 10: the AARs' res folders are copied and fixed first.
set -euo pipefail
target=$1; manifest=$2; res=$3
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars" "$target/aar-res" "$target/gen-r"; mkdir -p "$target/aars" "$target/aar-res" "$target/gen-r"
for f in "$target"/aar-files/*.aar; do unzip -q -o "$f" -d "$target/aars/$(basename "$f" .aar)"; done
args=(); pkgs=()
for d in "$target"/aars/*/; do
    name=$(basename "$d")
    if [ -f "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$d/res" ] || continue
    cp -r "$d/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$target/aar-res/$name")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/gen-r" -M "$manifest" -S "$res" "${args[@]}" \
    --extra-packages "$extra" -I "$fw" -F "$target/calredor.ap_"
# The app's assets (next to res/) go into the package too: Robolectric reads them from it. The JDK's jar adds them,
# uncompressed as aapt keeps .mp3: Debian's aapt refuses file names that are not ASCII (the built-in sounds' names).
if [ -d "$(dirname "$res")/assets" ]; then jar u0Mf "$target/calredor.ap_" -C "$(dirname "$res")" assets; fi
