#!/usr/bin/env python3
"""Stand-in for the vendor's servers (update centre, licence server, download server), not rebuilt here.

Serves the files under stubs/vendor/ over HTTPS (port 443) and HTTP (port 80) on one loopback
address, default 127.0.0.2, and answers
  /ver_gc2.php?sn=...   the newest version of the hist.json it serves (files_gc2/hist.json)
  /ver_ac.php?sn=&cn=   the licence server: always WRONG, it makes no key.
At start it makes its own certificate for the vendor's names and a trust store for it:
stubs/vendor/tls/truststore.p12 (password changeit). stubs/hosts points the vendor's names here
(java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/vendor/tls/truststore.p12 ...).

    python3 stubs/vendor.py [address]
"""
import json
import os
import ssl
import subprocess
import sys
import threading
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "vendor")
TLS = os.path.join(ROOT, "tls")
NAMES = ["soft.vendor.example", "downloads.example", "vendor.example"]


class Vendor(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

    def do_GET(self):
        path = urlparse(self.path).path
        if path == "/ver_gc2.php":
            with open(os.path.join(ROOT, "files_gc2", "hist.json"), encoding="utf-8") as f:
                self.answer(json.load(f)[0]["ver"])
        elif path == "/ver_ac.php":
            self.answer("WRONG")
        elif path.startswith("/tls"):
            self.send_error(404)
        else:
            super().do_GET()

    def answer(self, text):
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(text)))
        self.end_headers()
        self.wfile.write(text.encode())


def certificate():
    os.makedirs(TLS, exist_ok=True)
    cert, key, store = (os.path.join(TLS, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-keyout", key, "-out", cert,
                        "-subj", "/CN=" + NAMES[0], "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in NAMES)], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "vendor", "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == "__main__":
    address = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.2"
    context = certificate()  # before the ports open: a client that finds them open finds the trust store too
    https = ThreadingHTTPServer((address, 443), Vendor)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=ThreadingHTTPServer((address, 80), Vendor).serve_forever, daemon=True).start()
    print("vendor stand-in on https://%s and http://%s" % (address, address), flush=True)
    https.serve_forever()
