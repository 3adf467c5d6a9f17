# Unpacks the AARs that maven-dependency-plugin copied to $1/aars, puts their classes on the
# class path and links src/main/res with their resources through Debian's aapt.
set -e
T=$1
cd "$(dirname "$0")"
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
S=(-S src/main/res)
P=
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for a in "$T"/aars/$scope/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ $scope = test ] && continue
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      S+=(-S "$d/res")
      P=$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "${P#:}" -F "$T/resources.ap_"
# R of these packages is kept in src/main/java
rm -rf "$T/generated-sources/r/cn/drasatra" "$T/generated-sources/r/androidx/lifecycle/runtime"
