#!/usr/bin/env bash
# Maven-side "AGP lite": explode AARs, link resources with Debian's aapt (v1), emit library R classes.
# args: <basedir> <target dir> <framework-res.apk> <jar tool>
set -euo pipefail
BASE=$1; T=$2; FRAMEWORK=$3; JAR=$4
APP_PKG=io.secure.keyboard
command -v aapt >/dev/null || { echo "aapt not found: run build/setup-debian.sh (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run build/setup-debian.sh" >&2; exit 1; }

explode() { # <aar dir> <exploded root> <classes dest>
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d="$2/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$JAR" xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$3" && "$JAR" xf "$j")
    done
  done
  rm -rf "$3/META-INF/MANIFEST.MF"
}
explode "$T/aar-files/main" "$T/aars" "$T/classes"
explode "$T/aar-files/test" "$T/test-aars" "$T/test-classes"

# Resource directories: app first (wins), then every AAR that ships res/, made palatable to aapt v1:
#  - aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
#  - android:lStar (API 31) is unknown to Debian's API-29 framework-res.apk: swap it for a private
#    placeholder attr, then rename the generated R field back so library bytecode still links.
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
rm -rf "$T/libres"
for d in "$T"/aars/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$T/libres/$name"; cp -r "$d/res" "$T/libres/$name/res"
    find "$T/libres/$name/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="lStarPlaceholderForApi29Aapt" format="float"/>#g' {} +
    RES_ARGS+=(-S "$T/libres/$name/res")
  fi
done
GEN="$T/generated-sources/aapt"; rm -rf "$T/aapt-r"; mkdir -p "$T/aapt-r"
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  -0 skwb -A "$BASE/src/main/assets" -F "$T/resources.ap_" -J "$T/aapt-r" --output-text-symbols "$T"
# Debian's aapt writes R.java flat into -J (and --extra-packages overwrite each other), so clone the
# app R into every library package ourselves (AGP's non-namespaced R classes are identical anyway).
APP_R=$(find "$T/aapt-r" -name R.java | head -1)
sed -i 's/_lStarPlaceholderForApi29Aapt\b/_android_lStar/g' "$APP_R"
for pkg in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  mkdir -p "$GEN/${pkg//.//}"
  sed "s/^package $APP_PKG;/package $pkg;/" "$APP_R" > "$GEN/${pkg//.//}/R.java"
done
# The app's own R is hand-written (src/main/java/io/secure/keyboard/R.java): fail if any pinned id drifted.
ids() { awk '/ class [A-Za-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
  match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "." tolower(s) }' "$1" | sort; }
BAD=$(comm -23 <(ids "$BASE/src/main/java/${APP_PKG//.//}/R.java") <(ids "$APP_R"))
[ -z "$BAD" ] || { echo "R.java ids not in packaged table (pin them in res/values/public.xml): $BAD" >&2; exit 1; }
echo "[prepare-android] $(ids "$BASE/src/main/java/${APP_PKG//.//}/R.java" | wc -l) hand-written R ids match the packaged resource table"
