#!/bin/sh
# Unzips the AARs that Maven listed into target/aars, their classes into the class folders, and
# makes R and the resource apk with aapt; then points Robolectric at them.
set -e
T=$PWD/target
n=0
res=""
packages=""
for kind in main test; do
	out=$T/classes
	[ $kind = test ] && out=$T/test-classes
	mkdir -p "$out"
	for aar in $(tr ':' ' ' < "$T/aars/$kind.txt"); do
		n=$((n + 1))
		dir=$T/aars/$n
		rm -rf "$dir"
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
		[ $kind = main ] || continue
		[ -d "$dir/res" ] && res="$res -S $dir/res"
		[ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
	done
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
	--extra-packages "${packages#:}" -m -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.milelia.sound.audiofile
END
