#!/usr/bin/env bash
# Starts the app in its host here: the stand-in server, then the launcher activity in Robolectric,
# printing what the screen shows. "bash start.sh offline" starts it with no network.
set -euo pipefail
cd "$(dirname "$0")"
pid=$(bash stubs/start.sh)
trap 'kill "$pid" 2>/dev/null || true' EXIT
mvn -q -B test -Dtest=LaunchApp -Dlaunch.offline="$([ "${1:-}" = offline ] && echo true || echo false)"
