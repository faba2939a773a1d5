#!/bin/sh
# Starts the stand-in for the indexer (stubs/src/main/java/com/autonomy/client/AutoIndexer.java)
# with the caserverautoindexer.cfg beside this script; the portal runs it from the project root.
PATH=/usr/local/bin:/usr/bin:/bin:$PATH
exec java -cp target/classes com.autonomy.client.AutoIndexer "${0%/*}/caserverautoindexer.cfg"
