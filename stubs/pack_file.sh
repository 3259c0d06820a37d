#!/bin/bash
# Stand-in for the studio's card-plist script: ./pack_file.sh OUT_FILE THEME_DIR encrypts
# THEME_DIR/<file name of OUT_FILE> into OUT_FILE with the stand-in for Quick's packer beside it.
stubs=$(dirname "$(readlink -f "$0")")
exec "$stubs/quick/bin/pack_files.sh" -i "$2/$(basename "$1")" -o "$1" -ek YOUR_ENCRYPTION_KEY -es XXTEA
