#!/bin/sh
# Runs Maven on the newest JDK under /usr/lib/jvm: the mod targets Java 21 (--release 21),
# which the machine's default JDK 17 cannot compile for. Arguments go to Maven.
for d in /usr/lib/jvm/*/; do
  v=$(sed -n 's/^JAVA_VERSION="\([0-9]*\).*/\1/p' "$d/release" 2>/dev/null)
  [ -x "$d/bin/javac" ] && [ -n "$v" ] && echo "$v $d"
done | sort -n | tail -1 | { read v d; echo "$d"; } > /tmp/selmetra-jdk.$$
JAVA_HOME=$(cat /tmp/selmetra-jdk.$$); rm -f /tmp/selmetra-jdk.$$
export JAVA_HOME
exec mvn "$@"
