#!/usr/bin/env python3
"""Stand-in for the app's server (Constants.URL) and for its image host (Constants.IMAGE_UPLOAD_URL).

Python 3 standard library only; every answer is computed from what was sent before, all in memory.
Usage: python3 stubs/api_server.py PORT   (0: any free port). The first line printed is
"listening on http://127.0.0.1:<port>/"; add -v to log each request.

It answers every endpoint CommunicationManager calls with {"status": "success" | "error",
"message": ...}. POST bodies are read as JSON whatever their Content-Type says. Walls list the posts
within RADIUS_KM of the asker, nearest first, in pages of PAGE_SIZE from page 1. Categories come from
categories.json beside this file. The image host takes a picture's bytes at /upload/ and serves them
back at the address it answers.
"""
import json
import math
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 10
RADIUS_KM = 50
IMAGE_FEATURE = 1
# the picture of a person who has none; the app draws a letter tile for it
DEFAULT_PICTURE = "http://google.com/test.png"
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "categories.json")) as f:
    CATEGORIES = json.load(f)

lock = threading.Lock()
authors = {}    # id -> {id, title, email, demail, profile_pic, token, time}
posts = {}      # id -> {id, msg, lat, lng, geo_title, city, cat, author, img_url, time, votes{author id: 1|-1}, reports}
comments = []   # {id, post, author, msg, time}
images = {}     # number -> bytes
verbose = False


class Refused(Exception):
    """An answer with status "error" and this message."""


def stamp(t):
    return time.strftime("%d %b %Y, %H:%M", time.localtime(t))


def number(value, kind=int):
    try:
        return kind(value)
    except (TypeError, ValueError):
        return None


def category(cat_id):
    for cat in CATEGORIES:
        if str(cat["id"]) == str(cat_id):
            return cat
    return None


def author_by_demail(demail):
    for author in authors.values():
        if author["demail"] == demail:
            return author
    return None


def known_author(demail):
    author = author_by_demail(demail)
    if author is None:
        raise Refused("Please sign in again")
    return author


def known_post(post_id):
    post = posts.get(number(post_id))
    if post is None:
        raise Refused("This post is no longer available")
    return post


def distance_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def author_json(a):
    votes = [p["votes"].get(a["id"]) for p in posts.values()]
    return {"id": a["id"], "title": a["title"], "email": a["email"], "demail": a["demail"],
            "profile_pic": a["profile_pic"], "c_timestamp": stamp(a["time"]),
            "post_count": sum(1 for p in posts.values() if p["author"] == a["id"]),
            "comment_count": sum(1 for c in comments if c["author"] == a["id"]),
            "up_votes": votes.count(1), "down_votes": votes.count(-1)}


def post_json(p, asker=None, origin=None):
    out = {"id": p["id"], "msg": p["msg"], "lat": str(p["lat"]), "lng": str(p["lng"]),
           "geo_title": p["geo_title"], "city": p["city"], "cat": category(p["cat"]),
           "c_timestamp": stamp(p["time"]), "author": author_json(authors[p["author"]]),
           "comment_count": sum(1 for c in comments if c["post"] == p["id"]),
           "up_votes": list(p["votes"].values()).count(1),
           "down_votes": list(p["votes"].values()).count(-1),
           "img_url": p["img_url"],
           "is_my_upvote": 1 if asker and p["votes"].get(asker["id"]) == 1 else 0}
    if origin:
        out["distance"] = int(distance_m(origin[0], origin[1], p["lat"], p["lng"]))
    return out


def comment_json(c):
    return {"id": c["id"], "msg": c["msg"], "c_timestamp": stamp(c["time"]),
            "author": author_json(authors[c["author"]])}


def page_of(items, q):
    page = max(number(q.get("page")) or 1, 1)
    return items[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]


# ---- endpoints: each takes the parameters and answers the "message" part, or raises Refused ----

def get_posts(q):
    asker = author_by_demail(q.get("demail"))
    if q.get("post_ids"):
        wanted = [number(i) for i in q["post_ids"].split(",")]
        return {"posts": [post_json(posts[i], asker) for i in wanted if i in posts],
                "image_feature": IMAGE_FEATURE}
    lat, lng = number(q.get("lat"), float), number(q.get("lng"), float)
    origin = (lat, lng) if lat is not None and lng is not None else None
    found = list(posts.values())
    message = {"image_feature": IMAGE_FEATURE}
    if q.get("cat"):
        cat = category(q["cat"])
        if cat is None:
            raise Refused("No such category")
        message["cat"] = cat
        found = [p for p in found if str(p["cat"]) == str(cat["id"])]
    found.sort(key=lambda p: -p["id"])
    if origin:
        found = [p for p in found if distance_m(lat, lng, p["lat"], p["lng"]) <= RADIUS_KM * 1000]
        found.sort(key=lambda p: distance_m(lat, lng, p["lat"], p["lng"]))
    message["posts"] = [post_json(p, asker, origin) for p in page_of(found, q)]
    return message


def get_user(q):
    author = authors.get(number(q.get("user_id")))
    if author is None:
        raise Refused("No such person")
    message = {"author": author_json(author)}
    if q.get("show_posts") == "true":
        own = sorted((p for p in posts.values() if p["author"] == author["id"]), key=lambda p: -p["id"])
        asker = author_by_demail(q.get("demail"))
        message["posts"] = [post_json(p, asker) for p in page_of(own, q)]
    return message


def get_comments(q):
    post = known_post(q.get("post_id"))
    own = sorted((c for c in comments if c["post"] == post["id"]), key=lambda c: -c["id"])
    return {"post": post_json(post, author_by_demail(q.get("demail"))),
            "comments": [comment_json(c) for c in page_of(own, q)]}


