"""stubs: a small stand-in for the app's API server (https://cities-portal.example).

Written from what the app sends and reads. It serves the discover lists, works grouped by city,
sessions, Google sign-in nonces and QR login requests from data.json beside it, and the cover
images in covers/. Every answer is computed from the request, the data and the server's state.

Usage: python3 server.py CERT_PEM KEY_PEM [PORT]   (port 443 by default, on 127.0.0.1)
"""
import base64
import json
import os
import secrets
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
CITIES = {city["id"]: city for city in DATA["cities"]}
WORKS = DATA["works"]

lock = threading.Lock()
sessions = {}                      # session id -> user
nonces = {}                        # issued nonce -> used?
qr_states = {q["token"]: {"device": q["device"], "status": "pending"} for q in DATA["qrRequests"]}


def score(work):
    return work.get("viewCount", 0) + 20 * work.get("likeCount", 0)


RANKINGS = {
    "composite": score,
    "views": lambda w: w.get("viewCount", 0),
    "likes": lambda w: w.get("likeCount", 0),
    "new": lambda w: w.get("createdAt", ""),
}


def upper_half(works, key):
    """The works at or above the median of key: the more popular or the newer half."""
    values = sorted((key(w) for w in works), reverse=True)
    cut = values[(len(values) - 1) // 2] if values else None
    return [w for w in works if key(w) >= cut]


def matching_works(params):
    works = list(WORKS)
    mode = params.get("mode", "all")
    if mode == "featured":
        works = [w for w in works if w.get("featured")]
    elif mode == "trending":
        works = upper_half(works, score)
    elif mode == "new":
        works = upper_half(works, RANKINGS["new"])
    if params.get("type"):
        works = [w for w in works if w["type"] == params["type"]]
    q = params.get("q", "").strip().lower()
    if q:
        def text(w):
            city = CITIES[w["cityId"]]
            return " ".join([w.get("title", ""), w.get("titleEn", ""), w.get("taglineEn", ""),
                             city["nameEn"], city["nameZh"]]).lower()
        works = [w for w in works if q in text(w)]
    return sorted(works, key=RANKINGS.get(params.get("ranking"), score), reverse=True)


def with_rank(works):
    """Copies of the works, each with its 1-based rank among the listed works of its city."""
    seen = {}
    ranked = []
    for work in works:
        seen[work["cityId"]] = seen.get(work["cityId"], 0) + 1
        ranked.append(dict(work, cityRank=seen[work["cityId"]]))
    return ranked


def works_reply(params):
    works = with_rank(matching_works(params))
    if params.get("group") != "city":
        return {"works": works}
    groups = {}
    for work in works:                # cities in the order of their best listed work
        groups.setdefault(work["cityId"], []).append(work)
    per_city = int(params.get("worksPerCity", 40))
    city_groups = [{"city": CITIES[city_id], "workCount": len(items), "works": items[:per_city]}
                   for city_id, items in groups.items()]
    return {"cityGroups": city_groups[:int(params.get("cityLimit", 60))]}


def discover_reply():
    return {
        "featured": with_rank(sorted([w for w in WORKS if w.get("featured")], key=score, reverse=True)),
        "trending": with_rank(sorted(WORKS, key=score, reverse=True)),
        "newest": with_rank(sorted(WORKS, key=RANKINGS["new"], reverse=True)),
    }


def token_claims(credential):
    """The claims of an ID token (header.payload.signature, base64url JSON payload)."""
    try:
        payload = credential.split(".")[1]
        return json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
    except (IndexError, ValueError, AttributeError):
        return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send_json(self, code, body, cookie=None):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "fc_session" and value in sessions:
                return value, sessions[value]
        return None, None

    def do_GET(self):
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/api/discover":
            return self.send_json(200, discover_reply())
        if url.path == "/api/works":
            return self.send_json(200, works_reply(params))
        if url.path == "/api/auth/me":
            with lock:
                _, user = self.session()
            return self.send_json(200, {"user": user}) if user else self.send_json(401, {"error": "Not signed in"})
        if url.path == "/api/auth/google/config":
            nonce = secrets.token_hex(16)
            with lock:
                nonces[nonce] = False
            return self.send_json(200, {"enabled": True, "nonce": nonce})
        if url.path.startswith("/covers/"):
            name = os.path.basename(url.path)
            path = os.path.join(HERE, "covers", name)
            if not os.path.isfile(path):
                return self.send_json(404, {"error": "No such cover"})
            with open(path, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "image/png")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        self.send_json(404, {"error": "Not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        with lock:
            if self.path == "/api/auth/logout":
                sid, _ = self.session()
                sessions.pop(sid, None)
                return self.send_json(200, {"ok": True}, "fc_session=; Path=/; Max-Age=0")
            if self.path == "/api/auth/google":
                return self.google_sign_in(body)
            if self.path in ("/api/qr/scan", "/api/qr/confirm"):
                return self.qr(body)
        self.send_json(404, {"error": "Not found"})

    def google_sign_in(self, body):
        nonce = body.get("nonce", "")
        claims = token_claims(body.get("credential"))
        if nonces.get(nonce) is not False:
            return self.send_json(400, {"error": "Unknown or used nonce"})
        if not claims or claims.get("nonce") != nonce or not claims.get("email"):
            return self.send_json(401, {"error": "Invalid ID token"})
        nonces[nonce] = True
        sid = secrets.token_hex(16)
        sessions[sid] = {"email": claims["email"], "name": claims.get("name") or claims["email"]}
        self.send_json(200, {"user": sessions[sid]}, f"fc_session={sid}; Path=/; HttpOnly; Secure")

    def qr(self, body):
        _, user = self.session()
        if not user:
            return self.send_json(401, {"error": "Login required"})
        state = qr_states.get(body.get("token"))
        if state is None:
            return self.send_json(404, {"error": "Unknown QR token"})
        if self.path == "/api/qr/confirm":
            if state["status"] != "pending":
                return self.send_json(409, {"error": "Already " + state["status"], "status": state["status"]})
            state["status"] = "confirmed" if body.get("action") == "confirm" else "cancelled"
            return self.send_json(200, {"status": state["status"]})
        if state["status"] == "cancelled":
            return self.send_json(410, {"error": "Login cancelled", "status": "cancelled"})
        self.send_json(200, {"status": state["status"], "device": state["device"], "account": user})


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"stub API server on https://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
