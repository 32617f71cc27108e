#!/usr/bin/env python3
"""Stand-in for the smart devices the app controls on the LAN: power strips and plugs (SW), a
sensor hub (SR), a speaker-light (SP) and a camera (CM). Each device has its own loopback address
127.0.0.N (N >= 2) and keeps its state in memory, so what the app sets, the app reads back.

  python3 stubs/devices.py [--dev SN[@IP]]... [--extra] [--only TEXT,...] [--ap SN,...]
                           [--fw-ver 9.00] [--ver 1.00] [--cam-size 480x360] [--fps 10]

Ids: chars 0-1 kind, 2 a letter ('W' shows the app's network button), 3 port count, 4-5 OEM
("01", config.oemid), 6 mode digit (mains: 1/9 120 V, 2 220 V, others 230 V), then a serial.
Default set: 127.0.0.2 SWP6010000000002 6-port strip, .3 SWW1011000000003 1-port plug,
.4 SRW1010000000004 sensor hub (infrared, temperature, humidity, pressure), .5 SPW1010000000005
speaker-light, .6 CMW1010000000006 camera. --dev replaces that set (no @IP: next free address);
--extra adds .7 SWP601 (id too short) and .8 SWP6020000000008 (OEM 02); --only keeps the devices
whose id starts with one of the texts; --ap devices wait for Wi-Fi setup (GET_WIFI mode 0).

Per device: UDP 8888, HTTP 80 and TCP 12345 on its address; shared: UDP 127.0.0.255:8888 (the
discovery probe "00dv=all,<date>,<time>,<zone+12>;", answered from each device's own socket with
URL-encoded {"response":0,"data":{"sn","name","mac","sak","ver","register","nver","pname"}}; the
probe also sets the device clock that rules run on) and UDP 127.0.0.255:7001 (SmartConfig).
HTTP GET /?cmd=NNN&json=<JSON> answers {"code":200[,"data":...]} or {"code":400} (also for a request
that names another device's "sn" or "ID"); commands:
  all  1 SET_WIFI {"mode":1,"ssid","password","security"} (ssid from the scan; the joined network
       leaves the scan)  2 GET_SIGNAL -> {"signal":[{"ssid","security"}]}  3 GET_WIFI -> {"mode"}
       42 GET_DEV_INFO -> the discovery data   120 CTRL_RESET {"op"}: 0 reboot (timers, playback,
       video, upgrade stop), 1 registered, 2 factory settings (names SWITCH/STRIP/SENSOR/SPEAKER/
       CAMERA, port names PORT0..)   201 CTRL_NAME {"port","name"}: 0 device, P>0 strip port P
  SW   46 GET_SWITCH -> {"Status":[0 off|1 on|2 tripped]}   200 CTRL_SWITCH {"Num" 0=all,"Status"}
       ("sn" or "ID")  202 CTRL_MASTER {"master":[6]} 1 master, 0 follows it, 2 alone
       512 GET_MASTER -> {"master"}  205 CTRL_CASH {"cash","unit"}  511 GET_CUR_WAT -> {"watt",
       "amp","vol":[per port],"cash","unit"}  510 GET_HISTORY_WAT {"type"} -> {"type","date",
       "data":[kWh, newest last]}  204 CTRL_DELAY {"port","delay"} / 515 GET_TIMER {"port"} ->
       {"delay"}: when it runs out the port (0: all) goes off   203 CTRL_RULE {"rule":[{"en",
       "port":[6],"time":[on,off],"day":[Sun..Sat],"rname"}]} / 514 GET_RULE -> {"rule"}
       43 GET_HISTORY_SW -> {"history":[{"time","port","status"}]}
  SR   531 GET_SENSOR_DATA -> {"sensor":[{"id","sname","data","batt"}]}  231 CTRL_SENSOR_NAME
       {"id","name"}  230 CTRL_SENSOR {"rule":[{"en","trig":[{"id","cond","data"}],"tagsn","port",
       "delay","op","spk","day","time"}]} / 530 -> {"rule"}  532 GET_HISTORY_SENSOR {"id","type"}
       -> {"type","date","data":[raw, 0 = no reading]}.  A rule fires when its condition becomes
       true (cond 0 above, 1 below data; infrared: 0 motion, 1 none) on a device of this process;
       op 0/1 undoes it after "delay" minutes.
  SP   250 SET_LIGHT {"ledid":"80000000","r","g","b","br"} (br 0..200, 254 on, 255 off)
       551 GET_LIGHTSTATE -> {"volume","spkmode" 0 idle|1 playing|2 tone,"r","g","b","br"}
       255 SET_VOLUME {"volume"}  253 SET_PLAYSTATE {"type","control","url"}  46 GET_ISPLAY -> 400
       busy or 200  256 SET_DANCE {"dance"} 114 CTRL_REPEATER {"repeater"} 520 GET_DANCE ->
       {"dance","repeater"}  251 SET_RULE {"rule":[{"rname","en","time","delay","spk","day","r",
       "g","b","br"}]} / 552 GET_RULE -> {"rule"}  204 / 515 with port 0 (light off, playback stops)
Rules run on the device clock; no day ticked means every day; switch rules turn their ports on at
the start minute and off at the end one, speaker rules the light (and tone "spk"). At most 5 switch
or sensor rules; names 1..32 characters.
UDP 8888: "80"+sn, block number (byte 18), length (19-20), data (21..), checksum byte: firmware
blocks; length 0 ends with total length (21-24) and sum (25-26); each is answered 18 header chars
+ URL-encoded {"code":200|400,"num":<block>}, and a good image sets "ver" (from its text, else
--fw-ver). Speaker: "B9" light, "BB" tone {"spk","delay"}, "BC" -> "BC"+16 chars+1 byte (percent
of the 64 KiB play cache filled), "BE" {"volume"}, "BF" {"control"}, "27" {"url"} radio; JSON
after the header. Camera: "startvideo"/"stopvideo"; while started, --fps frames with a moving bar,
each sent as slices 00 00 00 01 'e' + first row (2 bytes, big-endian) + RGB565 rows (little-endian),
as many whole rows as VView's 40 KiB buffer takes. TCP 12345: bytes of a music stream are counted
(and fill the speaker cache).
SmartConfig: the packet lengths 89 x3, char+76 each, 86 x3, len+332 x3 give the password (no
SSID is sent); the first --ap device (else the first device) answers its MAC text to port 7002.

Hooks for tests on each device's HTTP: GET /status (all state as JSON, "stream" counts the TCP
bytes), GET /stream (bytes of the latest music stream), GET /control?discovery=0|1 (stop or resume
answering the probe), ?sensor=ID&data=N (set a reading, which then holds), ?port=P&load=W (what a port draws),
?wifi=TEXT (the Wi-Fi password it holds), ?register=0|1 and ?ver=N.NN (put back what a
registration or an upgrade changed).
SIGUSR1 toggles discovery answers of all devices.
"""
import argparse, hashlib, json, math, random, re, signal, socket, sys, threading, time
from collections import deque
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

