#!/bin/bash
# Unpacks the support library AARs (their classes into target/classes, the test-only ones into
# target/test-classes) and links src/main/res with the AARs' resources into R and
# target/resources.ap_ with aapt. Argument: the framework-res.apk to link against.
set -e
cd "$(dirname "$0")"
framework=$1
x=target/aar-x
rm -rf $x target/generated-sources/r
mkdir -p $x target/classes target/test-classes target/generated-sources/r
res=()
pkgs=()
for aar in target/aar/*.aar target/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  d=$x/$(basename "$aar" .aar)
  mkdir -p $d
  unzip -qo "$aar" -d $d
  case $aar in
    target/aar/*) dest=target/classes ;;
    *) dest=target/test-classes ;;
  esac
  [ -f $d/classes.jar ] && (unzip -qo $d/classes.jar -d $dest -x 'META-INF/*' > /dev/null 2>&1 || [ $? = 11 ])
  if [ $dest = target/classes ] && [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages $extra} -I "$framework" -J target/generated-sources/r -F target/resources.ap_
