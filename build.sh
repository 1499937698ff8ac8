#!/bin/sh
# Runs Maven on the newest JDK under /usr/lib/jvm (see jdk.sh): the mod targets Java 21 (--release 21),
# which the machine's default JDK 17 cannot compile for. Arguments go to Maven.
. "$(dirname "$0")/jdk.sh"
exec mvn "$@"
