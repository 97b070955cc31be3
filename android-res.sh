#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the resources with aapt (run by Maven in generate-sources).
set -euo pipefail
T=target; X=$T/aar; GEN=$T/gen
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes
res=(); pkgs=()
for aar in $T/aars/test/*.aar $T/aars/main/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name; [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d"
  out=$T/classes; [ -f $T/aars/main/$name.aar ] || out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ "$out" = $T/classes ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 forms that aapt1 does not read
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN --extra-packages "$extra" -F $T/app.ap_
rm -f $GEN/ar/com/garbemex/app/R.java
find $GEN -name R.java > $T/r-files.txt
javac -nowarn -d $T/classes @$T/r-files.txt
