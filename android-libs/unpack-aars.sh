#!/usr/bin/env bash
# Unpacks each AAR of $1 into $2/<name>/ (res/, AndroidManifest.xml) and its classes.jar and libs/*.jar into $3.
# Kotlin needs the META-INF/*.kotlin_module files, so they are kept. A .unpacked marker skips done work.
set -euo pipefail
src=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
classes=$(cd "$classes" && pwd)
shopt -s nullglob
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  [ -f "$dir/.unpacked" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  touch "$dir/.unpacked"
done
