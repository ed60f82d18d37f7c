#!/usr/bin/env bash
# Builds the mod, starts the Open-Meteo stand-in and the example server with the mod pointed at
# it, and stops the stand-in when the server ends. Options go to the example server:
# [--singleplayer] [--op NAME]...
set -eu
cd "$(dirname "$0")"
mvn -B -ntp -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
java -cp "$classpath" standin.OpenMeteoStandIn 0 stubs/places.tsv > target/open-meteo.log &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT
until url=$(grep -o 'http://[0-9.:]*' target/open-meteo.log); do
    kill -0 $standin
    sleep 0.2
done
java -cp "$classpath" -Dminovo.searchUrl="$url/v1/search" -Dminovo.forecastUrl="$url/v1/forecast" \
    standin.ExampleServer "$@"
