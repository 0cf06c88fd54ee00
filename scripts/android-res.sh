#!/usr/bin/env bash
# Unpack the AARs that maven-dependency-plugin copied, compile every AAR's res/ and the app's res/
# with aapt2, and link them: R.java for the app package and one per AAR package (--extra-packages),
# plus the resource apk Robolectric loads (test_config.properties: android_resource_apk).
# usage: android-res.sh AAPT2 FRAMEWORK_APK MANIFEST APP_RES AAR_FILES_DIR WORK_DIR R_OUT_DIR APK_OUT APP_R_PACKAGES ASSETS
# (APP_R_PACKAGES: colon-separated packages that get the app's R too; ASSETS: the app's assets dir)
set -euo pipefail
aapt2=$1 framework=$2 manifest=$3 appres=$4 aarfiles=$5 work=$6 rdir=$7 apk=$8 apppkgs=$9 assets=${10}
command -v "$aapt2" >/dev/null || { echo "android-res: $aapt2 not found (apt-get install aapt)" >&2; exit 1; }

mkdir -p "$work/flat"
overlays=()
pkgs=()
for f in "$aarfiles"/*.aar; do
  name=$(basename "$f" .aar)
  d="$work/$name"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d" "$work/flat/$name.flata"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  fi
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] || continue
  has_res=false; [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && has_res=true
  if $has_res; then
    [ -f "$work/flat/$name.flata" ] || "$aapt2" compile --dir "$d/res" -o "$work/flat/$name.flata"
    overlays+=(-R "$work/flat/$name.flata")
  fi
  # an R class for every AAR whose code may use one (own res, or an R.txt inherited from its dependencies)
  if $has_res || [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
rm -f "$work/flat/app.flata"
"$aapt2" compile --dir "$appres" -o "$work/flat/app.flata"
extra=$apppkgs:$(IFS=:; echo "${pkgs[*]}")

rm -rf "$rdir"; mkdir -p "$rdir" "$(dirname "$apk")"
# libraries first, the app's own res last: with overlay semantics the last definition wins
"$aapt2" link -o "$apk" -I "$framework" --manifest "$manifest" -A "$assets" \
  --auto-add-overlay "${overlays[@]}" -R "$work/flat/app.flata" \
  --java "$rdir" --extra-packages "$extra"
echo "android-res: $((${#overlays[@]}/2)) AAR res dirs, ${#pkgs[@]} AAR R packages, $(find "$rdir" -name R.java | wc -l) R.java, $apk"
