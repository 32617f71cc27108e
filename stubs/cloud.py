#!/usr/bin/env python3
"""Stand-in for the three outside hosts the app reaches over HTTP, all on one port; the path
tells them apart (run the app with -Djdk.net.hosts.file=stubs/hosts so the names reach 127.0.0.1):

- the app's cloud server, https://server.example/services/ajax.html (config.main_url) and the
  slave url it hands out, /services/slave.html (https to a client that came over TLS, else
  http): GET ?cmd=NNN&json=<url-encoded JSON>, answered
  {"code":N,"data":...}. It keeps accounts, sessions (cookie "sid", set by 101) and the devices
  registered to each account, and passes any other command that names a registered device
  ("sn", or "ID" as the geofence switch sends it) on to that device at http://<ip>/, the ip
  learnt from the discovery broadcast the app also uses. Firmware files: /firmware/<sn>.bin.
- Facebook's graph, https://graph.facebook.com/me/?access_token=T: {"id","name"} derived from T
  (plain HTTP here; with --cert the same is also served over TLS on --tls-port).
- OpenWeatherMap current weather, http://api.openweathermap.org/data/2.5/weather?lat=&lon= or
  ?q=City, with units=metric|imperial|standard: the nearest city of --data (weather.json, whose
  temperatures are in Celsius and whose icons lack the d/n the local time adds).

State lives in memory only. Hooks for tests: GET /status (accounts, devices, the verification codes
113 sent and the feedback 115 took, as JSON), GET /control?release=SN (the device leaves its account).
"""
import argparse, hashlib, json, math, os, random, secrets, socket, ssl, sys, threading, time
from datetime import datetime, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote_plus, urlsplit
from urllib.request import ProxyHandler, build_opener

KINDS = ("SW", "SR", "SP", "CM")        # switch, sensor hub, speaker-light, camera
SOCIAL = ("QQ_", "SI_", "FB_")          # accounts the sign-in SDKs vouch for (nocheck=1)
PUBLIC = {100, 101, 110, 113, 116, 501}  # commands that need no session

accounts = {}   # username -> {"password", "name"}
sessions = {}   # cookie value -> username
devices = {}    # sn -> {"owner", "sak", and optionally "name", "mac", "ver", "pname"}
seen = {}       # sn -> (ip, data) from the last discovery answer of that device
vcodes = {}     # username -> verification code sent by 113
feedback = []   # (username, request) from 115
lock = threading.Lock()
opener = build_opener(ProxyHandler({}))
OPTS = CITIES = None


def log(fmt, *args):
    sys.stderr.write("cloud: " + fmt % args + "\n")


def valid_sn(sn):
    return isinstance(sn, str) and len(sn) >= 7 and sn[:2] in KINDS


