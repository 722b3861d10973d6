#!/usr/bin/env python3
"""Stand-in for the program's servers (blockcoder.example and licensing.example), reached through the
JVM's proxy settings. Serves files laid out as host/path from the folders given, the first that holds
the file winning, and logs each request with its query. Usage: server.py PORT FOLDER...; with PORT 0
a free port is taken. The first line printed is "port N"."""
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get("Host", "")).split(":")[0]
        path = unquote(url.path)
        if path.endswith("/"):
            path += "index.html"
        for folder in FOLDERS:
            name = os.path.normpath(os.path.join(folder, host, path.lstrip("/")))
            if name.startswith(os.path.abspath(folder)) and os.path.isfile(name):
                data = open(name, "rb").read()
                self.send_response(200)
                kind = mimetypes.guess_type(name)[0] or "application/octet-stream"
                self.send_header("Content-Type", kind + ("; charset=utf-8" if kind.startswith("text/") else ""))
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                self.wfile.write(data)
                return
        self.send_error(404)

    def log_message(self, format, *args):
        sys.stdout.write("%s %s\n" % (self.log_date_time_string(), unquote(format % args)))
        sys.stdout.flush()


FOLDERS = [os.path.abspath(folder) for folder in sys.argv[2:]]
server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("port %d" % server.server_address[1], flush=True)
server.serve_forever()
