#!/bin/bash
# Maven 3.9 (Tycho 4 needs it, the machine has 3.8): fetched once from Maven Central with the machine's mvn.
set -eu
V=3.9.9; D=${MAVEN39_HOME:-$HOME/.m2/apache-maven-$V}
if [ ! -x "$D/bin/mvn" ]; then
  T=$(mktemp -d)
  (cd "$T" && mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.apache.maven:apache-maven:$V:tar.gz:bin -DoutputDirectory="$T")
  mkdir -p "$D" && tar xzf "$T/apache-maven-$V-bin.tar.gz" --strip-components=1 -C "$D" && rm -rf "$T"
fi
exec "$D/bin/mvn" "$@"
