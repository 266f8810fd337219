#!/usr/bin/env python3
"""Stand-in for a GRBL 1.1 hot-wire controller on a serial port (a device, not rebuilt here).

It is reached through a pseudo-terminal linked at a serial port name that jssc lists
(default /dev/ttyUSB9, so it needs root), and prints its banner each time the port is opened.
It keeps settings, work offset, feed, heat (M3/M5) and a queue of moves that run in real time at
the feed rate, and answers `$$`, `?`, `!`, `~`, Ctrl-X, `$X`, `$H`, `$N=value` and G0/G1/G17/G21/G28/G90/G92/F/M3/M5.

    python3 stubs/grbl.py [/dev/ttyUSB9 [file to log the received lines to]]
"""
import ctypes
import math
import os
import re
import select
import struct
import sys
import time
import tty

BANNER = "Grbl 1.1h ['$' for help]"
SETTINGS = {0: "10", 1: "25", 2: "0", 3: "0", 4: "0", 5: "0", 6: "0", 10: "1", 11: "0.010", 12: "0.002",
            13: "0", 20: "0", 21: "0", 22: "1", 23: "0", 24: "25.000", 25: "500.000", 26: "250", 27: "1.000",
            30: "1000", 31: "0", 32: "0", 100: "250.000", 101: "250.000", 110: "500.000", 111: "500.000",
            120: "10.000", 121: "10.000", 130: "1000.000", 131: "1000.000"}
PLANNER = 15
IN_OPEN, IN_CLOSE = 0x20, 0x18


class Grbl:
    def __init__(self, log=None):
        self.log = log
        self.settings = dict(SETTINGS)
        self.mpos = [0.0, 0.0]
        self.offset = [0.0, 0.0]
        self.home = [0.0, 0.0]
        self.feed = 200.0
        self.heat = False
        self.mode = 0
        self.queue = []
        self.hold = False
        self.alarm = False
        self.line = ""
        self.clock = time.monotonic()

    def advance(self):
        """Moves along the queue for the time gone by since the last call."""
        now = time.monotonic()
        dt, self.clock = now - self.clock, now
        while self.queue and not self.hold and dt > 0:
            tx, ty, speed = self.queue[0]
            dist = math.hypot(tx - self.mpos[0], ty - self.mpos[1])
            step = speed / 60.0 * dt
            if step >= dist:
                self.mpos = [tx, ty]
                self.queue.pop(0)
                dt -= dist / (speed / 60.0) if speed > 0 else dt
            else:
                self.mpos = [self.mpos[0] + (tx - self.mpos[0]) * step / dist, self.mpos[1] + (ty - self.mpos[1]) * step / dist]
                dt = 0

    def status(self):
        self.advance()
        state = "Alarm" if self.alarm else "Hold:0" if self.hold else "Run" if self.queue else "Idle"
        return "<%s|WPos:%.3f,%.3f,0.000|Bf:%d,128|FS:%d,%d>\r\n" % (
            state, self.mpos[0] - self.offset[0], self.mpos[1] - self.offset[1],
            max(0, PLANNER - len(self.queue)), self.feed if self.queue else 0, 1000 if self.heat else 0)

    def reset(self):
        self.advance()
        self.alarm = self.alarm or bool(self.queue)
        self.queue, self.hold, self.line = [], False, ""
        return "\r\n" + BANNER + "\r\n"

    def note(self, line):
        if self.log and line:
            with open(self.log, "a") as f:
                f.write(line + "\n")

    def receive(self, data):
        """Takes what was sent to the controller and returns its answer."""
        out = ""
        for c in data:
            if c == "?":
                out += self.status()
            elif c == "!":
                self.note(c)
                self.advance()
                self.hold = True
            elif c == "~":
                self.note(c)
                self.advance()
                self.hold = False
            elif c == "\x18":
                self.note("^X")
                out += self.reset()
            elif c in "\r\n":
                out += self.execute(self.line.strip().upper().replace(" ", ""))
                self.line = ""
            elif c > " ":
                self.line += c
        return out

    def execute(self, line):
        self.advance()
        self.note(line)
        if line == "$$":
            return "".join("$%d=%s\r\n" % (n, v) for n, v in sorted(self.settings.items())) + "ok\r\n"
        if line == "$X":
            self.alarm = False
            return "[MSG:Caution: Unlocked]\r\nok\r\n"
        if line.startswith("$/"):
            return "%s=0\r\nok\r\n" % line
        m = re.match(r"^\$(\d+)=(.+)$", line)
        if m:
            self.settings[int(m.group(1))] = m.group(2)
            return "ok\r\n"
        if self.alarm and line:
            return "error:9\r\n"
        if line == "$H":
            self.queue.append((0.0, 0.0, float(self.settings[110])))
            return "ok\r\n"
        words = dict((w[0], float(w[1:])) for w in re.findall(r"[A-Z]-?[\d.]+", line))
        for g in re.findall(r"G(\d+)", line):
            if g in ("0", "1"):
                self.mode = int(g)
        if "F" in words:
            self.feed = words["F"]
        if "M" in words:
            self.heat = words["M"] == 3
        if "G92" in line:
            for i, a in enumerate("XY"):
                if a in words:
                    self.offset[i] = self.mpos[i] - words[a]
        elif "G28" in line:
            end = self.queue[-1][:2] if self.queue else self.mpos
            via = [words[a] + self.offset[i] if a in words else end[i] for i, a in enumerate("XY")]
            self.queue += [(via[0], via[1], float(self.settings[110])), (self.home[0], self.home[1], float(self.settings[110]))]
        elif "X" in words or "Y" in words:
            end = self.queue[-1][:2] if self.queue else self.mpos
            target = [words[a] + self.offset[i] if a in words else end[i] for i, a in enumerate("XY")]
            self.queue.append((target[0], target[1], float(self.settings[110]) if self.mode == 0 else self.feed))
        return "ok\r\n"


def serve(link, grbl):
    """Runs grbl on a pseudo-terminal linked at link; the banner comes each time the port is opened
    (inotify tells the opens and closes of the terminal)."""
    master, slave = os.openpty()
    tty.setraw(slave)
    name = os.ttyname(slave)
    os.close(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(name, link)
    libc = ctypes.CDLL(None, use_errno=True)
    watch = libc.inotify_init()
    libc.inotify_add_watch(watch, name.encode(), IN_OPEN | IN_CLOSE)
    print("GRBL stand-in on", link, "->", name, flush=True)
    holders, banner = 0, None
    while True:
        ready = select.select([master, watch], [], [], 0.02)[0]
        if watch in ready:
            events = os.read(watch, 4096)
            for off in range(0, len(events), 16):
                opened = struct.unpack_from("iIII", events, off)[1] & IN_OPEN
                holders += 1 if opened else -1
                if opened and holders == 1:
                    banner = time.monotonic() + 0.1  # a port list opens and closes it at once: no banner then
        if banner and time.monotonic() > banner:
            banner = None
            if holders > 0:
                os.write(master, grbl.reset().encode())
        if master in ready:
            try:
                data = os.read(master, 4096)
            except OSError:  # no one has the port open
                time.sleep(0.05)
                continue
            answer = grbl.receive(data.decode("latin-1"))
            if answer:
                os.write(master, answer.encode())


if __name__ == "__main__":
    serve(sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB9", Grbl(sys.argv[2] if len(sys.argv) > 2 else None))
