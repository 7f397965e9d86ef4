#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes into target/classes and makes R for the app and every library with Debian's aapt.
# Usage: tools/aapt.sh TARGET_DIR R_DIR
set -euo pipefail
target=$1
rdir=$2
out=$target/aar
rm -rf "$out" "$rdir"
mkdir -p "$out" "$rdir" "$target/classes"
res=()
pkgs=()
for aar in "$target"/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# AndroidX and the support library define some attrs twice. The first definition stays; a later one
# becomes a bare reference inside a styleable and is dropped elsewhere, or aapt stops with
# "already defined with incompatible format".
values=$(find "$out" -path '*/res/values*' -name '*.xml' | sort)
if [ -n "$values" ]; then
    awk '
        FNR == 1 { if (prev) close(prev); prev = FILENAME ".new"; skip = 0; styleable = 0 }
        skip { if ($0 ~ /<\/attr>/) skip = 0; next }
        /<declare-styleable/ && !/\/>/ { styleable = 1 }
        /<\/declare-styleable>/ { styleable = 0 }
        /<attr / && match($0, /name="[^"]*"/) {
            name = substr($0, RSTART + 6, RLENGTH - 7)
            closed = ($0 ~ /\/>/)
            if ($0 ~ /format=/ || !closed) {
                if (name in seen) {
                    if (styleable) print "<attr name=\"" name "\"/>" > prev
                    if (!closed && $0 !~ /<\/attr>/) skip = 1
                    next
                }
                seen[name] = 1
            }
        }
        { print > prev }
    ' $values
    for f in $values; do
        mv "$f.new" "$f"
    done
fi

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" -F "$target/resources.ap_"
