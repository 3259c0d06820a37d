#!/bin/bash
# Stand-in for Quick-Cocos2d-x's bin/pack_files.sh: runs PackFiles.java beside it (Java 11+ source launch).
exec java "$(dirname "$(readlink -f "$0")")/PackFiles.java" "$@"
