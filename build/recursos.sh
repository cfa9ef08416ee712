#!/usr/bin/env bash
# Recursos Android sin AGP (lo llama pom.xml en generate-sources): desempaqueta los AAR,
# pone sus clases en target/classes, reescribe las formas que solo entiende aapt2 y genera
# R y target/resources.ap_ con el aapt de Debian. Deja también la configuración de Robolectric.
set -euo pipefail
t="$PWD/target"
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

for a in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
done

# Formas de aapt2 que aapt 1 rechaza.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find "$t/aar-x" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

recursos=()
paquetes=()
for d in $(ls -d "$t"/aar-x/*/res | sort); do
    recursos+=(-S "$d")
    paquetes+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$(dirname "$d")/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zenlarix.pagoclaro
EOF
