#!/bin/sh
# Starts the stand-in for the search server (stubs/src/main/java/com/autonomy/client/IndexServer.java)
# with the dre.cfg beside this script; the portal runs it from the project root.
PATH=/usr/local/bin:/usr/bin:/bin:$PATH
exec java -cp target/classes com.autonomy.client.IndexServer "${0%/*}/dre.cfg"
