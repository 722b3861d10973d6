#!/bin/bash
# Starts codei Plus with its stand-ins (stubs/): the server of its pages and the licence server,
# the Windows commands and the Arduino board. The program runs in run/, its working folder.
# STUBS_WWW may name a folder laid out as host/path whose files are served before stubs/www.
cd "$(dirname "$0")"
ROOT=$PWD
if [ ! -d target/lib ] || [ -n "$(find src stubs/controlsfx pom.xml -newer target/classes -print -quit)" ]; then
	mvn -B -q -DskipTests compile dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib || exit 1
	touch target/classes
fi
mkdir -p run/output run/save run/compiler
export PATH=$ROOT/stubs/bin:$PATH STUBS_LOG=$ROOT/run/stubs.log

python3 -u stubs/server.py 0 ${STUBS_WWW:+"$STUBS_WWW"} stubs/www > run/server.log 2>&1 &
SERVER=$!
setsid bash -c 'while :; do board "$0"; sleep 0.2; done' "$ROOT/run/ttyArduino" &
BOARD=$!
trap 'kill $SERVER; kill -- -$BOARD' EXIT
until PORT=$(sed -n 's/^port //p' run/server.log) && [ -n "$PORT" ]; do sleep 0.1; done

cd run
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dgnu.io.rxtx.SerialPorts=$ROOT/run/ttyArduino \
	--module-path ../target/lib --add-modules javafx.web,javafx.fxml -cp "../target/classes:../target/lib/*" \
	LorneTix.Main "$@"
