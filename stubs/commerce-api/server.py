#!/usr/bin/env python3
"""Stand-in for the commerce API https://api.vendor.example/v1 (app/route/CommerceApi): accounts, sessions,
devices, legal documents, catalog, orders, licence status, restore, download grants and weather forecasts.
Accounts and orders live in memory. It has no payment provider, so no order is ever paid and no licence exists;
licence-status answers are signed with a P-256 key made at start, which the app does not trust.
Stand-in only: PUT /stub/catalog/currency {"currency": "EUR"} switches the currency of every offer."""
import argparse
import base64
import datetime
import hashlib
import hmac
import json
import math
import re
import secrets
import ssl
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BASE = "https://api.vendor.example/v1"
ATTRIBUTION = "Stand-in model computed from the request points"
ACCESS_SECONDS = 900
UUID_RE = re.compile(r"^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
EMAIL_RE = re.compile(r"^[^@\s]{1,64}@[^@\s]+\.[^@\s]+$")

# ECDSA P-256 (plain affine arithmetic; enough for one signature per request).
P = 2 ** 256 - 2 ** 224 + 2 ** 192 + 2 ** 96 - 1
N = 0xFFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551
G = (0x6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296,
     0x4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5)


def ec_add(p1, p2):
    if p1 is None:
        return p2
    if p2 is None:
        return p1
    if p1[0] == p2[0] and (p1[1] + p2[1]) % P == 0:
        return None
    if p1 == p2:
        m = (3 * p1[0] * p1[0] - 3) * pow(2 * p1[1], -1, P) % P
    else:
        m = (p2[1] - p1[1]) * pow(p2[0] - p1[0], -1, P) % P
    x = (m * m - p1[0] - p2[0]) % P
    return x, (m * (p1[0] - x) - p1[1]) % P


def ec_mul(k, point):
    result = None
    while k:
        if k & 1:
            result = ec_add(result, point)
        point = ec_add(point, point)
        k >>= 1
    return result


class Signer:
    LABEL = b"LORDEVIO-LICENSE-STATUS-1"

    def __init__(self):
        self.secret = secrets.randbelow(N - 1) + 1
        x, y = ec_mul(self.secret, G)
        spki = bytes.fromhex("3059301306072a8648ce3d020106082a8648ce3d030107034200") + b"\x04" + \
            x.to_bytes(32, "big") + y.to_bytes(32, "big")
        self.key_id = hashlib.sha256(spki).hexdigest()

    def sign(self, payload):
        z = int.from_bytes(hashlib.sha256(self.LABEL + payload).digest(), "big")
        while True:
            k = secrets.randbelow(N - 1) + 1
            r = ec_mul(k, G)[0] % N
            s = pow(k, -1, N) * (z + r * self.secret) % N
            if r and s:
                return r.to_bytes(32, "big") + s.to_bytes(32, "big")


class ApiError(Exception):
    def __init__(self, status, code, message, retryable=False):
        super().__init__(message)
        self.status, self.code, self.message, self.retryable = status, code, message, retryable


def iso(seconds):
    moment = datetime.datetime.fromtimestamp(seconds, datetime.timezone.utc)
    return moment.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (moment.microsecond // 1000)


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000)


DOCUMENTS = [
    ("terms", "Пользовательское соглашение", True,
     "Условия использования приложения и аккаунта. Покупки оплачиваются через платёжную страницу."),
    ("privacy", "Политика конфиденциальности", True,
     "Сервер хранит адрес e-mail, хэш пароля, сведения об устройствах и заказах."),
    ("news", "Согласие на рассылку новостей", False,
     "Письма о новых картах и обновлениях приложения."),
]
PRODUCTS = [
    ("chart-primorye", "Карты Приморья", "map", 12, 249000),
    ("premium", "Премиум-функции", "premium", 1, 29900),
    ("premium", "Премиум-функции", "premium", 12, 249000),
]


class Store:
    def __init__(self):
        self.lock = threading.Lock()
        self.signer = Signer()
        self.accounts = {}        # id -> account
        self.by_email = {}        # email -> id
        self.access = {}          # access token -> session
        self.refresh = {}         # refresh token -> session
        self.challenges = {}      # challenge -> (account id, expiry)
        self.orders = {}          # id -> order
        self.idempotency = {}     # (account id, key) -> order id
        self.documents = {}
        for key, title, required, text in DOCUMENTS:
            html = "<html><meta charset=utf-8><h1>%s</h1><p>%s</p></html>" % (title, text)
            self.documents[key] = {"key": key, "version": "1", "title": title, "required": required,
                                   "url": "%s/legal/%s" % (BASE, key), "html": html.encode(),
                                   "sha256": hashlib.sha256(html.encode()).hexdigest()}
        self.offers = [{"id": str(uuid.uuid4()), "product_code": code,
                        "display_name": "%s, %d мес." % (name, months), "product_type": kind,
                        "duration_months": months, "price_kopecks": price, "currency": "RUB"}
                       for code, name, kind, months, price in PRODUCTS]

    # sessions
    def open_session(self, account, device=None):
        session = {"account": account["id"], "device": device, "access": secrets.token_urlsafe(32),
                   "refresh": secrets.token_urlsafe(32), "expires": time.time() + ACCESS_SECONDS}
        self.access[session["access"]] = session
        self.refresh[session["refresh"]] = session
        return {"access_token": session["access"], "refresh_token": session["refresh"],
                "expires_in_seconds": ACCESS_SECONDS}

    def close_session(self, session):
        self.access.pop(session["access"], None)
        self.refresh.pop(session["refresh"], None)

    def session_for(self, headers):
        value = headers.get("Authorization") or ""
        if not value.startswith("Bearer "):
            raise ApiError(401, "auth.required", "Войдите в аккаунт")
        session = self.access.get(value[7:])
        if session is None or session["account"] not in self.accounts:
            raise ApiError(401, "auth.access_invalid", "Сеанс недействителен, войдите снова")
        if session["expires"] < time.time():
            raise ApiError(401, "auth.access_expired", "Сеанс истёк")
        return session, self.accounts[session["account"]]

    def check_password(self, account, password):
        if not isinstance(password, str) or not hmac.compare_digest(
                hash_password(password, account["salt"]), account["hash"]):
            raise ApiError(403, "auth.password_invalid", "Неверный пароль")

    # handlers: (body, headers, path groups) -> (status, JSON value)
    def register(self, body, headers):
        email = str(body.get("email", "")).strip().lower()
        password = body.get("password")
        if not EMAIL_RE.match(email):
            raise ApiError(400, "auth.email_invalid", "Проверьте адрес e-mail")
        if not isinstance(password, str) or not 12 <= len(password) <= 256:
            raise ApiError(400, "auth.password_weak", "Пароль должен содержать от 12 до 256 символов")
        given = {d.get("key"): d for d in body.get("documents", []) if isinstance(d, dict)}
        for doc in self.documents.values():
            sent = given.get(doc["key"])
            if sent is None or sent.get("version") != doc["version"] or sent.get("sha256") != doc["sha256"]:
                raise ApiError(409, "legal.documents_outdated", "Юридические документы обновились, обновите их")
            if doc["required"] and sent.get("accepted") is not True:
                raise ApiError(400, "legal.consent_required", "Примите обязательные документы")
        if email in self.by_email:
            # The answer does not tell whether the address is taken.
            print("mail to %s: аккаунт уже существует" % email, flush=True)
            return 202, {}
        salt = secrets.token_bytes(16)
        account = {"id": str(uuid.uuid4()), "email": email, "salt": salt, "hash": hash_password(password, salt),
                   "verified": False, "devices": {},
                   "consents": {k: bool(d.get("accepted")) for k, d in given.items()}}
        self.accounts[account["id"]] = account
        self.by_email[email] = account["id"]
        print("mail to %s: подтверждение адреса, код %s" % (email, secrets.token_hex(8)), flush=True)
        return 202, {}

    def login(self, body, headers):
        account = self.accounts.get(self.by_email.get(str(body.get("email", "")).strip().lower()))
        password = body.get("password")
        if account is None or not isinstance(password, str) or not hmac.compare_digest(
                hash_password(password, account["salt"]), account["hash"]):
            # 403, not 401: a 401 to a streamed POST loses its body in the JDK client used by the tests.
            raise ApiError(403, "auth.invalid_credentials", "Неверный e-mail или пароль")
        return 200, self.open_session(account)

    def refresh_session(self, body, headers):
        session = self.refresh.get(str(body.get("refresh_token", "")))
        if session is None or session["account"] not in self.accounts:
            raise ApiError(401, "auth.refresh_invalid", "Сеанс завершён, войдите снова")
        self.close_session(session)
        return 200, self.open_session(self.accounts[session["account"]], session["device"])

    def logout(self, body, headers):
        session, _ = self.session_for(headers)
        self.close_session(session)
        return 200, {}

    def reset_request(self, body, headers):
        email = str(body.get("email", "")).strip().lower()
        if not EMAIL_RE.match(email):
            raise ApiError(400, "auth.email_invalid", "Проверьте адрес e-mail")
        if email in self.by_email:
            print("mail to %s: ссылка для смены пароля, код %s" % (email, secrets.token_hex(8)), flush=True)
        return 202, {}

    def account_view(self, body, headers):
        session, account = self.session_for(headers)
        devices = [{"id": d["id"], "manufacturer": d["manufacturer"], "model": d["model"], "status": d["status"],
                    "current": d["id"] == session["device"]} for d in account["devices"].values()]
        return 200, {"id": account["id"], "email": account["email"], "email_verified": account["verified"],
                     "device_bound": session["device"] in account["devices"], "devices": devices}

    def delete_account(self, body, headers):
        session, account = self.session_for(headers)
        self.check_password(account, body.get("password"))
        for other in [s for s in self.access.values() if s["account"] == account["id"]]:
            self.close_session(other)
        del self.by_email[account["email"]], self.accounts[account["id"]]
        return 200, {}

    def delete_device(self, body, headers, device_id):
        session, account = self.session_for(headers)
        self.check_password(account, body.get("password"))
        if account["devices"].pop(device_id, None) is None:
            raise ApiError(404, "device.not_found", "Устройство не найдено")
        for other in [s for s in self.access.values() if s["device"] == device_id]:
            self.close_session(other)
        return 200, {}

    def challenge(self, body, headers):
        session, account = self.session_for(headers)
        token = b64url(secrets.token_bytes(32))
        self.challenges[token] = (account["id"], time.time() + 300)
        return 200, {"challenge_base64": token, "expires_at": iso(time.time() + 300)}

    def take_challenge(self, account, token):
        owner, expiry = self.challenges.pop(str(token), (None, 0))
        if owner != account["id"] or expiry < time.time():
            raise ApiError(400, "device.challenge_invalid", "Запрос устройства устарел, повторите")

    def enroll(self, body, headers):
        session, account = self.session_for(headers)
        self.take_challenge(account, body.get("challenge_token"))
        for field in ("platform_device_id", "package_name", "package_signer_sha256", "proof_public_key_spki_base64",
                      "device_public_key_spki_base64", "challenge_signature_base64"):
            if not isinstance(body.get(field), str) or not body[field]:
                raise ApiError(400, "device.request_invalid", "Неполный запрос устройства")
        device = next((d for d in account["devices"].values()
                       if d["platform_id"] == body["platform_device_id"]), None)
        if device is None:
            device = {"id": str(uuid.uuid4()), "platform_id": body["platform_device_id"]}
            account["devices"][device["id"]] = device
        device.update(manufacturer=str(body.get("manufacturer", "")), model=str(body.get("model", "")),
                      status="active", key=body["device_public_key_spki_base64"])
        session["device"] = device["id"]
        return 200, {"device_id": device["id"]}

    def config(self, body, headers):
        docs = [{k: d[k] for k in ("key", "version", "title", "url", "sha256", "required")}
                for d in self.documents.values()]
        return 200, {"version": 1, "registration_open": True, "purchases_open": True, "documents": docs}

    def offers_view(self, body, headers):
        return 200, self.offers

    def set_currency(self, body, headers):
        currency = str(body.get("currency", ""))
        if not re.match(r"^[A-Z]{3}$", currency):
            raise ApiError(400, "stub.currency_invalid", "currency must be three capital letters")
        for offer in self.offers:
            offer["currency"] = currency
        return 200, self.offers

    def order_json(self, order):
        return {"id": order["id"], "status": order["status"], "amount_kopecks": order["amount"],
                "currency": order["currency"], "offer_id": order["offer"],
                "confirmation_url": "%s/pay/%s" % (BASE, order["id"]), "license_id": None}

    def create_order(self, body, headers):
        session, account = self.session_for(headers)
        key = headers.get("Idempotency-Key") or ""
        if not UUID_RE.match(key.lower()):
            raise ApiError(400, "order.idempotency_key_required", "Нет ключа идемпотентности")
        offer = next((o for o in self.offers if o["id"] == body.get("offer_id")), None)
        if offer is None:
            raise ApiError(404, "catalog.offer_not_found", "Предложение не найдено")
        if not str(body.get("return_uri", "")).startswith("vendorapp://"):
            raise ApiError(400, "order.return_uri_invalid", "Недопустимый адрес возврата")
        known = self.idempotency.get((account["id"], key))
        if known is not None:
            order = self.orders[known]
            if order["offer"] != offer["id"]:
                raise ApiError(409, "order.idempotency_conflict", "Ключ уже использован для другого заказа")
            return 200, self.order_json(order)
        order = {"id": str(uuid.uuid4()), "account": account["id"], "offer": offer["id"], "status": "created",
                 "amount": offer["price_kopecks"], "currency": offer["currency"], "return": body["return_uri"]}
        self.orders[order["id"]] = order
        self.idempotency[(account["id"], key)] = order["id"]
        return 201, self.order_json(order)

    def order_view(self, body, headers, order_id):
        session, account = self.session_for(headers)
        order = self.orders.get(order_id)
        if order is None or order["account"] != account["id"]:
            raise ApiError(404, "order.not_found", "Заказ не найден")
        return 200, self.order_json(order)

    def license_status(self, body, headers):
        session, account = self.session_for(headers)
        nonce = body.get("nonce")
        if not isinstance(nonce, str) or not 16 <= len(nonce) <= 128:
            raise ApiError(400, "license.nonce_invalid", "Неверный запрос состояния лицензий")
        # A licence exists only for a paid order, and nothing here takes payments: the list stays empty.
        status = {"account_id": account["id"], "nonce": nonce, "server_time": iso(time.time()),
                  "licenses": [], "revocations": []}
        payload = json.dumps(status, ensure_ascii=False).encode()
        return 200, dict(status, signed_payload_base64=base64.b64encode(payload).decode(),
                         signing_key_id=self.signer.key_id,
                         signature=base64.b64encode(self.signer.sign(payload)).decode())

    def license_action(self, body, headers, license_id, action):
        session, account = self.session_for(headers)
        if action == "restore":
            self.take_challenge(account, body.get("challenge_token"))
        raise ApiError(404, "license.not_found", "Лицензия не найдена")

    def forecast(self, body, headers):
        points, mode = body.get("points"), body.get("mode")
        if mode not in ("current", "daily", "wind") or not isinstance(points, list) or not 1 <= len(points) <= 400:
            raise ApiError(400, "weather.request_invalid", "Неверный запрос прогноза")
        now = time.time()
        valid = math.floor(now / 3600) * 3600
        forecasts = []
        for point in points:
            try:
                lat, lon = float(point["latitude"]), float(point["longitude"])
            except (TypeError, KeyError, ValueError):
                raise ApiError(400, "weather.request_invalid", "Неверные координаты")
            if not (-90 <= lat <= 90 and -180 <= lon <= 180):
                raise ApiError(400, "weather.request_invalid", "Неверные координаты")
            forecasts.append(model_forecast(lat, lon, valid, mode, now))
        return 200, {"provider": "MET Norway", "attribution": ATTRIBUTION,
                     "retrievedAtMs": int(now * 1000), "validAtMs": int(valid * 1000), "forecasts": forecasts}


def model_wind(lat, lon, hours):
    """A smooth wind field over latitude, longitude and time (metres per second, degrees)."""
    phase = math.radians(lat * 3.0 + lon * 2.0) + hours / 12.0
    speed = 4.0 + 3.0 * abs(math.sin(math.radians(lat))) + 3.0 * math.sin(phase) ** 2
    direction = (270.0 + 40.0 * math.sin(phase / 2.0) - lat / 2.0) % 360.0
    return round(speed, 1), round(speed * 1.4, 1), round(direction)


def model_temperature(lat, seconds):
    return round(27.0 * math.cos(math.radians(lat)) - 5.0 + 4.0 * math.sin(seconds / 86400.0 * 2 * math.pi), 1)


def model_forecast(lat, lon, valid, mode, now):
    """One point's forecast in the form app.weather.WeatherForecast (current, hourly for a day) and
    app.chart.WeatherForecast (daily, a week) read."""
    wind = model_wind(lat, lon, valid / 3600.0)
    if mode == "wind":
        return {"windSpeedMetersPerSecond": wind[0], "windGustMetersPerSecond": wind[1], "windFromDegrees": wind[2]}
    if mode == "current":
        hours = []
        for hour in range(24):
            at = valid + hour * 3600
            speed, gust, direction = model_wind(lat, lon, at / 3600.0)
            hours.append({"timeMs": int(at * 1000), "temperatureCelsius": model_temperature(lat, at),
                          "pressureHpa": round(1013 + 8 * math.sin(math.radians(lon * 4)), 1),
                          "windSpeedMetersPerSecond": speed, "windGustMetersPerSecond": gust,
                          "windFromDegrees": direction})
        return {"provider": "MET Norway", "attribution": ATTRIBUTION, "latitude": lat, "longitude": lon,
                "retrievedAtMs": int(now * 1000), "modelUpdatedAtMs": int(valid * 1000),
                "expiresAtMs": int((valid + 3600) * 1000), "hourly": hours}
    temperature = model_temperature(lat, valid)
    days = []
    for day in range(7):
        start = valid + day * 86400
        winds = [model_wind(lat, lon, start / 3600.0 + h) for h in range(0, 24, 3)]
        days.append({"timeMs": int(start * 1000), "date": iso(start)[:10],
                     "minimumTemperatureCelsius": round(temperature - 4 + day * 0.2, 1),
                     "maximumTemperatureCelsius": round(temperature + 3 + day * 0.2, 1),
                     "maximumWindMetersPerSecond": max(w[0] for w in winds),
                     "maximumGustMetersPerSecond": max(w[1] for w in winds), "dominantWindFromDegrees": winds[4][2]})
    return {"latitude": lat, "longitude": lon, "days": days}


ROUTES = [
    ("POST", r"/v1/auth/register", "register"), ("POST", r"/v1/auth/login", "login"),
    ("POST", r"/v1/auth/refresh", "refresh_session"), ("POST", r"/v1/auth/logout", "logout"),
    ("POST", r"/v1/auth/password/reset-request", "reset_request"),
    ("GET", r"/v1/account", "account_view"), ("DELETE", r"/v1/account", "delete_account"),
    ("DELETE", r"/v1/devices/([0-9a-f-]{36})", "delete_device"),
    ("POST", r"/v1/device/challenge", "challenge"), ("POST", r"/v1/device/enroll", "enroll"),
    ("GET", r"/v1/store/config", "config"), ("GET", r"/v1/catalog/offers", "offers_view"),
    ("PUT", r"/stub/catalog/currency", "set_currency"),
    ("POST", r"/v1/orders", "create_order"), ("GET", r"/v1/orders/([0-9a-f-]{36})", "order_view"),
    ("POST", r"/v1/licenses/status", "license_status"),
    ("POST", r"/v1/licenses/([0-9a-f-]{36})/(restore|download-grant)", "license_action"),
    ("POST", r"/v1/weather/forecast", "forecast"),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def send(self, status, data, content_type="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        path = self.path.split("?", 1)[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if 0 < length <= 65536 else b""
        try:
            if length > 65536:
                raise ApiError(413, "request.too_large", "Запрос слишком велик")
            if method == "GET" and path.startswith("/v1/legal/"):
                doc = self.store.documents.get(path[len("/v1/legal/"):])
                if doc is None:
                    raise ApiError(404, "legal.not_found", "Документ не найден")
                return self.send(200, doc["html"], "text/html; charset=utf-8")
            if method == "GET" and path.startswith("/v1/pay/"):
                return self.payment_page(path[len("/v1/pay/"):])
            body = json.loads(raw.decode()) if raw else {}
            if not isinstance(body, (dict, list)):
                raise ApiError(400, "request.invalid", "Неверный запрос")
            for route_method, pattern, name in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and route_method == method:
                    with self.store.lock:
                        status, value = getattr(self.store, name)(body, self.headers, *match.groups())
                    return self.send(status, json.dumps(value, ensure_ascii=False).encode())
            raise ApiError(404, "request.not_found", "Неизвестный запрос")
        except ApiError as error:
            self.send(error.status, json.dumps({"code": error.code, "message": error.message,
                                                "request_id": str(uuid.uuid4()), "retryable": error.retryable,
                                                "retry_after_seconds": 0}, ensure_ascii=False).encode())
        except (ValueError, AttributeError):
            self.send(400, json.dumps({"code": "request.invalid", "message": "Неверный запрос",
                                       "request_id": str(uuid.uuid4()), "retryable": False}).encode())

    def payment_page(self, order_id):
        """Opening the page moves the order to pending; without a payment provider it goes no further."""
        with self.store.lock:
            order = self.store.orders.get(order_id)
            if order is None:
                raise ApiError(404, "order.not_found", "Заказ не найден")
            if order["status"] == "created":
                order["status"] = "pending"
            page = ("<html><meta charset=utf-8><h1>Оплата заказа</h1><p>Сумма: %d.%02d %s</p>"
                    "<p>Платёжный провайдер не подключён: оплата невозможна.</p><a href=\"%s\">Вернуться в приложение</a>"
                    "</html>" % (order["amount"] // 100, order["amount"] % 100, order["currency"], order["return"]))
        self.send(200, page.encode(), "text/html; charset=utf-8")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    Handler.store = Store()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("commerce-api stand-in on https://%s:%d, licence-status key id %s"
          % (args.host, args.port, Handler.store.signer.key_id), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
