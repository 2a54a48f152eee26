#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes in target/classes and links the resources with Debian's aapt, which
# writes R.java for this app and for every library with resources, and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes
res=()
packages=()
for aar in aar/*.aar; do
	dir=aar-unpacked/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
	if [ -d "$dir/res/values" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S ../src/main/res "${res[@]}" --extra-packages "$extra" \
	-J generated-sources/r -F resources.ap_
