#!/bin/bash
# The start: builds, starts the store server replacement (unless NO_SERVER=1) and runs the app in
# Robolectric, which prints the screen's visible text and writes a screenshot to target/; then stops that server.
# Usage: bash build/start.sh [deep link, e.g. vizmangaapp://?manga_id=1001]
set -e
cd "$(dirname "$0")/.."
if [ -z "$NO_SERVER" ]; then
  bash stubs/server/start.sh
  trap 'bash stubs/server/start.sh stop' EXIT # pass or fail, the server started here ends with this run
fi
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlink="$1"
