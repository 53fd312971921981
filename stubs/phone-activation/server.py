#!/usr/bin/env python3
"""Stand-in for the owner's phone in the Wi-Fi activation (activation/ActivationHandshake, ActivationSession,
ActivationCodec): listens on TCP port 47416, proves knowledge of its one-time code in the handshake, sends a
random challenge (frame 1), reads and checks the enrollment request (frame 2), and then answers with a status
frame (5) that refuses the activation: this phone holds no issuer key, so it can never deliver licences.
The code is given with --code or made at start and written to --code-file."""
import argparse
import hashlib
import hmac
import os
import secrets
import socket
import struct
import sys
import threading

MAGIC = b"LDPA1"
REFUSAL = "Телефон владельца отклонил активацию: выдача лицензий на нём недоступна"
MAX_REQUEST = 16 * 1024 * 1024


def mac(key, data):
    return hmac.new(key, data, hashlib.sha256).digest()


def read_exact(conn, n):
    data = bytearray()
    while len(data) < n:
        chunk = conn.recv(min(65536, n - len(data)))
        if not chunk:
            raise EOFError("connection closed")
        data += chunk
    return bytes(data)


class Session:
    def __init__(self, conn, frame_key):
        self.conn, self.key = conn, frame_key
        self.sent = self.received = 0

    def tag(self, direction, seq, ftype, payload):
        return mac(self.key, struct.pack(">BQBI", direction, seq, ftype, len(payload)) + payload)

    def send(self, ftype, payload):
        tag = self.tag(1, self.sent, ftype, payload)
        self.sent += 1
        self.conn.sendall(struct.pack(">BI", ftype, len(payload)) + payload + tag)

    def receive(self, ftype, limit):
        actual, length = struct.unpack(">BI", read_exact(self.conn, 5))
        if actual != ftype or length > limit:
            raise ValueError("unexpected frame %d (%d bytes)" % (actual, length))
        payload = read_exact(self.conn, length)
        if not hmac.compare_digest(read_exact(self.conn, 32), self.tag(0, self.received, ftype, payload)):
            raise ValueError("frame authentication failed")
        self.received += 1
        return payload


def parse_request(data):
    """Returns (request length, issuers, map licences, premium licences, map headers) of frame 2."""
    pos = 0

    def take(n):
        nonlocal pos
        if pos + n > len(data):
            raise ValueError("truncated enrollment request")
        pos += n
        return data[pos - n:pos]

    request = take(struct.unpack(">I", take(4))[0])
    groups = []
    for _ in range(3):
        names = []
        for _ in range(struct.unpack(">H", take(2))[0]):
            names.append(take(struct.unpack(">H", take(2))[0]).decode("utf-8"))
            take(struct.unpack(">I", take(4))[0])
        groups.append(names)
    headers = [take(struct.unpack(">H", take(2))[0]) for _ in range(struct.unpack(">H", take(2))[0])]
    if pos != len(data):
        raise ValueError("trailing bytes in enrollment request")
    if not request:
        raise ValueError("empty activation request")
    return len(request), groups[0], groups[1], groups[2], headers


def serve(conn, addr, code):
    key = mac(code.encode("ascii"), b"LORDEVIO-PHONE-ACTIVATION-V1")
    try:
        conn.settimeout(60)
        hello = read_exact(conn, len(MAGIC) + 32)
        if hello[:len(MAGIC)] != MAGIC:
            print("%s: not an activation client" % (addr,), flush=True)
            return
        client_nonce, server_nonce = hello[len(MAGIC):], secrets.token_bytes(32)
        conn.sendall(MAGIC + server_nonce + mac(key, b"server" + client_nonce + server_nonce))
        if not hmac.compare_digest(read_exact(conn, 32), mac(key, b"client" + client_nonce + server_nonce)):
            print("%s: wrong one-time code" % (addr,), flush=True)
            return
        session = Session(conn, mac(key, b"frames" + client_nonce + server_nonce))
        session.send(1, secrets.token_bytes(32))
        size, issuers, maps, premium, headers = parse_request(session.receive(2, MAX_REQUEST))
        print("%s: enrollment request of %d bytes, %d issuer, %d map licence, %d premium licence files, %d maps"
              % (addr, size, len(issuers), len(maps), len(premium), len(headers)), flush=True)
        session.send(5, REFUSAL.encode("utf-8"))
        print("%s: refused" % (addr,), flush=True)
    except (OSError, EOFError, ValueError, UnicodeDecodeError) as e:
        print("%s: %s" % (addr, e), flush=True)
    finally:
        conn.close()


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=47416)
    parser.add_argument("--code", help="12-digit one-time code; made at random when absent")
    parser.add_argument("--code-file", help="where the code is written")
    args = parser.parse_args()
    code = args.code or "".join(secrets.choice("0123456789") for _ in range(12))
    if len(code) != 12 or not code.isdigit():
        sys.exit("the one-time code must be 12 digits")
    if args.code_file:
        with open(args.code_file, "w") as f:
            f.write(code + "\n")
    listener = socket.create_server((args.host, args.port))
    print("phone stand-in on %s:%d, one-time code %s" % (args.host, args.port, code), flush=True)
    while True:
        conn, addr = listener.accept()
        threading.Thread(target=serve, args=(conn, addr, code), daemon=True).start()


if __name__ == "__main__":
    main()
