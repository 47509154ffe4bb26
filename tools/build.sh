#!/usr/bin/env bash
# Installs what the build needs and the machine lacks (Debian packages), then runs Maven with the
# given arguments, `test` by default.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
command -v javac >/dev/null || missing+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null || missing+=(maven)
command -v unzip >/dev/null || missing+=(unzip)
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi
[ $# -gt 0 ] || set -- test
mvn -B "$@"