def create_user(q):
    demail = q.get("demail") or ""
    if not EMAIL.match(demail):
        raise Refused("%s is not an e-mail address" % demail)
    author = author_by_demail(demail)
    if author is None:
        author = {"id": len(authors) + 1, "demail": demail, "email": demail, "time": time.time()}
        authors[author["id"]] = author
    author["title"] = q.get("name") or demail.split("@")[0]
    author["profile_pic"] = q.get("profile_image") or DEFAULT_PICTURE
    author["token"] = q.get("token")
    return {"author": author_json(author)}


def create_post(q):
    author = known_author(q.get("demail"))
    msg = (q.get("message") or "").strip()
    lat, lng = number(q.get("lat"), float), number(q.get("lng"), float)
    cats = [category(c) for c in q.get("cats") or []]
    if not msg:
        raise Refused("A post needs a message")
    if lat is None or lng is None:
        raise Refused("A post needs a location")
    if not cats or None in cats:
        raise Refused("A post needs a category")
    post = {"id": len(posts) + 1, "msg": msg, "lat": lat, "lng": lng, "geo_title": q.get("geo_title") or "",
            "city": q.get("city") or "", "cat": cats[0]["id"], "author": author["id"],
            "img_url": q.get("img_url") or "", "time": time.time(), "votes": {}, "reports": set()}
    posts[post["id"]] = post
    return {"post": post_json(post, author)}


def create_comment(q):
    author = known_author(q.get("demail"))
    post = known_post(q.get("post_id"))
    msg = (q.get("message") or "").strip()
    if not msg:
        raise Refused("A comment needs a message")
    comment = {"id": len(comments) + 1, "post": post["id"], "author": author["id"], "msg": msg, "time": time.time()}
    comments.append(comment)
    return {"comment": comment_json(comment)}


def vote(value):
    def endpoint(q):
        author = known_author(q.get("demail"))
        post = known_post(q.get("post_id"))
        post["votes"][author["id"]] = value  # one vote per person: a new one replaces the old
        return {"post": post_json(post, author)}
    return endpoint


def report_abuse(q):
    author = known_author(q.get("demail"))
    post = known_post(q.get("post_id"))
    post["reports"].add(author["id"])
    return "Thank you. The post has been reported %d time(s) and will be reviewed." % len(post["reports"])


def get_categories(q):
    return {"cats": CATEGORIES}


def get_authors_for_vote(q):
    post = known_post(q.get("post_id"))
    value = 1 if q.get("vote_type") == "1" else -1
    return {"authors": [author_json(authors[i]) for i, v in post["votes"].items() if v == value]}


def search_users(q):
    query = (q.get("query") or "").lower()
    found = [a for a in authors.values() if query and (query in a["title"].lower() or query in a["email"].lower())]
    return {"authors": [author_json(a) for a in found]}


def create_invite(q):
    known_author(q.get("demail"))
    people = {p.strip().lower() for p in (q.get("people") or "").split(",") if p.strip()}
    if not people:
        raise Refused("There is nobody to invite")
    return "%d friend(s) invited" % len(people)


ENDPOINTS = {
    ("GET", "get_posts"): get_posts, ("GET", "get_user"): get_user, ("GET", "get_comments"): get_comments,
    ("GET", "get_categories"): get_categories, ("GET", "get_authors_for_vote"): get_authors_for_vote,
    ("GET", "search_users"): search_users, ("POST", "create_user"): create_user,
    ("POST", "create_post"): create_post, ("POST", "create_comment"): create_comment,
    ("POST", "post_upvote"): vote(1), ("POST", "post_downvote"): vote(-1),
    ("POST", "post_reportAbuse"): report_abuse, ("POST", "create_invite"): create_invite,
}


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_call(self, method):
        url = urlparse(self.path)
        name = url.path.strip("/")
        if method == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if name == "upload":
                return self.upload(raw)
            try:
                params = json.loads(raw or b"{}")
            except ValueError:
                return self.answer(400, {"status": "error", "message": "The body is not JSON"})
        else:
            if name.startswith("images/"):
                return self.image(name)
            params = {k: v[0] for k, v in parse_qs(url.query).items()}
        endpoint = ENDPOINTS.get((method, name))
        if endpoint is None:
            return self.answer(404, {"status": "error", "message": "No such call: %s %s" % (method, name)})
        with lock:
            try:
                reply = {"status": "success", "message": endpoint(params)}
            except Refused as refused:
                reply = {"status": "error", "message": str(refused)}
        self.answer(200, reply)

    def upload(self, raw):
        if not raw:
            return self.answer(200, {"status_code": 400, "data": {"error": "No picture"}})
        with lock:
            n = len(images) + 1
            images[n] = raw
        host, port = self.server.server_address[:2]
        self.answer(200, {"status_code": 200, "data": {"thumb_url": "http://%s:%d/images/%d.jpg" % (host, port, n)}})

    def image(self, name):
        data = images.get(number(name[len("images/"):].split(".")[0]))
        if data is None:
            return self.answer(404, {"status": "error", "message": "No such picture"})
        kind = "image/png" if data.startswith(b"\x89PNG") else "image/jpeg"
        self.answer(200, data, kind)

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def log_message(self, fmt, *args):
        if verbose:
            sys.stderr.write("%s\n" % (fmt % args))


def main():
    global verbose
    args = [a for a in sys.argv[1:] if a != "-v"]
    verbose = "-v" in sys.argv[1:]
    server = ThreadingHTTPServer(("127.0.0.1", int(args[0]) if args else 0), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
