#!/usr/bin/env bash
# Compiles the main sources (as the pom selects them) into the folder given, without Maven.
# Needs a build that has run once (target/classpath.txt, target/generated-sources/aapt).
set -u
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:?usage: javac-check.sh OUTDIR}
mkdir -p "$out"
find "$base/src/main/java" "$base/stubs" "$base/target/generated-sources/aapt" -name '*.java' 2>/dev/null \
  | grep -v -E '/p/haeg/|/com/mibefen/|/com/yandex/mobile/ads/(quality|mediation/chartboost)/|/clipglider3/R\$' > "$out/sources.txt"
javac --release 17 -nowarn -Xmaxerrs 1000 -encoding UTF-8 -cp "$(cat "$base/target/classpath.txt")" -d "$out" @"$out/sources.txt" 2>&1 | grep -v '^Note:'
