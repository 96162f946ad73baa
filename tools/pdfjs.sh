#!/bin/sh
# Puts pdf.js (npm package pdfjs-dist) into src/main/assets/pdfviewer for TermsActivity's viewer:
# build/pdf.js, build/pdf.worker.js and web/compatibility.js of pdfjs-dist 1.10.100. Fetched with npm into a cache
# under $HOME/.cache only when one of the three files is missing.
set -e
VERSION=1.10.100
DEST="$(cd "$(dirname "$0")/.." && pwd)/src/main/assets/pdfviewer"
[ -f "$DEST/pdf.js" ] && [ -f "$DEST/pdf.worker.js" ] && [ -f "$DEST/compatibility.js" ] && exit 0

CACHE="${XDG_CACHE_HOME:-$HOME/.cache}/pdfjs-dist-$VERSION"
if [ ! -f "$CACHE/package/build/pdf.worker.js" ]; then
    if ! command -v npm >/dev/null 2>&1; then
        echo "tools/pdfjs.sh: npm is needed to fetch pdfjs-dist@$VERSION (the terms viewer's pdf.js); install npm" \
             "(e.g. apt-get install -y npm) or put pdf.js, pdf.worker.js and compatibility.js into $DEST" >&2
        exit 1
    fi
    TMP=$(mktemp -d)
    trap 'rm -rf "$TMP"' EXIT
    (cd "$TMP" && npm pack --silent "pdfjs-dist@$VERSION" >/dev/null)
    mkdir -p "$CACHE"
    tar -xzf "$TMP"/pdfjs-dist-$VERSION.tgz -C "$CACHE" package/build/pdf.js package/build/pdf.worker.js \
        package/web/compatibility.js
fi
mkdir -p "$DEST"
cp "$CACHE/package/build/pdf.js" "$CACHE/package/build/pdf.worker.js" "$CACHE/package/web/compatibility.js" "$DEST/"
echo "tools/pdfjs.sh: pdfjs-dist $VERSION copied into $DEST"
