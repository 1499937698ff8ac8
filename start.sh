#!/bin/sh
# Starts the game with the mod: the stand-in launcher (standin.Launch in stubs/, not Fabric Loader) on the
# JDK build.sh uses. Builds first when the build is missing or a source is newer. Options go to the game:
#   --dir <gameDir> (default run: configs, saves, data packs)   --mods trinkets,naturalist (stand-in mods)
# Then one player action a line from standard input.
root=$(cd "$(dirname "$0")" && pwd)
. "$root/jdk.sh"
stamp=$root/mod/target/run.classpath
if [ ! -f "$stamp" ] || [ ! -d "$root/mod/target/classes" ] \
   || [ -n "$(find "$root/src/main" "$root/stubs/src/main" "$root"/pom.xml "$root"/*/pom.xml -newer "$stamp" 2>/dev/null | head -1)" ]; then
  log=$(cd "$root" && ./build.sh -q install -DskipTests 2>&1) || { printf '%s\n' "$log" >&2; exit 1; }
  touch "$stamp"
fi
exec "$JAVA_HOME/bin/java" -cp "$root/mod/target/classes:$(cat "$stamp")" standin.Launch "$@"
