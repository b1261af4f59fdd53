# Fetches the AndroidX/Compose/haze AARs, unpacks their classes into target/classes and makes their R classes
# and target/r.apk with Debian's aapt (Maven can't resolve the androidx graph itself).
set -e
cd "$(dirname "$0")"; mkdir -p target; cd target
X=androidx; C=$X.compose
for d in $C.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.10.0 $C.{runtime:runtime{,-saveable,-retain,-annotation},foundation:foundation{,-layout},animation:animation{,-core},material:material-ripple}-android:1.10.0 \
 $C.material:material-icons-core-android:1.7.8 $C.material3:material3-android:1.4.0 $X.activity:activity{,-ktx,-compose}:1.12.0 $X.core:core{,-ktx}:1.17.0 $X.core:core-viewtree:1.0.0 \
 $X.lifecycle:lifecycle-{runtime{,-ktx,-compose},viewmodel{,-savedstate}}-android:2.9.4 $X.lifecycle:lifecycle-livedata-core:2.9.4 $X.lifecycle:lifecycle-common-jvm:2.9.4:jar \
 $X.savedstate:savedstate{,-compose}-android:1.3.3 $X.navigationevent:navigationevent{,-compose}-android:1.0.0 $X.annotation:annotation-experimental:1.4.1 $X.annotation:annotation-jvm:1.9.1:jar \
 $X.collection:collection-jvm:1.5.0:jar $X.arch.core:core-common:2.2.0:jar $X.arch.core:core-runtime:2.2.0 $X.customview:customview-poolingcontainer:1.0.0 $X.emoji2:emoji2:1.4.0 \
 $X.graphics:graphics-path:1.0.1 $X.tracing:tracing-android:1.3.0 $X.profileinstaller:profileinstaller:1.4.0 $X.startup:startup-runtime:1.1.1 $X.autofill:autofill:1.0.0 \
 $X.window:window:1.5.0 $X.window:window-core-android:1.5.0 $X.transition:transition:1.6.0 org.jetbrains.kotlinx:kotlinx-coroutines-{core-jvm,android}:1.9.0:jar \
 org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.7.3:jar $X.test:monitor:1.8.0 dev.chrisbanes.haze:haze-android:1.7.2; do
 IFS=: read g a v t <<<"$d"; D="$D<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>d</groupId><artifactId>d</artifactId><version>1</version><dependencies>$D</dependencies></project>" > d.xml
mvn -q -B -f d.xml dependency:copy-dependencies -DoutputDirectory=lib
rm -rf aar r; mkdir aar r
for f in lib/*.aar; do unzip -qo $f -d aar/$(basename $f .aar); done
for j in lib/*.jar aar/*/classes.jar aar/*/libs/*.jar; do unzip -qo $j -d classes; done
sed -i 's/<id /<item type="id" /;/android:lStar/d' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $(printf ' -S %s' aar/*/res) --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:) -J r -F r.apk
javac -nowarn -d classes $(find r -name R.java)
