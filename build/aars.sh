#!/bin/sh
# Unpacks the androidx AARs that Maven copied into target/aars, puts their classes on the class paths
# and links src/main/res with their resources through Debian's aapt into R and the resources file
# that Robolectric reads (com/android/tools/test_config.properties).
set -e
base="$1"; target="$2"
aars="$target/aars"; classes="$target/classes"; testclasses="$target/test-classes"
mkdir -p "$classes" "$testclasses" "$target/generated-sources/r"
res_args=""; packages="res:resources:com.alrotra.fwk.barcodereader"
for kind in main test; do
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      # this aapt refuses <id name=".."/>: write it as an item
      [ -f "$dir/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
    out="$classes"; [ "$kind" = test ] && out="$testclasses"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$kind" = main ]; then
      pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages="$packages:$pkg"
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args="$res_args -S $dir/res"
    fi
  done
done
assets=""; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res_args $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=fr.ralrevex.android.hm1
PROPS
