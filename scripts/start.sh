#!/usr/bin/env bash
# The start: runs the app (AppApplication, MainActivity, the plugin) under Robolectric and plays the Dart side.
# Usage: scripts/start.sh [--board[=BOARD OPTIONS]]... [--wifi SSID] [--wait MS] [--settle MS] [OPTIONS] CALL [JSON]...
#          (options: see src/test/java/com/evrebex/led/maxconfig/host/Start.java and README.md)
# e.g.   scripts/start.sh --board share/getStatus share/connect '{"qrcodeInfo":"$QR","isApPriority":false}'
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classpath.txt ] || [ ! -f target/test-classes/com/evrebex/led/maxconfig/host/Start.class ] || [ -n "$(find src stubs pom.xml -newer target/test-classes/com/evrebex/led/maxconfig/host/Start.class -print -quit)" ]; then
  mvn -B -q --no-transfer-progress test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
fi
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.evrebex.led.maxconfig.host.Start "$@"
