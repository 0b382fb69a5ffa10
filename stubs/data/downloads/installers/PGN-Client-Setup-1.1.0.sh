#!/bin/sh
echo "PGN Client 1.1.0 installer (stand-in): nothing is installed on this machine."
