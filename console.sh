#!/usr/bin/env bash
# Starts the console, the host's part: it opens the plug-in's forms and drives them (see README, Start).
# Usage: ./console.sh [command file]   (commands from standard input without a file)
set -e
cd "$(dirname "$0")"
if [ ! -f 002_cc/target/002_cc-1.0-SNAPSHOT.jar ]; then mvn -q -B install -DskipTests; fi
if [ ! -f target/console.cp ]; then mvn -q -B -pl 002_cc dependency:build-classpath -Dmdep.outputFile=../target/console.cp; fi
exec java -Dfile.encoding=UTF-8 -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory ${CONSOLE_OPTS:-} -cp "002_cc/target/classes:$(cat target/console.cp)" standin.console.Console "$@"
