#!/usr/bin/env bash
# Compiles the whole of src/main/java, the files left out of the build too (profile whole-tree),
# writes javac's errors to target/errors.txt and prints the number of errors per file.
# Usage: bash tools/errors.sh [PATH-FILTER]   e.g. bash tools/errors.sh app/request
set -uo pipefail
cd "$(dirname "$0")/.."
mvn -B -Pwhole-tree compile > target/whole-tree.log 2>&1 || true
grep -E '^\[(ERROR|WARNING)\] /.*\.java:\[[0-9]+,[0-9]+\]' -A 3 target/whole-tree.log \
  | grep -v '^--$' | sed -E "s#^\[(ERROR|WARNING)\] $PWD/##" > target/errors.txt
grep -oE '^src/main/java/[^:]+\.java:\[[0-9]+,[0-9]+\] ' target/errors.txt | grep -E "${1:-.}" \
  | sed -E 's#:\[.*##' | sort | uniq -c | sort -rn
echo "$(grep -cE '^src/main/java/.*\.java:\[[0-9]+,[0-9]+\] ' target/errors.txt) errors; all of them: target/errors.txt"