OEM = "01"
LEDID = "80000000"
NAL = b"\x00\x00\x00\x01e"      # start code and NAL header; VView decodes packets whose byte 4 >= 'a'
SLICE = 2                       # first row of a slice, after the NAL header
VIDEO_MAX = 40 * 1024           # VView's receive buffer
MAX_RULES, MAX_NAME, MAX_AMP = 5, 32, 10.0
CACHE, RATE = 64 * 1024, 16000  # speaker play cache (bytes), drained while playing (bytes/s)
VOLTS = {1: 120, 9: 120, 2: 220}
LOADS = (60, 15, 120, 8, 40, 5)  # watts drawn by what is plugged into ports 1..6
NETWORKS = (("HomeNet", 5), ("HomeNet-Guest", 0), ("Office", 9), ("Printer-Direct", 1), ("Neighbour", 3))
SENSORS = (("01", "Infrared"), ("02", "Temperature"), ("03", "Humidity"), ("08", "Pressure"))
STEP = {"02": 1, "03": 1, "08": 5}
LIMITS = {"02": (900, 1400), "03": (20, 90), "08": (98000, 104000)}
NAMES = {"SR": "SENSOR", "SP": "SPEAKER", "CM": "CAMERA"}
CMDS = {"*": {1, 2, 3, 42, 120, 201}, "SW": {43, 46, 200, 202, 203, 204, 205, 510, 511, 512, 514, 515},
        "SR": {230, 231, 530, 531, 532}, "SP": {46, 114, 204, 250, 251, 253, 255, 256, 515, 520, 551, 552}}
TIME = re.compile(r"(?:[01]\d|2[0-3]):[0-5]\d|FF:FF", re.I)

LOCK = threading.RLock()
DEVICES = []
PENDING = []    # (due, device, port values): sensor rules undone after their delay
OPTS = None


def log(fmt, *args):
    sys.stderr.write("devices: " + fmt % args + "\n")


class Bad(Exception):
    """A request the device refuses; its code goes back in the reply."""
    def __init__(self, code=400):
        super().__init__(code)
        self.code = code


def need(ok):
    if not ok:
        raise Bad()


def geti(req, key, lo, hi):
    v = req.get(key)
    if isinstance(v, str) and re.fullmatch(r"-?\d+", v.strip()):
        v = int(v)
    need(type(v) is int and lo <= v <= hi)
    return v


def intlist(v, sizes, lo, hi):
    need(isinstance(v, list) and len(v) in sizes and all(type(x) is int and lo <= x <= hi for x in v))
    return v


def getname(req):
    name = req.get("name")
    need(isinstance(name, str) and 0 < len(name) <= MAX_NAME)
    return name


def check_when(r):
    """What every rule has: en, time [start, end] ("FF:FF" unset) and day [Sunday..Saturday]."""
    need(isinstance(r, dict))
    geti(r, "en", 0, 1)
    need(isinstance(r.get("time"), list) and len(r["time"]) == 2
         and all(isinstance(t, str) and TIME.fullmatch(t) for t in r["time"]))
    intlist(r.get("day"), (7,), 0, 1)


def today(r, t):
    return not any(r["day"]) or r["day"][(t.weekday() + 1) % 7]


def in_window(r, t):
    start, end = (None if s.upper() == "FF:FF" else s for s in r["time"])
    hm = t.strftime("%H:%M")
    inside = (hm >= start or hm < end) if start and end and start > end else \
        (not start or hm >= start) and (not end or hm < end)
    return today(r, t) and inside


