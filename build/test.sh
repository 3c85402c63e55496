#!/bin/bash
# Builds and runs every test, with the store server replacement that they need, and stops that server.
set -e
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
trap 'bash stubs/server/start.sh stop' EXIT # pass or fail, the server started here ends with this run
mvn -B test
