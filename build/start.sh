#!/bin/bash
# The start command: builds the app and runs it in its Robolectric host (com.selvetix.group.host.StartApp).
# Input lines come from standard input (see README); output is what the app shows after each step.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt >/dev/null
CP=target/test-classes:target/classes:$(tr ':' '\n' < target/test-cp.txt | grep -v '\.aar$' | paste -sd:)
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.security.manager=allow -cp "$CP" \
  org.junit.runner.JUnitCore com.selvetix.group.host.StartApp
