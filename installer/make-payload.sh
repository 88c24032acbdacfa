#!/usr/bin/env bash
# Lays out the installer payload from the build: make-payload.sh [dhub2.jar] [payload folder].
# The Windows launchers and the service wrapper are the stand-ins from stubs/windows.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
jar="${1:-$root/target/dhub2.jar}"
payload="${2:-$root/target/installer/payload}"
stubs="$root/stubs/windows"
rm -rf "$payload"
mkdir -p "$payload/editor/DHub/app" "$payload/service-manager/DHub Service Manager/app" "$payload/runtime/app"
cp -r "$root/installer/payload/." "$payload/"
cp "$jar" "$payload/editor/DHub/app/dhub2.jar"
cp "$stubs/DHub.exe" "$payload/editor/DHub/"
cp "$jar" "$payload/service-manager/DHub Service Manager/app/dhub2.jar"
cp "$stubs/DHub Service Manager.exe" "$payload/service-manager/DHub Service Manager/"
cp "$jar" "$payload/service/dhub-service.jar"
cp "$stubs/winstub.py" "$payload/service/winsw.exe"
echo "The stand-in launchers run the java on the PATH; no Java runtime is bundled." > "$payload/runtime/app/README.txt"
echo "$payload"
