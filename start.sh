#!/usr/bin/env bash
# Starts the catalog stub server and launches MainActivity under Robolectric; prints what the first
# screen shows (also in target/first-screen.txt) and, on x86_64, saves target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
cat target/first-screen.txt
