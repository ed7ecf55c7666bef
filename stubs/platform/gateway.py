#!/usr/bin/env python3
# Stand-in for the management platform's HTTP gateway (the platform itself is not part of this
# project; stubs/platform/platform.sh plays its MQTT side). Plain python3, standard library only.
# It checks nothing (query parameters, tenant, facility code) and keeps no state beyond the folder:
#   GET /software/install?...     the software catalogue: {"code":0,"rows":[...]}, one row per
#                                 regular file of the folder, sorted by name: installId 1.., fileName,
#                                 fileSize (bytes), url (http://HOST:PORT/files/NAME, HOST:PORT as the
#                                 request's Host header gives it), createTime (the file's mtime,
#                                 "yyyy-MM-dd HH:mm:ss", local time)
#   GET /files/NAME               that file, with Content-Length and an ETag (its size and mtime)
#   GET /ops/upgrade/ipc-list?... the program upgrade list: {"code":0,"rows":[]}, always empty
# Anything else is 404.
#
# Usage: stubs/platform/gateway.py --dir FOLDER [--port 8090] [--host 127.0.0.1]
import argparse
import json
import os
import shutil
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def files(folder):
    return sorted(n for n in os.listdir(folder) if os.path.isfile(os.path.join(folder, n)))


class Gateway(BaseHTTPRequestHandler):
    folder = "."

    def do_GET(self):
        path = urllib.parse.urlsplit(self.path).path
        if path == "/software/install":
            self.catalogue()
        elif path == "/ops/upgrade/ipc-list":
            self.send_json({"code": 0, "rows": []})
        elif path.startswith("/files/"):
            self.send_file(urllib.parse.unquote(path[len("/files/"):]))
        else:
            self.send_error(404)

    def catalogue(self):
        base = "http://%s/files/" % (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        rows = []
        for install_id, name in enumerate(files(self.folder), 1):
            st = os.stat(os.path.join(self.folder, name))
            rows.append({"installId": install_id, "fileName": name, "fileSize": st.st_size,
                         "url": base + urllib.parse.quote(name),
                         "createTime": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(st.st_mtime))})
        self.send_json({"code": 0, "rows": rows})

    def send_json(self, obj):
        body = json.dumps(obj).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, name):
        if name not in files(self.folder):
            self.send_error(404)
            return
        path = os.path.join(self.folder, name)
        st = os.stat(path)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(st.st_size))
        self.send_header("ETag", '"%x-%x"' % (st.st_size, st.st_mtime_ns))
        self.end_headers()
        with open(path, "rb") as f:
            shutil.copyfileobj(f, self.wfile)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the management platform's HTTP gateway.")
    parser.add_argument("--dir", required=True, help="folder whose files make the software catalogue")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--host", default="127.0.0.1")
    args = parser.parse_args()
    if not os.path.isdir(args.dir):
        parser.error("not a folder: " + args.dir)
    Gateway.folder = args.dir
    server = ThreadingHTTPServer((args.host, args.port), Gateway)
    print("gateway stand-in on http://%s:%d, catalogue of %s" % (args.host, args.port, os.path.abspath(args.dir)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
