#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin). "main": puts the classes of the AARs that copy-dependencies left in
# target/aar on the class path, makes R and target/resources.ap_ with aapt, and makes the certificate,
# trust store and hosts file through which runs and tests reach the sports stand-in under its real name.
# "test": puts the classes of the test AARs (target/aar-test) on the test class path.
set -euo pipefail
cd "$(dirname "$0")/target"
jars() { for j in "$1"/classes.jar "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" && { unzip -qqo "$j" 'META-INF/*.kotlin_module' -d "$2" || true; }; done; true; }
if [ "$1" = test ]; then
  for a in aar-test/*.aar; do rm -rf x && unzip -qo "$a" -d x && jars x test-classes; done
  exit 0
fi
rm -rf aar-res gen && mkdir -p aar-res gen classes
args=() pkgs=()
for a in aar/*.aar; do
  d=aar-res/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  jars "$d" classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    args+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
if [ ! -f trust.p12 ]; then
  keytool -genkeypair -alias sports -keyalg RSA -validity 3650 -dname CN=www.sofascore.com -ext SAN=dns:www.sofascore.com \
    -keystore sports.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias sports -keystore sports.p12 -storepass changeit -file sports.cer
  keytool -importcert -noprompt -alias sports -file sports.cer -keystore trust.p12 -storepass changeit
fi
printf '127.0.0.1 www.sofascore.com\n127.0.0.1 localhost\n' > hosts
