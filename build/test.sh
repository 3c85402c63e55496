#!/bin/bash
# Builds and runs every test, with the store server replacement that they need.
set -e
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
mvn -B test
