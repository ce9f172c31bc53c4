#!/bin/sh
# STAND-IN device program for the novacomd stand-in: ends a recovery step that stopped reporting.
kill "$1" 2>/dev/null
echo "cleaned up $1"