def discover():
    """Broadcasts the app's search probe, records who answered from where; returns their sns."""
    now = datetime.now().astimezone()
    zone = int(now.utcoffset().total_seconds() // 3600)
    probe = "00dv=all,%s,%s,%d;" % (now.strftime("%Y-%m-%d"), now.strftime("%H:%M:%S"), zone + 12)
    found, deadline = set(), time.time() + OPTS.wait
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
        s.sendto(probe.encode(), (OPTS.search, 8888))
        while time.time() < deadline:
            s.settimeout(max(0.01, deadline - time.time()))
            try:
                pkt, (ip, _) = s.recvfrom(2048)
                reply = json.loads(unquote_plus(pkt.decode("latin-1")))
                data = reply["data"]
                if reply.get("response") == 0 and valid_sn(data.get("sn")):
                    seen[data["sn"]] = (ip, data)
                    found.add(data["sn"])
            except socket.timeout:
                break
            except (ValueError, KeyError, TypeError, AttributeError):
                continue
    return found


def firmware(sn):
    """The firmware file for sn: ASCII text, so its chars are its bytes whatever charset reads it."""
    lines = ["%s firmware %s for %s\n" % (sn[:2], OPTS.fw_ver, sn)]
    lines += ["%04d %s\n" % (i, hashlib.sha1(("%s/%s/%d" % (sn, OPTS.fw_ver, i)).encode()).hexdigest())
              for i in range(80)]
    return "".join(lines).encode("ascii")


def dev_entry(sn, online):
    d = devices[sn]
    info = seen.get(sn, (None, {}))[1]
    pick = lambda key, default: info.get(key) or d.get(key) or default
    name = pick("name", sn)
    ports = ord(sn[3]) - 48
    return {"sn": sn, "name": name, "mac": pick("mac", hashlib.md5(sn.encode()).hexdigest()[:12].upper()),
            "sak": d["sak"], "ver": pick("ver", "1.00"), "line": 1 if sn in online else 0,
            "nver": OPTS.fw_ver, "pname": pick("pname", ["%s %d" % (name, i + 1) for i in range(max(ports, 1))])}


def forward(cmd, raw, sn):
    """Passes the command on to the device; its own reply goes back to the app unchanged."""
    if sn not in seen:
        discover()
    if sn not in seen:
        return None
    try:
        with opener.open("http://%s/?cmd=%s&json=%s" % (seen[sn][0], cmd, quote(raw)), timeout=OPTS.wait + 4) as r:
            return r.read()
    except OSError as e:
        log("device %s at %s: %s", sn, seen[sn][0], e)
        seen.pop(sn, None)
        return None


def cloud(h, cmd_text, raw):
    """Runs one ?cmd=&json= request; returns (code, data) or the raw reply of a device."""
    try:
        cmd, req = int(cmd_text), json.loads(raw)
        if not isinstance(req, dict):
            raise ValueError
    except (TypeError, ValueError):
        return 400, None
    host = "%s://%s" % ("https" if isinstance(h.connection, ssl.SSLSocket) else "http", h.headers.get("Host") or "server.example")
    slave = {"url": "%s/services/slave.html" % host}
    jar = SimpleCookie(h.headers.get("Cookie", ""))
    user = sessions.get(jar["sid"].value) if "sid" in jar else None
    if cmd not in PUBLIC and user is None:
        return 401, None
    u, p = req.get("username"), req.get("password")
    sn, sak = req.get("sn", req.get("ID")), req.get("sak")
    with lock:
        if cmd == 100:  # every name gets the slave url; the slave tells unknown accounts apart (101)
            return (200, slave) if u else (400, None)
        if cmd == 101:
            if not u or not isinstance(p, str):
                return 400, None
            acc = accounts.get(u)
            if req.get("nocheck") == 1 and u.startswith(SOCIAL):
                acc = accounts.setdefault(u, {"name": u})
                acc["password"] = p
            elif acc is None or acc["password"] != p:
                return 402, None
            sid = secrets.token_hex(16)
            sessions[sid] = u
            h.cookie = sid
            return 200, {"username": u, "name": acc["name"]}
        if cmd == 110:
            if not u or not p:
                return 400, None
            if u in accounts:
                return 430, None
            accounts[u] = {"password": p, "name": req.get("name") or u}
            return 200, None
        if cmd == 113:
            if u not in accounts:
                return 402, None
            vcodes[u] = "%06d" % random.randrange(10 ** 6)
            log("verification code for %s: %s", u, vcodes[u])
            return 200, None
        if cmd == 116:
            acc = accounts.get(u)
            if acc is None or req.get("auth") not in (acc["password"], vcodes.get(u)):
                return 402, None
            if not p:
                return 400, None
            acc["password"] = p
            vcodes.pop(u, None)
            return 200, None
        if cmd == 115:
            feedback.append((user, req))
            log("feedback from %s: %s", user, raw)
            return 200, None
        if cmd == 112:
            d = devices.get(sn)
            if d is None or d["owner"] != user:
                return 420, None
            if d["sak"] != sak:
                return 400, None
            del devices[sn]
            return 200, None
    if cmd == 111:
        if not valid_sn(sn) or not sak:
            return 420, None
        if sn not in seen:
            discover()
        with lock:
            if sn in devices:
                return 430, None
            if sn in seen and seen[sn][1].get("sak") != sak:
                return 400, None
            devices[sn] = dict({k: req[k] for k in ("name", "mac", "ver", "pname") if k in req}, owner=user, sak=sak)
        return 200, slave
    if cmd == 500:
        online = discover()
        with lock:
            return 200, [dev_entry(s, online) for s in sorted(devices) if devices[s]["owner"] == user]
    if cmd == 501:
        if not valid_sn(sn):
            return 420, None
        d = devices.get(sn)
        bad = OPTS.bad_checksum is not None and (not OPTS.bad_checksum or sn in OPTS.bad_checksum)
        return 200, {"register": 1 if d and d["sak"] == sak else 0, "nver": OPTS.fw_ver,
                     "url": "%s/firmware/%s.bin" % (host, sn), "checksum": sum(firmware(sn)) + bad}
    if sn is None:
        return 400, None
    d = devices.get(sn)
    if d is None or d["owner"] != user:
        return 420, None
    reply = forward(cmd_text, raw, sn)
    return (500, None) if reply is None else reply


def graph_me(q):
    token = q.get("access_token")
    if not token:
        return 400, {"error": {"message": "An active access token must be used to query information about the current user.",
                               "type": "OAuthException", "code": 2500}}
    digest = hashlib.sha256(token.encode()).hexdigest()
    uid = str(10 ** 14 + int(digest[:12], 16))
    return 200, {"id": uid, "name": "Facebook User %s" % uid[-4:]}


def weather(q):
    try:
        if "lat" in q and "lon" in q:
            lat, lon = float(q["lat"]), float(q["lon"])
            rad = math.radians
            dist = lambda c: math.acos(max(-1.0, min(1.0, math.sin(rad(lat)) * math.sin(rad(c["lat"])) +
                                       math.cos(rad(lat)) * math.cos(rad(c["lat"])) * math.cos(rad(c["lon"] - lon)))))
            city = min(CITIES, key=dist)
        elif q.get("q"):
            name = q["q"].split(",")[0].strip().lower()
            city = next((c for c in CITIES if c["name"].lower() == name), None)
            if city is None:
                return 404, {"cod": "404", "message": "city not found"}
        else:
            return 400, {"cod": "400", "message": "Nothing to geocode"}
    except ValueError:
        return 400, {"cod": "400", "message": "wrong latitude or longitude"}
    units = q.get("units", "standard")
    temp = {"metric": lambda c: c, "imperial": lambda c: c * 9 / 5 + 32}.get(units, lambda c: c + 273.15)
    now = int(time.time())
    hour = (now + city["timezone"]) // 3600 % 24
    w = dict(city["weather"], icon=city["weather"]["icon"] + ("d" if 6 <= hour < 18 else "n"))
    wind = dict(city["wind"], speed=round(city["wind"]["speed"] * (2.237 if units == "imperial" else 1), 2))
    return 200, {"coord": {"lon": city["lon"], "lat": city["lat"]}, "weather": [w], "base": "stations",
                 "main": {k: round(temp(city[k]), 2) for k in ("temp", "temp_min", "temp_max")} |
                         {"pressure": city["pressure"], "humidity": city["humidity"]},
                 "visibility": 10000, "wind": wind, "clouds": {"all": city["clouds"]}, "dt": now,
                 "sys": {"country": city["country"]}, "timezone": city["timezone"], "id": city["id"],
                 "name": city["name"], "cod": 200}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.cookie = None
        url = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path
        if path.startswith("/firmware/") and path.endswith(".bin") and valid_sn(path[10:-4]):
            return self.send(200, firmware(path[10:-4]), "application/octet-stream")
        if path == "/status":
            with lock:
                status, obj = 200, {"accounts": accounts, "devices": devices, "vcodes": vcodes, "feedback": feedback}
        elif path == "/control":
            with lock:
                devices.pop(q.get("release"), None)
            status, obj = 200, {"code": 200}
        elif path.rstrip("/").endswith("/me"):
            status, obj = graph_me(q)
        elif path == "/data/2.5/weather":
            status, obj = weather(q)
        elif path.startswith("/services/"):
            reply = cloud(self, q.get("cmd"), q.get("json"))
            if isinstance(reply, bytes):
                return self.send(200, reply, "application/json")
            status, obj = 200, {"code": reply[0], "data": reply[1]}
        else:
            status, obj = 404, {"error": "not found"}
        self.send(status, json.dumps(obj).encode(), "application/json; charset=utf-8")

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.do_GET()

    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if self.cookie:
            self.send_header("Set-Cookie", "sid=%s; Path=/" % self.cookie)
        self.end_headers()
        self.wfile.write(body)


def main():
    global OPTS, CITIES
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="cloud server, Facebook graph and weather stand-in")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=80)
    ap.add_argument("--data", default=os.path.join(here, "weather.json"), help="cities and their weather")
    ap.add_argument("--search", default="127.0.0.255", help="where the discovery probe goes (UDP 8888)")
    ap.add_argument("--wait", type=float, default=0.5, help="seconds to wait for discovery answers")
    ap.add_argument("--fw-ver", default="9.00", help="firmware version on offer (501 nver)")
    ap.add_argument("--bad-checksum", nargs="*", metavar="SN",
                    help="501 announces a wrong checksum (for these sns; for all without one)")
    ap.add_argument("--cert", help="PEM with certificate and key: serve HTTPS on --tls-port too")
    ap.add_argument("--tls-port", type=int, default=443)
    OPTS = ap.parse_args()
    with open(OPTS.data) as f:
        CITIES = json.load(f)
    if OPTS.cert:
        tls = ThreadingHTTPServer((OPTS.bind, OPTS.tls_port), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(OPTS.cert)
        tls.socket = ctx.wrap_socket(tls.socket, server_side=True)
        threading.Thread(target=tls.serve_forever, daemon=True).start()
    log("serving on %s:%d", OPTS.bind, OPTS.port)
    ThreadingHTTPServer((OPTS.bind, OPTS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
