#!/usr/bin/env bash
# Ressources Android : classes des AAR, R.java et l'apk de ressources lu par Robolectric (aapt2 de Debian).
set -euo pipefail
t=target; rm -rf $t/aarx $t/flat $t/gen; mkdir -p $t/aarx $t/flat $t/gen $t/classes $t/assets $t/test-classes/com/android/tools
links=(); pkgs=()
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aarx/$n
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o $t/flat/$n.zip
    links+=(-R $t/flat/$n.zip); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
rm -rf $t/aar
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R $t/flat/app.zip --java $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -o $t/app.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.bratevex.app
EOF
# Certificat du serveur de remplacement (stubs/InstallServer.kt)
[ -f $t/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -dname CN=app-home.example -ext SAN=dns:app-home.example \
  -validity 3650 -storetype PKCS12 -keystore $t/stub.p12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
