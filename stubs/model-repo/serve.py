#!/usr/bin/env python3
"""Serves stubs/model-repo on 127.0.0.1 as `python3 -m http.server` does, and answers byte ranges as a Maven mirror
does (Range: bytes=A-B → 206 with Content-Range), which the NPU runtime download (QnnPack) asks for.

    python3 stubs/model-repo/serve.py [PORT]        (8765 unless given)
"""
import functools
import http.server
import io
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(http.server.SimpleHTTPRequestHandler):
    def send_head(self):
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        path = self.translate_path(self.path)
        if not m or not os.path.isfile(path):
            return super().send_head()
        with open(path, "rb") as f:
            data = f.read()
        a, b = int(m.group(1)), min(int(m.group(2) or len(data) - 1), len(data) - 1)
        if a > b:
            self.send_error(416)
            return None
        self.send_response(206)
        self.send_header("Content-Type", self.guess_type(path))
        self.send_header("Content-Range", "bytes %d-%d/%d" % (a, b, len(data)))
        self.send_header("Content-Length", str(b - a + 1))
        self.end_headers()
        return io.BytesIO(data[a:b + 1])


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=HERE)).serve_forever()