def met(trig, v):
    kind = trig["id"][:2]
    x = (v - 1000) / 10 if kind == "02" else v
    limit = 0.5 if kind == "01" else trig["data"] - 100 if kind == "02" else trig["data"]
    return x > limit if trig["cond"] == 0 else x < limit


def model(kind, t):
    """Typical reading at time t: a daily cycle peaking at 15:00, weather over days, seasons."""
    c = math.sin((t.hour + t.minute / 60 - 9) / 12 * math.pi)
    w = math.sin(t.toordinal() / 7.3 * 2 * math.pi)
    s = math.cos((t.timetuple().tm_yday - 200) / 365 * 2 * math.pi)
    return {"02": 1220 + 25 * c + 20 * s, "03": 55 - 8 * c + 5 * w, "08": 101325 - 120 * c + 600 * w}.get(kind, 0)


def periods(t):
    d = t.toordinal()
    return d * 24 + t.hour, d, t.year * 12 + t.month - 1


def period_text(typ, p):
    if typ == 0:
        return "%s %02d:00" % (date.fromordinal(p // 24), p % 24)
    return str(date.fromordinal(p)) if typ == 1 else "%d-%02d" % (p // 12, p % 12 + 1)


class Hist:
    """Hourly, daily and monthly buckets of a quantity: sums (energy) or means (sensor readings)."""
    SIZES = (24, 30, 12)

    def __init__(self, mean):
        self.mean, self.buckets = mean, ({}, {}, {})

    def add(self, t, v):
        for b, p in zip(self.buckets, periods(t)):
            s = b.setdefault(p, [0.0, 0])
            s[0] += v
            s[1] += 1

    def series(self, t, typ):
        last = periods(t)[typ]
        first = last - self.SIZES[typ] + 1
        out = []
        for p in range(first, last + 1):
            s, n = self.buckets[typ].get(p, (0.0, 0))
            out.append((round(s / n) if n else 0) if self.mean else round(s, 3))
        return {"type": typ, "date": period_text(typ, first), "data": out}


class SmartConfig:
    """Decodes one sender's packet lengths: 89 (x3), char + 76 each, 86 (x3), len + 332 (x3)."""
    def __init__(self):
        self.chars, self.pwd = None, None

    def feed(self, n):
        if n == 89:
            self.chars, self.pwd = [], None
        elif n == 86 and self.chars is not None:
            self.pwd, self.chars = "".join(self.chars), None
        elif self.chars is not None and n > 76:
            self.chars.append(chr(n - 76))
        elif self.pwd is not None and n == len(self.pwd) + 332:
            pwd, self.pwd = self.pwd, None
            return pwd
        return None


class Device:
    def __init__(self, sn, ip, ap):
        self.sn, self.ip, self.kind = sn, ip, sn[:2]
        self.ports = max(1, int(sn[3])) if self.kind == "SW" and sn[3:4].isdigit() else 1
        self.mode = int(sn[6]) if sn[6:7].isdigit() else 0
        self.mac = hashlib.md5(sn.encode()).hexdigest()[:12].upper()
        self.sak = hashlib.sha1(sn.encode()).hexdigest()[:12].upper()
        self.ver, self.nver, self.register, self.discoverable = OPTS.ver, OPTS.fw_ver, 0, True
        self.wifi = {"mode": 0, "ssid": "", "password": ""} if ap else \
            {"mode": 1, "ssid": NETWORKS[0][0], "password": "homenet-%s" % self.sak[:4].lower()}
        self.stream = {"bytes": 0, "connections": 0, "open": 0, "last_bytes": 0, "last_sha1": ""}
        self._last, self._clock, self._fw, self._armed = bytearray(), 0.0, None, {}
        self._minute, self._next_read, self._drained = "", 0.0, time.time()
        self._viewers, self._streaming = set(), False
        if self.kind == "SW":
            self.status, self.loads = [0] * self.ports, list(LOADS[:self.ports] if self.ports > 1 else (40,))
            self._energy = Hist(False)
        if self.kind == "SR":
            self.values = {code + self.mac[-6:]: round(model(code, self.now())) for code, _ in SENSORS}
            self.batt = {i: 85 if i[:2] == "01" else 100 for i in self.values}
            self._hist = {i: Hist(True) for i in self.values}
            self.held = set()
        if self.kind == "CM":
            self.frames = 0
        if self.kind == "SP":
            self.cache, self.play, self.tone = 0, {"on": 0, "type": 0, "url": ""}, {"spk": 0, "until": 0}
        self.factory()
        self.backfill()

    def factory(self):
        """Settings a restore (120 op 2) brings back."""
        self.name = ("SWITCH" if self.ports == 1 else "STRIP") if self.kind == "SW" else NAMES.get(self.kind, "DEVICE")
        self.pname = ["PORT%d" % i for i in range(self.ports)] if self.ports > 1 else [self.name]
        self.rules, self.timers, self.events = [], {}, deque(maxlen=50)
        self._armed = {}
        if self.kind == "SW":
            self.master, self.cash, self.unit = [2] * 6, 0.1, 0
        if self.kind == "SR":
            self.snames = {i: dict(SENSORS)[i[:2]] for i in self.values}
        if self.kind == "SP":
            self.light = {"on": 1, "r": 255, "g": 255, "b": 255, "br": 200}
            self.volume, self.dance, self.repeater = 50, 0, 0

    def backfill(self):
        """The year before start, hour by hour, by the same models the live readings follow."""
        now = self.now()
        for k in range(24 * 365, 0, -1):
            t = now - timedelta(hours=k)
            if self.kind == "SW":
                use = 0.7 if 18 <= t.hour < 23 else 0.25
                self._energy.add(t, sum(w * min(1.0, random.random() * 2 * use) for w in self.loads) / 1000)
            if self.kind == "SR":
                for i, h in self._hist.items():
                    h.add(t, round(model(i[:2], t) + random.uniform(-3, 3) * STEP.get(i[:2], 0)))

    def now(self):
        return datetime.now() + timedelta(seconds=self._clock)

    def info(self):
        return {"sn": self.sn, "name": self.name, "mac": self.mac, "sak": self.sak, "ver": self.ver,
                "register": self.register, "nver": self.nver, "pname": self.pname}

    def announce(self):
        text = json.dumps({"response": 0, "data": self.info()}, separators=(",", ":"), ensure_ascii=False)
        return quote(text, safe="").encode()

    def state(self):
        s = {k: v for k, v in vars(self).items() if not k.startswith("_")}
        s["timers"] = {p: max(0, math.ceil(t - time.time())) for p, t in self.timers.items()}
        s["clock"] = self.now().isoformat(" ", "seconds")
        if self.kind == "SP":
            s.update(cache=self.cache_pct(), spkmode=self.spkmode())
        if self.kind == "CM":
            s["viewers"] = ["%s:%d" % a for a in self._viewers]
        return s

    def control(self, q):
        if "discovery" in q:
            self.discoverable = q["discovery"] not in ("0", "off")
        if "register" in q:
            self.register = geti(q, "register", 0, 1)
        if "sensor" in q:
            need(self.kind == "SR" and q["sensor"] in self.values)
            self.values[q["sensor"]] = geti(q, "data", -10 ** 7, 10 ** 7)
            self.held.add(q["sensor"])
            self.sensor_rules(self.now())
        if "ver" in q:
            need(re.fullmatch(r"\d+\.\d+", q["ver"]))
            self.ver = q["ver"]
        if "port" in q:
            need(self.kind == "SW")
            self.loads[geti(q, "port", 1, self.ports) - 1] = geti(q, "load", 0, 100000)
            self.trip()
        if "wifi" in q:
            self.wifi["password"] = q["wifi"]
        return {"code": 200}

    def command(self, cmd_text, raw):
        try:
            cmd, req = int(cmd_text), json.loads(raw)
            need(isinstance(req, dict) and cmd in CMDS["*"] | CMDS.get(self.kind, set()))
            sn = req.get("sn", req.get("ID"))
            if sn not in (None, self.sn):
                log("%s: cmd %d names sn %r", self.sn, cmd, sn)
                raise Bad()
            with LOCK:
                data = (getattr(self, "%s%d" % (self.kind.lower(), cmd), None) or getattr(self, "c%d" % cmd))(req)
            log("%s: cmd %d %s -> 200", self.sn, cmd, raw)
            return {"code": 200} if data is None else {"code": 200, "data": data}
        except Bad as e:
            code = e.code
        except (TypeError, ValueError, KeyError):
            code = 400
        log("%s: cmd %s %s -> %d", self.sn, cmd_text, raw, code)
        return {"code": code}

    # every kind
    def scan(self):
        return [(s, sec) for s, sec in NETWORKS if s != self.wifi["ssid"]]

    def c1(self, req):
        geti(req, "mode", 1, 1)
        ssid, pwd, sec = req.get("ssid"), req.get("password"), geti(req, "security", 0, 10)
        need(isinstance(pwd, str) and (ssid, sec) in self.scan())
        need(sec == 0 or len(pwd) in (5, 10, 13, 26) if sec < 2 else 8 <= len(pwd) <= 63)
        self.wifi = {"mode": 1, "ssid": ssid, "password": pwd}

    def c2(self, req):
        return {"signal": [{"ssid": s, "security": sec} for s, sec in self.scan()]}

    def c3(self, req):
        return {"mode": self.wifi["mode"]}

    def c42(self, req):
        return self.info()

    def c120(self, req):
        op = geti(req, "op", 0, 2)
        if op == 0:
            self.reboot()
        elif op == 1:
            self.register = 1
        else:
            self.factory()

    def c201(self, req):
        port, name = geti(req, "port", 0, self.ports if self.ports > 1 else 0), getname(req)
        if port:
            self.pname[port - 1] = name
        else:
            self.name = name
            if self.ports == 1:
                self.pname[0] = name

    def c204(self, req):
        port, delay = geti(req, "port", 0, self.ports if self.kind == "SW" else 0), geti(req, "delay", 0, 86400)
        if delay:
            self.timers[port] = time.time() + delay
        else:
            self.timers.pop(port, None)

    def c515(self, req):
        t = self.timers.get(geti(req, "port", 0, self.ports if self.kind == "SW" else 0))
        return {"delay": max(0, math.ceil(t - time.time())) if t else 0}

    def reboot(self):
        self.timers.clear()
        self._fw = None
        self._viewers.clear()
        if self.kind == "SP":
            self.play["on"], self.tone = 0, {"spk": 0, "until": 0}

    def expire(self, port):
        if self.kind == "SW":
            for p in range(1, self.ports + 1) if port == 0 else (port,):
                self.switch(p, 0, "timer")
        elif self.kind == "SP":
            self.light["on"], self.play["on"] = 0, 0

    # switches
    def power(self):
        return sum(w for w, s in zip(self.loads, self.status) if s == 1)

    def switch(self, port, on, why="app"):
        """Sets a port (1-based); the master port takes the ports that follow it along."""
        group = [port] + ([i + 1 for i in range(self.ports) if self.master[i] == 0]
                          if self.master[port - 1] == 1 else [])
        for p in group:
            if self.status[p - 1] != on:
                self.events.append({"time": self.now().isoformat(" ", "seconds"), "port": p, "status": on})
                log("%s: port %d %s (%s)", self.sn, p, "on" if on else "off", why)
            self.status[p - 1] = on
        self.trip()

    def trip(self):
        """Overload: the biggest load is cut and its port shows 2 until it is switched again."""
        volts = VOLTS.get(self.mode, 230)
        while self.power() / volts > MAX_AMP:
            p = max((i for i in range(self.ports) if self.status[i] == 1), key=lambda i: self.loads[i])
            self.status[p] = 2
            log("%s: port %d tripped at %.1f A", self.sn, p + 1, (self.power() + self.loads[p]) / volts)

    def sw46(self, req):
        return {"Status": self.status}

    def sw200(self, req):
        num, on = geti(req, "Num", 0, self.ports), geti(req, "Status", 0, 1)
        for p in range(1, self.ports + 1) if num == 0 else (num,):
            self.switch(p, on)

    def sw202(self, req):
        m = intlist(req.get("master"), (6,), 0, 2)
        need(m.count(1) <= 1 and (0 not in m or 1 in m))
        self.master = m

    def sw205(self, req):
        cash = req.get("cash")
        need(type(cash) in (int, float) and 0 <= cash < 10000)
        self.cash, self.unit = float(cash), geti(req, "unit", 0, 3)

    def sw511(self, req):
        volts = VOLTS.get(self.mode, 230)
        watt = round(self.power() * random.uniform(0.99, 1.01))
        vol = [round(volts + random.uniform(-1.5, 1.5), 1) if s == 1 else 0.0 for s in self.status]
        return {"watt": watt, "amp": round(watt / volts, 2), "vol": vol, "cash": self.cash, "unit": self.unit}

    def sw512(self, req):
        return {"master": self.master}

    def sw510(self, req):
        return self._energy.series(self.now(), geti(req, "type", 0, 2))

    def sw203(self, req):
        rules = req.get("rule")
        need(isinstance(rules, list) and len(rules) <= MAX_RULES)
        for r in rules:
            check_when(r)
            intlist(r.get("port"), (6,), 0, 1)
            need(isinstance(r.get("rname"), str))
        self.rules = rules

    def sw514(self, req):
        return {"rule": self.rules}

    def sw43(self, req):
        return {"history": list(self.events)}

    # sensor hub
    def sr531(self, req):
        return {"sensor": [{"id": i, "sname": self.snames[i], "data": str(v), "batt": self.batt[i]}
                           for i, v in self.values.items()]}

    def sr231(self, req):
        need(req.get("id") in self.snames)
        self.snames[req["id"]] = getname(req)

    def sr230(self, req):
        rules = req.get("rule")
        need(isinstance(rules, list) and len(rules) <= MAX_RULES)
        for r in rules:
            check_when(r)
            trig = r.get("trig")
            need(isinstance(trig, list) and trig and isinstance(trig[0], dict) and trig[0].get("id") in self.values)
            geti(trig[0], "cond", 0, 1)
            geti(trig[0], "data", -1000, 100000)
            need(isinstance(r.get("tagsn"), str))
            intlist(r.get("port"), (1, 6), 0, 2)
            geti(r, "delay", 0, 1439), geti(r, "op", 0, 2), geti(r, "spk", 0, 5)
        self.rules, self._armed = rules, {}

    def sr530(self, req):
        return {"rule": self.rules}

    def sr532(self, req):
        need(req.get("id") in self._hist)
        return self._hist[req["id"]].series(self.now(), geti(req, "type", 0, 2))

    def read(self, t):
        """A new reading of every sensor: a small step, drawn towards the daily model."""
        for i, v in self.values.items():
            if i[:2] in LIMITS and i not in self.held:
                lo, hi = LIMITS[i[:2]]
                v += STEP[i[:2]] * random.choice((-1, 0, 1)) + (model(i[:2], t) - v) * 0.02
                self.values[i] = round(min(hi, max(lo, v)))
            self._hist[i].add(t, self.values[i])
        self.sensor_rules(t)

    def sensor_rules(self, t):
        for n, r in enumerate(self.rules):
            trig = r["trig"][0]
            hit = bool(r["en"]) and in_window(r, t) and met(trig, self.values[trig["id"]])
            if hit and not self._armed.get(n):
                target = next((d for d in DEVICES if d.sn == r["tagsn"]), None)
                log("%s: rule %d fires on %s %s", self.sn, n, r["tagsn"], r["port"] if target else "(not here)")
                if target:
                    target.apply(r["port"], r["spk"])
                    if r["op"] in (0, 1) and r["delay"]:
                        undo = [1 - v if v in (0, 1) else 2 for v in r["port"]]
                        PENDING.append((time.time() + r["delay"] * 60, target, undo))
            self._armed[n] = hit

    def apply(self, ports, spk=0):
        if self.kind == "SW":
            for p, v in enumerate(ports[:self.ports]):
                if v in (0, 1):
                    self.switch(p + 1, v, "sensor rule")
        elif self.kind == "SP":
            if ports and ports[0] in (0, 1):
                self.light["on"] = ports[0]
            if spk:
                self.tone = {"spk": spk, "until": time.time() + 10}

    # speaker-light
    def spkmode(self):
        return 2 if self.tone["spk"] and time.time() < self.tone["until"] else 1 if self.play["on"] else 0

    def drain(self):
        now = time.time()
        if self.play["on"]:
            self.cache = max(0, int(self.cache - RATE * (now - self._drained)))
        self._drained = now

    def cache_pct(self):
        self.drain()
        return self.cache * 100 // CACHE

    def set_light(self, req):
        need(req.get("ledid", LEDID) == LEDID)
        r, g, b, br = geti(req, "r", 0, 255), geti(req, "g", 0, 255), geti(req, "b", 0, 255), geti(req, "br", 0, 255)
        need(br <= 200 or br >= 254)
        if br == 255:
            self.light["on"] = 0
        else:
            self.light.update(on=1, r=r, g=g, b=b, br=self.light["br"] if br == 254 else br)

    def sp46(self, req):
        return 400 if self.spkmode() else 200

    def sp250(self, req):
        self.set_light(req)

    def sp551(self, req):
        lt = self.light
        return {"volume": self.volume, "spkmode": self.spkmode(), "r": lt["r"], "g": lt["g"], "b": lt["b"],
                "br": lt["br"] if lt["on"] else 255}

    def sp255(self, req):
        self.volume = geti(req, "volume", 0, 100)

    def sp253(self, req):
        typ, on, url = geti(req, "type", 0, 2), geti(req, "control", 0, 1), req.get("url", "")
        self.drain()
        self.play = {"on": on, "type": typ, "url": url if isinstance(url, str) else ""}

    def sp256(self, req):
        self.dance = geti(req, "dance", 0, 1)

    def sp114(self, req):
        self.repeater = geti(req, "repeater", 0, 1)

    def sp520(self, req):
        return {"dance": self.dance, "repeater": self.repeater}

    def sp251(self, req):
        rules = req.get("rule")
        need(isinstance(rules, list))
        for r in rules:
            check_when(r)
            need(isinstance(r.get("rname"), str))
            intlist(r.get("delay"), (2,), 0, 60)
            for key, hi in (("spk", 5), ("r", 255), ("g", 255), ("b", 255), ("br", 255)):
                geti(r, key, 0, hi)
        self.rules = rules

    def sp552(self, req):
        return {"rule": self.rules}

    def sp_udp(self, pkt, addr):
        head, i = pkt[:2], pkt.find(b"{")
        body = json.loads(pkt[i:].rstrip(b"\0").decode()) if i >= 0 else {}
        need(isinstance(body, dict))
        if head == b"B9":
            self.set_light(body)
        elif head == b"BB":
            spk, delay = geti(body, "spk", 0, 5), geti(body, "delay", 0, 3600)
            self.tone = {"spk": spk, "until": time.time() + delay if spk else 0}
        elif head == b"BC":
            self._udp.sendto(b"BC" + b"0" * 16 + bytes([self.cache_pct()]), addr)
        elif head == b"BE":
            self.volume = geti(body, "volume", 0, 100)
        elif head == b"BF":
            self.sp253(body)
        elif head == b"27":
            need(isinstance(body.get("url"), str))
            self.drain()
            self.play = {"on": 1, "type": 1, "url": body["url"]}
        else:
            return
        log("%s: UDP %s %s", self.sn, head.decode(), body)

    # camera
    def frame(self, n):
        """Frame n as slices, each as many whole rows as fit VView's buffer."""
        w, h = OPTS.cam_w, OPTS.cam_h
        rows = max(1, (VIDEO_MAX - len(NAL) - SLICE) // (2 * w))
        x0, tint = n * 8 % w, n // 4 % 64
        row = bytearray()
        for x in range(w):
            red = x * 31 // w
            px = 0xFFFF if x0 <= x < x0 + 16 else red << 11 | tint << 5 | 31 - red
            row += px.to_bytes(2, "little")
        return [NAL + y.to_bytes(SLICE, "big") + bytes(row) * min(rows, h - y) for y in range(0, h, rows)]

    def video(self):
        while True:
            with LOCK:
                viewers = list(self._viewers)
                if not viewers:
                    self._streaming = False
                    return
                n = self.frames = self.frames + 1
            slices = self.frame(n)
            for pkt in slices:
                for a in viewers:
                    try:
                        self._udp.sendto(pkt, a)
                    except OSError:
                        pass
                time.sleep(1 / OPTS.fps / len(slices))

    # UDP 8888, TCP 12345, scheduler
    def on_udp(self, pkt, addr):
        if pkt.startswith(b"00dv="):
            probe(pkt, addr, [self])
        elif pkt.startswith(b"80") and len(pkt) >= 21:
            self.firmware(pkt, addr)
        elif self.kind == "SP":
            self.sp_udp(pkt, addr)
        elif self.kind == "CM" and pkt.startswith((b"startvideo", b"stopvideo")):
            start = pkt.startswith(b"startvideo")
            (self._viewers.add if start else self._viewers.discard)(addr)
            log("%s: %s video to %s:%d", self.sn, "start" if start else "stop", *addr)
            if self._viewers and not self._streaming:
                self._streaming = True
                threading.Thread(target=self.video, daemon=True).start()

    def firmware(self, pkt, addr):
        num, size, fw, code = pkt[18], pkt[19] * 256 + pkt[20], self._fw, 200
        if pkt[2:18].rstrip(b"\0").decode("latin-1") != self.sn:
            code = 400
        elif size == 0:
            data = fw["data"] if fw else b""
            total = int.from_bytes(pkt[21:25], "big")
            ok = fw and len(pkt) >= 27 and num == fw["next"] & 0xFF and total <= len(data) < total + 4 \
                and sum(data[:total]) % 65536 == pkt[25] * 256 + pkt[26]
            if ok:
                m = re.search(rb"firmware (\d+\.\d+)", bytes(data[:256]))
                self.ver, self._fw = m.group(1).decode() if m else OPTS.fw_ver, None
                log("%s: firmware of %d bytes written, version %s", self.sn, total, self.ver)
            code = 200 if ok else 400
        else:
            block = pkt[21:21 + size]
            if len(pkt) < 22 + size or sum(block) & 0xFF != pkt[21 + size]:
                code = 400
            elif fw and num == fw["next"] & 0xFF:
                fw["data"] += block
                fw["next"] += 1
            elif num == 1:
                self._fw = {"next": 2, "data": bytearray(block)}
            elif not (fw and num == (fw["next"] - 1) & 0xFF):   # a repeat of the last block: ack again
                code = 400
        reply = json.dumps({"code": code, "num": num}, separators=(",", ":"))
        self._udp.sendto((("80" + self.sn)[:18].ljust(18, "0") + quote(reply, safe="")).encode(), addr)

    def take_stream(self, conn):
        with LOCK:
            self._last = buf = bytearray()
            self.stream["connections"] += 1
            self.stream["open"] += 1
        try:
            while True:
                chunk = conn.recv(65536)
                if not chunk:
                    break
                with LOCK:
                    buf += chunk
                    self.stream["bytes"] += len(chunk)
                    if self.kind == "SP":
                        self.drain()
                        self.cache = min(CACHE, self.cache + len(chunk))
        except OSError:
            pass
        finally:
            conn.close()
            with LOCK:
                self.stream.update(open=self.stream["open"] - 1, last_bytes=len(buf),
                                   last_sha1=hashlib.sha1(buf).hexdigest())
            log("%s: music stream of %d bytes", self.sn, len(buf))

    def tick(self, now, dt):
        for port, t in list(self.timers.items()):
            if now >= t:
                del self.timers[port]
                self.expire(port)
        clock = self.now()
        if self.kind == "SW":
            self._energy.add(clock, self.power() * dt / 3.6e6)
        if self.kind == "SR" and now >= self._next_read:
            self._next_read = now + 5
            self.read(clock)
        hm = clock.strftime("%H:%M")
        if hm != self._minute:
            self._minute = hm
            self.time_rules(clock, hm)

    def time_rules(self, t, hm):
        """Switch and speaker rules act at their start (on) and end (off) minutes."""
        for r in self.rules if self.kind in ("SW", "SP") else ():
            for edge, at in enumerate(r["time"]):
                if r["en"] and at == hm and today(r, t):
                    on = 1 - edge
                    log("%s: rule %s turns %s", self.sn, r["rname"], "on" if on else "off")
                    if self.kind == "SW":
                        for p, v in enumerate(r["port"][:self.ports]):
                            if v:
                                self.switch(p + 1, on, "rule")
                    elif on:
                        self.light.update(on=1, r=r["r"], g=r["g"], b=r["b"], br=min(r["br"], 200))
                        if r["spk"]:
                            self.tone = {"spk": r["spk"], "until": time.time() + 10}
                    else:
                        self.light["on"] = 0


def probe(pkt, addr, devices):
    """Answers the discovery probe from each device's own address and sets the device clocks."""
    m = re.match(rb"00dv=all,(\d{4}-\d\d-\d\d),(\d\d:\d\d:\d\d),", pkt)
    with LOCK:
        for d in devices:
            if m:
                t = datetime.strptime((m.group(1) + b" " + m.group(2)).decode(), "%Y-%m-%d %H:%M:%S")
                d._clock = (t - datetime.now()).total_seconds()
            if d.discoverable:
                d._udp.sendto(d.announce(), addr)


class Http(BaseHTTPRequestHandler):
    def do_GET(self):
        dev, url = self.server.dev, urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        ctype = "application/json; charset=utf-8"
        with LOCK:
            if url.path == "/stream":
                body, ctype = bytes(dev._last), "application/octet-stream"
            else:
                try:
                    obj = dev.state() if url.path == "/status" else dev.control(q) if url.path == "/control" \
                        else dev.command(q["cmd"], q.get("json")) if "cmd" in q else {"code": 404}
                except Bad as e:
                    obj = {"code": e.code}
                body = json.dumps(obj, default=list, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def loop(name, sock, handle):
    def run():
        while True:
            try:
                pkt, addr = sock.recvfrom(65535)
                with LOCK:
                    handle(pkt, addr)
            except (Bad, OSError, ValueError, TypeError, KeyError, IndexError) as e:
                log("%s: dropped a packet (%r)", name, e)
    threading.Thread(target=run, daemon=True).start()


def udp(ip, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((ip, port))
    return s


def start(d):
    d._udp = udp(d.ip, 8888)
    loop(d.sn, d._udp, d.on_udp)
    http = ThreadingHTTPServer((d.ip, 80), Http)
    http.dev = d
    threading.Thread(target=http.serve_forever, daemon=True).start()
    tcp = socket.create_server((d.ip, 12345))

    def accept():
        while True:
            conn, _ = tcp.accept()
            threading.Thread(target=d.take_stream, args=(conn,), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()


def smartconfig_loop(sock):
    decoders, answered = {}, {}

    def handle(pkt, addr):
        pwd = decoders.setdefault(addr, SmartConfig()).feed(len(pkt))
        if pwd is None or time.time() - answered.get((addr, pwd), 0) < 30:
            return
        answered[(addr, pwd)] = time.time()
        with LOCK:
            d = next((d for d in DEVICES if d.wifi["mode"] == 0), DEVICES[0])
            d.wifi = {"mode": 1, "ssid": d.wifi["ssid"], "password": pwd}
            d._udp.sendto(d.mac.encode(), (addr[0], 7002))
        log("smartconfig from %s: ssid not sent, password %r; %s answers %s", addr[0], pwd, d.sn, d.mac)
    loop("smartconfig", sock, handle)


def main():
    global OPTS
    ap = argparse.ArgumentParser(description="stand-in for the app's LAN devices")
    ap.add_argument("--dev", action="append", default=[], metavar="SN[@IP]",
                    help="run this device (replaces the default set)")
    ap.add_argument("--extra", action="store_true", help="add SWP601 (id too short) and an OEM 02 strip")
    ap.add_argument("--only", help="comma-separated id prefixes: run only matching devices")
    ap.add_argument("--ap", default="", help="comma-separated ids of devices waiting for Wi-Fi setup")
    ap.add_argument("--bcast", default="127.0.0.255", help="address the discovery and SmartConfig broadcasts reach")
    ap.add_argument("--ver", default="1.00", help="firmware version the devices start with")
    ap.add_argument("--fw-ver", default="9.00", help="newest firmware version (nver; ver after an upgrade without one)")
    ap.add_argument("--cam-size", default="480x360", help="camera frame size WxH (the app's camwidth x camheight)")
    ap.add_argument("--fps", type=float, default=10)
    OPTS = ap.parse_args()
    OPTS.cam_w, OPTS.cam_h = map(int, OPTS.cam_size.lower().split("x"))
    specs = [("%s%09d" % (p, n), "127.0.0.%d" % n) for n, p in
             enumerate(("SWP6010", "SWW1011", "SRW1010", "SPW1010", "CMW1010"), 2)]
    if OPTS.dev:
        specs = [tuple(s.split("@", 1)) if "@" in s else (s, None) for s in OPTS.dev]
    if OPTS.extra:
        specs += [("SWP601", "127.0.0.7"), ("SWP6020000000008", "127.0.0.8")]
    if OPTS.only is not None:
        keep = [x for x in OPTS.only.split(",") if x]
        specs = [s for s in specs if any(s[0].startswith(x) for x in keep)]
    used = {ip for _, ip in specs if ip}
    free = (ip for ip in ("127.0.0.%d" % n for n in range(2, 255)) if ip not in used)
    waiting = OPTS.ap.split(",")
    DEVICES.extend(Device(sn, ip or next(free), sn in waiting) for sn, ip in specs)
    if not DEVICES:
        sys.exit("devices: no device to run")
    for d in DEVICES:
        start(d)
    loop("discovery", udp(OPTS.bcast, 8888), lambda pkt, addr: pkt.startswith(b"00dv=") and probe(pkt, addr, DEVICES))
    smartconfig_loop(udp(OPTS.bcast, 7001))

    def toggle(*_):
        for d in DEVICES:
            d.discoverable = not d.discoverable
        log("discovery answers %s", ", ".join("%s %s" % (d.sn, "on" if d.discoverable else "off") for d in DEVICES))
    signal.signal(signal.SIGUSR1, toggle)
    for d in DEVICES:
        log("%s %s at %s", d.sn, d.name, d.ip)
    last = time.time()
    while True:
        time.sleep(1)
        now = time.time()
        with LOCK:
            for d in DEVICES:
                d.tick(now, now - last)
            for item in [p for p in PENDING if p[0] <= now]:
                PENDING.remove(item)
                item[1].apply(item[2])
        last = now


if __name__ == "__main__":
    main()
