#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AndroidX/Material AARs, compiles
# src/main/res with Debian's aapt, writes the libraries' R classes, checks that the checked-in R.java
# matches aapt's ids, compiles the AIDL files and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/rtxt $T/generated-sources/r $T/generated-sources/aidl $T/aapt-manifest
mkdir -p $T/aar $T/classes $T/rtxt/lib $T/generated-sources/r $T/generated-sources/aidl $T/aapt-manifest \
    $T/test-classes/com/android/tools

res_args=()
for aar in $T/aar-files/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2> /dev/null
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects these aapt2-only forms
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        cat "$dir/R.txt" >> "$T/rtxt/lib/$pkg"
    fi
done

# aapt can't encode android:foregroundServiceType (API 30) and dataExtractionRules (API 31) against the
# API 29 framework
sed -E -e 's/ *android:(foregroundServiceType|dataExtractionRules)="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors -M $T/aapt-manifest/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -F $T/resources.ap_ -m -J $T/rtxt --output-text-symbols $T/rtxt

# One R class per library package, with the ids that aapt gave
for lib in $T/rtxt/lib/*; do
    pkg=$(basename "$lib")
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    sort -u "$lib" | awk -v pkg="$pkg" '
        NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
        ($2 " " $3) in val {
            if (!($2 in body)) order[++n] = $2
            body[$2] = body[$2] "        public static final " $1 " " $3 " = " val[$2 " " $3] ";\n"
        }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", order[i], body[order[i]]
            print "}"
        }' $T/rtxt/R.txt - > "$T/generated-sources/r/${pkg//.//}/R.java"
done

# The app's R is the checked-in R.java: each of its numbers must be aapt's id
awk 'NR == FNR { if ($1 == "int") val[$2 " " $3] = $4; next }
    /static final class/ { type = $5 }
    /public static final int / {
        v = $7; sub(/;/, "", v); hex = sprintf("0x%08x", v)
        if (val[type " " $5] != hex) { print "R.java: " type "." $5 " is " hex ", aapt gave " val[type " " $5]; bad = 1 }
    }
    END { exit bad }' $T/rtxt/R.txt src/main/java/com/brasara/android/pcmrecorder/R.java

for f in $(find src/main/aidl -name '*.aidl'); do
    aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/aapt-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brasara.android.pcmrecorder
PROPS
