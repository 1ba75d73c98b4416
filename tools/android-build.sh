#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and generates R with Debian's aapt.
# Run by exec-maven-plugin in generate-sources with the build directory as its argument.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar"
res=() packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric and belongs on the test class path alone.
    case $name in androidx.test*) classes="$out/test-classes" ;; *) classes="$out/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ "$classes" = "$out/classes" ] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/resources.ap_" \
    "$base/src/main/AndroidManifest.xml" > "$out/test-classes/com/android/tools/test_config.properties"
# A key pair for the stand-in server's https, made once per build directory and host list; nothing is committed.
tls="$out/tls"
san=dns:www.appserver.example,dns:www.api-host.example,dns:www.deckapp.example,dns:www.app-host.example,dns:www.calendar-service.example,dns:localhost
if [ ! -f "$tls/truststore.p12" ] || [ "$(cat "$tls/san" 2>/dev/null)" != "$san" ]; then
    mkdir -p "$tls" && rm -f "$tls"/*
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example -ext SAN=$san \
        -storetype PKCS12 -keystore "$tls/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/stub.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -storetype PKCS12 \
        -keystore "$tls/truststore.p12" -storepass changeit >/dev/null 2>&1
    echo "$san" > "$tls/san"
fi
