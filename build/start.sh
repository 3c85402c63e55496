#!/bin/bash
# The start: builds, starts the store server replacement (unless NO_SERVER=1) and runs the app in
# Robolectric, which prints the screen's visible text and writes a screenshot to target/.
# Usage: bash build/start.sh [deep link, e.g. vizmangaapp://?manga_id=1001]
set -e
cd "$(dirname "$0")/.."
[ -n "$NO_SERVER" ] || bash stubs/server/start.sh
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlink="$1"
