#!/usr/bin/env bash
# Does the Android build steps that Maven lacks: puts the AARs' classes on the class paths,
# compiles the resources with Debian's aapt into target/resources.ap_ (with the assets),
# writes the app's and each library's R class, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Library classes (and resources) out of the AARs, once per dependency set.
if [ ! -f $T/aar-x/.done ] || [ pom.xml -nt $T/aar-x/.done ]; then
  rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
      name=$(basename "$aar" .aar)
      [ $scope = test ] && [ -e $T/aar/main/$name.aar ] && continue
      x=$T/aar-x/$name
      mkdir -p "$x" && unzip -qo "$aar" -d "$x"
      if [[ $name == material-calendarview-* ]]; then
        java -cp "$T/tools/asm-9.7.jar:$T/tools/asm-commons-9.7.jar" build/Remap.java "$x/classes.jar" "$x/classes-androidx.jar"
        mv "$x/classes-androidx.jar" "$x/classes.jar"
      fi
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $dest
      done
      [ $scope = test ] && rm -rf "$x"
    done
  done
  touch $T/aar-x/.done
fi

# 2. Library resources, with the three aapt2-only forms that aapt v1 rejects rewritten in copies.
rm -rf $T/android && mkdir -p $T/android/libres $T/android/assets $T/android/symbols $T/generated-sources/r
LIBRES=()
for x in $T/aar-x/*/; do
  name=$(basename "$x")
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
  cp -r "$x/res" $T/android/libres/$name
  find $T/android/libres/$name -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
  find $T/android/libres/$name -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  LIBRES+=(-S $T/android/libres/$name)
done

# 3. Assets: the bundled database made from its SQL source, at the version DatabaseHelper expects.
[ -d src/main/assets ] && cp -r src/main/assets/. $T/android/assets/
python3 -c "import sqlite3,sys; c=sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1], encoding='utf-8').read()); c.commit()" \
  src/main/sql/Diet123.sql $T/android/assets/Diet123

# 4. aapt: the app's R and the resource package Robolectric loads.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${LIBRES[@]}" \
  -A $T/android/assets -I $FRAMEWORK -J $T/generated-sources/r --output-text-symbols $T/android/symbols \
  -F $T/resources.ap_

# 5. Each library's R class, with the app's values.
python3 build/library_r.py $T/android/symbols/R.txt $T/generated-sources/r $T/aar-x/*/

# 6. Robolectric's build config.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norrino.CalTrackerApp
PROPS
