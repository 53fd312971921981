#!/usr/bin/env python3
"""Stand-in for the storm-warning feed https://www.primgidromet.ru/wp-json/wp/v2/posts (app/weather/OverlayManager
.fetchDetail): a WordPress REST posts list over HTTPS. Posts are read from posts.json beside this file (or --posts);
the answer is filtered by `search` (every word must occur in the title, excerpt or content, case-insensitive),
ordered by `orderby` (date, modified, title, id) and `order`, paged by `per_page` and `page`, and cut to `_fields`.
Errors answer as WordPress does: {"code", "message", "data": {"status"}}."""
import argparse
import datetime
import html
import json
import os
import re
import ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SITE = "https://www.primgidromet.ru"
POSTS = []


def load_posts(path):
    with open(path, encoding="utf-8") as f:
        raw = json.load(f)
    posts = []
    for item in raw:
        post = {
            "id": int(item["id"]),
            "date_gmt": item["date_gmt"],
            "modified_gmt": item.get("modified_gmt", item["date_gmt"]),
            "slug": item["slug"],
            "title": item["title"],
            "excerpt": item.get("excerpt", ""),
            "content": item.get("content", ""),
        }
        # The site runs in Vladivostok time (UTC+10), as WordPress keeps both local and GMT times.
        for key in ("date", "modified"):
            gmt = datetime.datetime.fromisoformat(post[key + "_gmt"])
            post[key] = (gmt + datetime.timedelta(hours=10)).isoformat()
        posts.append(post)
    return posts


def plain(text):
    return html.unescape(re.sub(r"<[^>]+>", " ", text)).lower()


def render(post):
    return {
        "id": post["id"],
        "date": post["date"],
        "date_gmt": post["date_gmt"],
        "modified": post["modified"],
        "modified_gmt": post["modified_gmt"],
        "slug": post["slug"],
        "status": "publish",
        "type": "post",
        "link": "%s/%s/" % (SITE, post["slug"]),
        "title": {"rendered": html.escape(post["title"], quote=False)},
        "content": {"rendered": post["content"] + "\n", "protected": False},
        "excerpt": {"rendered": post["excerpt"] + "\n", "protected": False},
    }


class WpError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def int_param(params, name, default, low, high):
    values = params.get(name)
    if not values:
        return default
    try:
        value = int(values[0])
    except ValueError:
        raise WpError(400, "rest_invalid_param", "Неверный параметр: %s" % name)
    if value < low or value > high:
        raise WpError(400, "rest_invalid_param", "Неверный параметр: %s" % name)
    return value


def query_posts(params):
    search = (params.get("search") or [""])[0]
    words = [w for w in search.lower().split() if w]
    per_page = int_param(params, "per_page", 10, 1, 100)
    page = int_param(params, "page", 1, 1, 1 << 31)
    orderby = (params.get("orderby") or ["relevance" if words else "date"])[0]
    order = (params.get("order") or ["desc"])[0]
    if orderby not in ("date", "modified", "title", "id", "relevance") or (orderby == "relevance" and not words):
        raise WpError(400, "rest_invalid_param", "Неверный параметр: orderby")
    if order not in ("asc", "desc"):
        raise WpError(400, "rest_invalid_param", "Неверный параметр: order")
    found = []
    for post in POSTS:
        title = plain(post["title"])
        text = " ".join((title, plain(post["excerpt"]), plain(post["content"])))
        if all(w in text for w in words):
            found.append((sum(w in title for w in words), post))
    keys = {
        "date": lambda f: f[1]["date_gmt"],
        "modified": lambda f: f[1]["modified_gmt"],
        "title": lambda f: f[1]["title"].lower(),
        "id": lambda f: f[1]["id"],
        # Title hits rank first, then the newest post.
        "relevance": lambda f: (f[0], f[1]["date_gmt"]),
    }
    found.sort(key=keys[orderby], reverse=(order == "desc"))
    total = len(found)
    pages = (total + per_page - 1) // per_page
    if page > 1 and page > pages:
        raise WpError(400, "rest_post_invalid_page_number",
                      "Запрошенный номер страницы больше, чем общее количество доступных страниц.")
    items = [render(post) for _, post in found[(page - 1) * per_page:page * per_page]]
    fields = [f for f in ",".join(params.get("_fields", [])).split(",") if f]
    if fields:
        items = [{k: v for k, v in item.items() if k in fields} for item in items]
    return items, total, pages


class Handler(BaseHTTPRequestHandler):
    def version_string(self):
        return "nginx"

    def send_json(self, status, body, headers=()):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/wp-json/wp/v2/posts":
            self.send_json(404, {"code": "rest_no_route", "message": "Подходящий маршрут для URL не найден.",
                                 "data": {"status": 404}})
            return
        try:
            items, total, pages = query_posts(parse_qs(url.query))
        except WpError as e:
            self.send_json(e.status, {"code": e.code, "message": e.message, "data": {"status": e.status}})
            return
        self.send_json(200, items, [("X-WP-Total", str(total)), ("X-WP-TotalPages", str(pages))])

    do_HEAD = do_GET


def main():
    global POSTS
    parser = argparse.ArgumentParser()
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--posts", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "posts.json"))
    parser.add_argument("--host", default="127.0.0.2")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    POSTS = load_posts(args.posts)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
