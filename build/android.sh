#!/usr/bin/env bash
# The Android part of the Maven build (exec-maven-plugin runs it in the compile phase, after the
# dependency plugin has laid out target/aar, target/compile-classpath.txt and target/kotlinc):
# unpacks the AARs onto the class path, makes the R classes and the resource APK with Debian's
# aapt, compiles src/main/java and stubs/ with the kotlin-android-extensions compiler plugin, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk
package=com.bribedor.floservice.bios

rm -rf "$target/aar/unpacked" "$target/r" "$target/kotlin-classes"
mkdir -p "$classes" "$target/test-classes/com/android/tools" "$target/r" "$target/kotlin-classes"

res_dirs=()
packages=()
for scope in main test; do
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        into=$classes
        [ "$scope" = test ] && into=$target/test-classes
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
        done
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know three aapt2 idioms that the AARs use.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            res_dirs+=(-S "$dir/res")
        fi
    done
done
# The AARs' META-INF holds nothing that runs here, and the Kotlin 2 metadata in Robolectric's
# crashes the 1.7 compiler.
rm -rf "$classes/META-INF" "$target/test-classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/r" \
    -F "$target/resources.ap_"
javac -nowarn --release 8 -d "$classes" $(find "$target/r" -name R.java)

java -cp "$target/kotlinc/lib/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -nowarn -no-stdlib -no-reflect -jvm-target 1.8 -Xskip-metadata-version-check \
    -Xnullability-annotations=@android.annotation:warn \
    -classpath "$(cat "$target/compile-classpath.txt"):$classes" -d "$target/kotlin-classes" \
    -Xplugin="$(echo "$target"/kotlinc/plugin/kotlin-android-extensions-*.jar)" \
    -P "plugin:org.jetbrains.kotlin.android:package=$package,plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res" \
    src/main/java stubs
cp -r "$target/kotlin-classes/." "$classes/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
EOF
