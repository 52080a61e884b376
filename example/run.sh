#!/usr/bin/env bash
# Builds the launcher, the example app jar and its lib folder in example/work, then starts the
# launcher there. With "scl" as first argument the app jar is run from its scl-encoded copy.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
w=example/work
rm -rf "$w"; mkdir -p "$w/app" "$w/app-scl" "$w/lib" "$w/classes"
cp example/umg.xml example/config.xml "$w"
mvn -B -q dependency:copy -Dartifact=log4j:log4j:1.2.17 -DoutputDirectory="$w/lib"
javac --release 8 -cp "$w/lib/log4j-1.2.17.jar" -d "$w/classes" example/src/example/ExampleApp.java
printf 'SC-Main-Class: example.ExampleApp\n' > "$w/manifest.txt"
jar cfm "$w/app/example-app.jar" "$w/manifest.txt" -C "$w/classes" .
if [ "$1" = scl ]; then
	java -jar target/solvano-util-1.0.jar scl "$w/app/example-app.jar" "$w/app-scl/example-app.jar"
	sed -i 's/path="app"/path="app-scl"/' "$w/config.xml"
fi
cd "$w"
java -jar ../../target/solvano-util-1.0.jar
