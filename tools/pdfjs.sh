#!/bin/sh
# Puts pdf.js (npm package pdfjs-dist) into src/main/assets/pdfviewer for TermsActivity's viewer.
# Filled in by the terms issue.
exit 0
