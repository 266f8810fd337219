#!/usr/bin/env python3
"""Stand-in for a FluidNC controller reached over Wi-Fi (a device, not rebuilt here).

The same GRBL behaviour as stubs/grbl.py, served as FluidNC serves it:
HTTP `GET /command?commandText=...` (and `?plain=[ESP800]`, `[ESP400]`) on port 80, and a
WebSocket on port 81 that takes `?` and pushes the controller's output as binary frames.
Port 80 needs root; the program reaches it through ac.ini "IP" (the Wi-Fi field), e.g. 127.0.0.1.

    python3 stubs/fluidnc.py [address [file to log the received lines to]]
"""
import base64
import hashlib
import os
import socket
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from grbl import Grbl  # noqa: E402

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
ESP = {"[ESP800]": "FW version: FluidNC v3.7.8 # FW target:grbl-embedded # FW HW:Direct SD # primary sd:/sd # secondary sd:none # authentication:no # webcommunication: Sync: 81 # hostname:fluidnc # axis:2",
       "[ESP400]": '{"EEPROM":[]}'}


class Controller:
    def __init__(self, log):
        self.grbl = Grbl(log)
        self.lock = threading.Lock()
        self.clients = []

    def send(self, text):
        """Gives text to the controller and pushes its answer to every WebSocket client."""
        with self.lock:
            out = self.grbl.receive(text)
            if out:
                data = out.encode()
                head = bytes([0x82, len(data)]) if len(data) < 126 else bytes([0x82, 126]) + struct.pack(">H", len(data))
                for c in list(self.clients):
                    try:
                        c.sendall(head + data)
                    except OSError:
                        self.clients.remove(c)

    def websocket(self, conn):
        request = b""
        while b"\r\n\r\n" not in request:
            chunk = conn.recv(4096)
            if not chunk:
                return
            request += chunk
        key = [l.split(":", 1)[1].strip() for l in request.decode().split("\r\n") if l.lower().startswith("sec-websocket-key:")][0]
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        conn.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                      "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        with self.lock:
            self.clients.append(conn)
        f = conn.makefile("rb")
        while True:
            head = f.read(2)
            if len(head) < 2:
                break
            opcode, size = head[0] & 0x0F, head[1] & 0x7F
            if size == 126:
                size = struct.unpack(">H", f.read(2))[0]
            elif size == 127:
                size = struct.unpack(">Q", f.read(8))[0]
            mask = f.read(4) if head[1] & 0x80 else b"\0\0\0\0"
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(f.read(size)))
            if opcode == 8:
                break
            if opcode in (1, 2):
                self.send(payload.decode("latin-1"))
        with self.lock:
            if conn in self.clients:
                self.clients.remove(conn)
        conn.close()


def serve(address, controller):
    class Command(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            query = parse_qs(url.query, keep_blank_values=True)
            if url.path != "/command":
                self.send_error(404)
                return
            if "plain" in query:
                body = ESP.get(query["plain"][0], "")
            else:
                controller.send(query.get("commandText", [""])[0] + "\n")
                body = "ok"
            self.send_response(200)
            self.send_header("Content-Type", "text/plain")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body.encode())

        def log_message(self, *args):
            pass

    listener = socket.socket()
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind((address, 81))
    listener.listen(5)

    def accept():
        while True:
            conn, _ = listener.accept()
            threading.Thread(target=controller.websocket, args=(conn,), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()
    print("FluidNC stand-in on http://%s/command and ws://%s:81" % (address, address), flush=True)
    ThreadingHTTPServer((address, 80), Command).serve_forever()


if __name__ == "__main__":
    serve(sys.argv[1] if len(sys.argv) > 1 else "127.0.0.1", Controller(sys.argv[2] if len(sys.argv) > 2 else None))
