#!/bin/bash
# The start (README "Start"): bash start.sh ACTION...
# Starts the stand-in server when port 80 of 127.0.0.1 does not answer, builds, and runs the app under
# Robolectric from the manifest's launcher with the actions (src/test/java/com/raltavik/MetroShare/AppStart.java).
cd "$(dirname "$0")" || exit 1
BUILD="$PWD/${BUILD_DIR:-target}"
mkdir -p "$BUILD"
up() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
if ! up; then
  java stubs/server/StandInServer.java >"$BUILD/server.log" 2>&1 &
  echo "stand-in server started (pid $!, log $BUILD/server.log); it keeps running for later starts"
  for _ in $(seq 120); do
    up && break
    kill -0 $! 2>/dev/null || { cat "$BUILD/server.log"; echo "the stand-in server stopped"; exit 1; }
    sleep 0.5
  done
  up || { echo "the stand-in server does not answer on port 80"; exit 1; }
fi
MVN=(mvn -q -B -Dstyle.color=never -DbuildDir="$BUILD")
# offline when ~/.m2 has what the build needs
OFF=-o
if ! out=$("${MVN[@]}" -o test-compile 2>&1); then
  if grep -q "offline" <<<"$out"; then OFF=; "${MVN[@]}" test-compile || exit 1; else echo "$out"; exit 1; fi
fi
printf '%s\n' "$@" >"$BUILD/start-actions.txt"
set -o pipefail
# Robolectric's and Maven's own chatter is left out of what the start prints
"${MVN[@]}" $OFF test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.file="$BUILD/start-actions.txt" \
  -Dstart.screens="$BUILD/screens" 2> >(sed -u -e 's/\x1b\[[0-9;]*m//g' -e '/^\[Robolectric\] WARN: Android SDK/d' -e '/^Invalid ID 0x/d' -e '/Matching wrappers/d' >&2) |
  sed -u -e 's/\x1b\[[0-9;]*m//g' -e '/^\[ERROR\] *$/d' -e '/To see the full stack trace\|Re-run Maven\|For more information about the errors\|\[Help 1\]/d' \
    -e '/See dump files\|surefire-reports for the\|Failed to execute goal\|Tests run:\|<<< FAILURE\|^\[ERROR\] Failures: *$/d'
