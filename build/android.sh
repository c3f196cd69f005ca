#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to $1/aars, links the app's resources and
# theirs with aapt into R.java and a resource package, and lists each AAR's classes.jar for the
# class paths.
set -euo pipefail
T="$1"
cd "$(dirname "$0")/.."
mkdir -p "$T/aar" "$T/generated-sources/r"
jars=(); res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && jar xf "$aar"); fi
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 16 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
(IFS=:; printf '%s' "${jars[*]}") > "$T/aar-classpath.txt"
(IFS=,; printf '%s' "${jars[*]}") > "$T/aar-classpath-commas.txt"
