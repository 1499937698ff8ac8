# Sourced by build.sh and start.sh: JAVA_HOME = the newest JDK under /usr/lib/jvm (the mod targets
# Java 21, which the machine's default JDK 17 cannot compile for or run).
JAVA_HOME=$(for d in /usr/lib/jvm/*/; do
  v=$(sed -n 's/^JAVA_VERSION="\([0-9]*\).*/\1/p' "$d/release" 2>/dev/null)
  [ -x "$d/bin/javac" ] && [ -n "$v" ] && echo "$v ${d%/}"
done | sort -n | tail -1 | cut -d' ' -f2-)
export JAVA_HOME
