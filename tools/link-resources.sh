#!/usr/bin/env bash
# Puts each AAR's classes into target/classes and links the app's resources with theirs through
# Debian's aapt: R classes for the app, its payment screen and every AAR package, and the resource
# APK Robolectric loads.
# Usage: link-resources.sh TARGET_DIR R_SOURCE_DIR (Maven passes both; target/aar-paths.txt lists the AARs).
set -euo pipefail
target=$1
r_dir=$2
work=$target/aar
rm -rf "$work" "$r_dir"
mkdir -p "$work" "$r_dir" "$target/classes"
res_args=()
packages=()
n=0
IFS=: read -ra aars < "$target/aar-paths.txt" || true  # the list has no final newline
for aar in "${aars[@]}"; do
    n=$((n + 1))
    dir=$work/$n
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt refuses <id name=.../> in values files.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "com.torvinix.android:${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" -F "$target/resources.ap_" \
    --extra-packages "$extra"
