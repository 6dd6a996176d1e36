#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes (the
# test-only androidx.test AARs go to surefire's class path instead), then has Debian's aapt make R
# for the app and each library package, and target/app.apk with the linked resources.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=ru.quavilio.system_app_manager
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  rm -rf "$dir"
  python3 -m zipfile -e "$aar" "$dir"
  case $name in
    monitor|espresso-idling-resource) continue ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && python3 -m zipfile -e "$jar" target/classes
  done
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
# aapt v1 reads neither aapt2's <id> tag nor a format on an android: attribute in a styleable.
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
# aapt v1 links a forward @id only when it is declared: every @+id of the libraries' layouts is.
mkdir -p target/aar-ids/values
{ echo '<resources>'
  grep -oh '@+id/[A-Za-z0-9_]*' target/aar/*/res/layout*/*.xml | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
  echo '</resources>'; } > target/aar-ids/values/ids.xml
res+=(-S target/aar-ids)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J target/generated-sources/r --extra-packages "$packages" -F target/app.apk
