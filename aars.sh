#!/usr/bin/env bash
# Puts the Android libraries of deps.txt (group:artifact:version[:aar][:test]) on the class paths:
# fetches them without transitive resolution, unzips their classes into target/classes (test ones
# into target/test-classes), links the app's manifest with every AAR's resources through aapt into
# target/resources.ap_ and compiles the R classes. Argument: the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")"
T=target/aar
rm -rf $T && mkdir -p $T/x target/classes target/test-classes target/r
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  sed -E 's#^([^:]+):([^:]+):([^:]+)(:aar)?(:test)?$#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>jar\4</type><scope>compile\5</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#; s#jar:aar#aar#; s#compile:test#test#' deps.txt
  echo '</dependencies></project>'; } > $T/pom.xml
mvn -q -B -f $T/pom.xml -Dmaven.repo.local="$1" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$PWD/$T/lib"
res=() pkgs=()
for scope in compile test; do
  out=target/classes; [ $scope = test ] && out=target/test-classes
  for f in $T/lib/$scope/*; do
    n=$(basename "$f")
    if [[ $n == *.aar ]]; then
      d=$T/x/${n%.aar}; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
      if [ -d "$d/res" ]; then
        sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' "$d"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$d/res")
      fi
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml")")
    else
      unzip -qo "$f" -d $out
    fi
  done
done
rm -f target/classes/module-info.class target/classes/META-INF/versions/*/module-info.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name '*.java')
