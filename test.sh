#!/usr/bin/env bash
# Builds the app and runs its tests against the stand-in server, which it starts and stops.
set -euo pipefail
cd "$(dirname "$0")"
pid=$(bash stubs/start.sh)
trap 'kill "$pid" 2>/dev/null || true' EXIT
mvn -B test "$@"
