#!/usr/bin/env bash
# Compiles and links the app's and the AARs' resources with aapt2 against Debian's framework-res.apk.
# Every id is pinned to the values in src/main/java/vn/welvevo/bisizalo/R.java (that file stays as it is);
# only the libraries' R classes are generated. Usage: link-resources.sh <aar dir> <build dir>
# Each <build dir>/aar-files/NAME.aar is unpacked to <aar dir>/NAME (its classes.jar goes on the class paths).
set -euo pipefail
cd "$(dirname "$0")/.."
AARS=$1
OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/vn/welvevo/bisizalo/R.java
GEN="$OUT/generated-sources/r"
WORK="$OUT/res-compiled"
# Up to date (the README's command runs this twice) when nothing it reads is newer than the linked apk.
if [ -f "$OUT/bisizalo-res.apk" ] && [ -d "$GEN" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml \
        "$R_JAVA" "$0" "$OUT/aar-files" -newer "$OUT/bisizalo-res.apk" | head -1)" ]; then
    exit 0
fi
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN" "$AARS"
for file in "$OUT"/aar-files/*.aar; do
    dir="$AARS/$(basename "$file" .aar)"
    [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -q -o "$file" -d "$dir"; }
done

# Stable ids from R.java: "vn.welvevo.bisizalo:color/bisizalo_accent = 0x7f050021"
awk '/public static final class/ { type = $5 }
     /public static int/ { name = $4; sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", name);
                           printf "vn.welvevo.bisizalo:%s/%s = 0x%08x\n", type, name, $6 }' "$R_JAVA" > "$WORK/stable-ids.txt"

LIBS=()
PACKAGES=()
for aar in "$AARS"/*/; do
    aar=${aar%/}
    name=$(basename "$aar")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        aapt2 compile --dir "$aar/res" -o "$WORK/$name.zip"
        LIBS+=(-R "$WORK/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$WORK/app.zip"

aapt2 link -o "$OUT/bisizalo-res.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    "${LIBS[@]}" -R "$WORK/app.zip" --auto-add-overlay --java "$GEN" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    --stable-ids "$WORK/stable-ids.txt" --non-final-ids

# The first commit's R.java is the app's R class: the generated one must agree with it, then goes.
APP_R="$GEN/vn/welvevo/bisizalo/R.java"
while read -r line; do
    res=${line#vn.welvevo.bisizalo:}; res=${res%% *}; id=${line##* }
    type=${res%%/*}; name=${res#*/}; name=${name//./_}
    sed -n "/class $type /,\$p" "$APP_R" | grep -E "int $name *= *$id;" > /dev/null \
        || { echo "link-resources: $res is not $id" >&2; exit 1; }
done < "$WORK/stable-ids.txt"
rm "$APP_R"
