#!/usr/bin/env python3
"""Stand-in for the service's own servers (boot file, API, CDN, ad server), which can't be had here.

It serves the files under stubs/www by path, for GET and POST alike (the host sends POST), answers
404 for anything else, and appends every request to the log as a JSON line: method, path and query,
Referer, Content-Type and body.
Usage: python3 stubs/server.py [port [log]]   (defaults: 8642, stubs/requests.log)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, "www")
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
LOG = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "requests.log")


class Handler(BaseHTTPRequestHandler):
    def serve(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        record = {"method": self.command, "path": self.path, "referer": self.headers.get("Referer"),
                  "type": self.headers.get("Content-Type"), "body": body.decode("utf-8", "replace")}
        with open(LOG, "a") as log:
            log.write(json.dumps(record) + "\n")
        path = os.path.normpath(os.path.join(ROOT, urlsplit(self.path).path.lstrip("/")))
        if not path.startswith(ROOT + os.sep) or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = serve

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
