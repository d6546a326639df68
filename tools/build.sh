#!/usr/bin/env bash
# The build's one entry point: the AAR files and aapt's output first (tools/aars.xml,
# tools/android-prep.sh), then Maven with the given goals, e.g. `tools/build.sh test`.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f tools/aars.xml initialize
bash tools/android-prep.sh
exec mvn -B "$@"
