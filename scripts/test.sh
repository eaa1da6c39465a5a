#!/usr/bin/env bash
# Builds the app and runs all tests on a clean checkout, installing what the build needs.
# The live-sources stand-in (stubs/MedicalApis.java) runs for the length of the tests.
# Extra arguments go to Maven, e.g. -Dtest=StartTest.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
port=18443
java stubs/MedicalApis.java "$port" target/stub/stub.p12 stubpass &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 120); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  kill -0 "$stub" || { echo "the medical API stand-in did not start" >&2; exit 1; }
  sleep 0.5
done
mvn -B test "$@"
