#!/bin/bash
# Starts the store server replacement (StoreServer.java) in the background unless something already
# answers on 127.0.0.1:443, waits until it is ready (60 s at most) and prints its pid.
# Stop it (and wait until it has ended) with: stubs/server/start.sh stop
cd "$(dirname "$0")/../.." || exit 1
mkdir -p target/server
if [ "$1" = stop ]; then
  pid=$(cat target/server/server.pid 2>/dev/null) && kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
  rm -f target/server/server.pid; exit 0
fi
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  cat target/server/server.pid 2>/dev/null || echo "something already answers on 127.0.0.1:443"; exit 0
fi
nohup java stubs/server/StoreServer.java > target/server/server.log 2>&1 < /dev/null &
pid=$!
echo "$pid" > target/server/server.pid
for _ in $(seq 600); do
  grep -q "StoreServer ready" target/server/server.log && { echo "$pid"; exit 0; }
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.1
done
echo "StoreServer did not start; see target/server/server.log:" >&2
cat target/server/server.log >&2
kill "$pid" 2>/dev/null; rm -f target/server/server.pid
exit 1
