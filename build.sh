#!/bin/bash
set -e
plugin=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
mvn -q $plugin:copy-dependencies -DincludeTypes=aar
# These POMs list AARs as jars: each comes alone.
for aar in com.google.android.material:material:1.4.0 androidx.constraintlayout:constraintlayout:2.0.1 \
	androidx.coordinatorlayout:coordinatorlayout:1.2.0 androidx.cardview:cardview:1.0.0 \
	com.github.skydoves:transformationlayout:1.1.4 pub.devrel:easypermissions:3.0.0; do
	mvn -q $plugin:copy -Dartifact=$aar:aar -DoutputDirectory=target/dependency
done
cd target
mkdir -p classes gen aar
for aar in dependency/*.aar; do
	dir=aar/$(basename $aar .aar)
	unzip -qo $aar -d $dir
	unzip -qo $dir/classes.jar -d classes
	[ ! -d $dir/res ] || res="$res -S $dir/res"
	packages="$packages:$(grep -o 'package="[^"]*' $dir/AndroidManifest.xml | cut -c10-)"
done
# Rewrites what aapt 1 refuses.
find aar -path '*/res/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -F notably.apk -J gen --extra-packages ${packages#:}
javac -nowarn -d classes $(find gen -name R.java)
cd ..
mvn -q "$@"
