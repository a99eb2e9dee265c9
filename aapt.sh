#!/bin/bash
# Unpacks the AARs in target/dependency: their classes go into target/classes, and aapt makes R and
# target/notably.apk from the app's resources and theirs.
set -e
cd target
mkdir -p classes gen aar
res= packages=
for aar in dependency/*.aar; do
	dir=aar/$(basename $aar .aar)
	rm -rf $dir
	unzip -qo $aar -d $dir
	[ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d classes
	if [ -d $dir/res ]; then
		# aapt 1 refuses <id name=...>, format= on android: attributes and forward @id/ references.
		find $dir/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s#"@id/#"@+id/#g' {} +
		res="$res -S $dir/res"
	fi
	packages="$packages:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -F notably.apk -J gen --extra-packages ${packages#:}
javac -nowarn -d classes $(find gen -name R.java)
