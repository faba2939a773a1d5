#!/bin/sh
# Runs the importer on the portal installed in this folder, e.g. "./import.sh templates" (see the
# README); the program's jars are in lib/.
cd "%INSTALL_DIR%"
exec "%INSTALL_JAVA_HOME%%JAVA_PATH%" %JIT% -Dportal.dir=%INSTALL_DIR% -cp "%INSTALL_DIR%lib/*" com.ca.portal.base.importer.Importer "$@"
