#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aars (main)
# and target/test-aars (test only) into something javac and Robolectric can use:
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes
#     (test-only AARs into target/test-classes), so they are on both class paths;
#  2. Debian's aapt merges src/main/res with every AAR's res/, writes R.java for
#     the app package and for each library package, and the binary resource
#     package target/app.ap_ that Robolectric loads (test_config.properties).
set -euo pipefail
BASE=${1:-$(pwd)}
T=${2:-$BASE/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "android-res: installing Debian's aapt and android-framework-res" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >/dev/null \
      || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
  else
    echo "android-res: need 'apt-get install aapt android-framework-res'" >&2
    exit 1
  fi
fi

unzip_to() { # $1 = zip file, $2 = dir; unzip is fast, jar comes with every JDK
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

unpack_classes() { # $1 = dir of copied AARs, $2 = class output dir
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    rm -rf "${a%.aar}"
    unzip_to "$a" "${a%.aar}"
  done
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip_to "$j" "$2"
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack_classes "$T/aars" "$T/classes"
unpack_classes "$T/test-aars" "$T/test-classes"

# Framework attributes this framework-res.apk (API 29) knows; newer AARs name a
# few more (core >= 1.7.0: android:lStar), which aapt rejects. Those are renamed
# android_X (an attribute of the app, declared once in target/aapt-shim) inside
# declare-styleable, so R.styleable.Foo_android_X still exists for library code,
# and dropped where XML sets them (android:X="..." or <item name="android:X">).
FW_ATTRS="$T/framework-attrs.txt"
aapt dump resources "$FRAMEWORK" 2>/dev/null \
  | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$FW_ATTRS"
SHIM="$T/aapt-shim/res/values"
rm -rf "$T/aapt-shim"; mkdir -p "$SHIM"
patch_res() { # $1 = res dir of one AAR; prints the unknown attributes it renamed
  find "$1" -name '*.xml' -print0 | FW_ATTRS="$FW_ATTRS" xargs -0 perl -i -ne '
    BEGIN { open(F, $ENV{FW_ATTRS}) or die; while (<F>) { chomp; $k{$_} = 1 } close F; }
    # aapt (v1) knows <item type="id" name="x"/>, not aapt2 s <id name="x"/>
    s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
    s#<attr name="android:(\w+)"\s*/>#$k{$1} ? $& : do { $u{$1} = 1; "<attr name=\"android_$1\"/>" }#ge;
    next if m#<item name="android:(\w+)"# && !$k{$1} && m#</item>#;
    s#\s+android:(\w+)="[^"]*"#$k{$1} ? $& : ""#ge;
    print;
    END { print STDERR "android_$_\n" for sort keys %u }' 2>&1 >/dev/null
}

res_args=()
packages=()
unknown=""
for d in "$T"/aars/*/; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    unknown="$unknown $(patch_res "${d}res")"
    res_args+=(-S "${d}res")
  fi
  # an R class for every library that has resources or a non-empty R.txt
  if [ -s "$d/R.txt" ] || [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for a in $(echo $unknown | tr ' ' '\n' | sort -u); do
    echo "  <attr name=\"$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
  done
  echo '</resources>'
} > "$SHIM/attrs.xml"
unknown=$(echo $unknown)
[ -z "$unknown" ] || echo "android-res: attributes unknown to framework-res.apk, renamed: $unknown" >&2

GEN="$T/generated-sources/aapt"   # added to the compile by build-helper-maven-plugin
NEW="$T/aapt-r-java"
rm -rf "$NEW"; mkdir -p "$NEW" "$GEN"
cmd=(aapt package -f -m --auto-add-overlay
  -M "$BASE/src/main/AndroidManifest.xml"
  -S "$BASE/src/main/res" "${res_args[@]}" -S "$T/aapt-shim/res"
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" )
  -I "$FRAMEWORK"
  ${extra:+--extra-packages "$extra"}
  -J "$NEW" -F "$T/app.ap_")
echo "${cmd[@]}" > "$T/aapt-command.txt"
"${cmd[@]}"
# copy only R.java files that changed, so that a rerun does not recompile everything
(cd "$NEW" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$NEW/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$NEW/$f" "$GEN/$f"; fi
done
