#!/usr/bin/env python3
"""Stand-in for the app's API server (APIClient.mBaseURL) and its file host (APIClient.mFileURL),
which are its maker's and can't be had here.

    python3 stubs/api_server.py --port 8765 --data /tmp/dsr-data

serves on 127.0.0.1: the API under /index.php (every call a POST with a JSON body, ids in the
path) and the uploaded files under /files. It keeps accounts, sessions, representatives,
notification lists, records and files in the data folder (state.json beside the files) and
computes every answer from what it keeps. Mail (reset codes, support messages) has no server
here: it is written to this program's log (standard output).
"""
import argparse, hashlib, json, os, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KINDS = {"Customers": "customers", "Products": "products", "Sales": "sales"}
LOCK = threading.Lock()


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


class Store:
    def __init__(self, folder):
        self.folder = folder
        self.path = os.path.join(folder, "state.json")
        os.makedirs(folder, exist_ok=True)
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.state = json.load(f)
        else:
            self.state = {"next_id": 1, "users": {}, "sessions": {}, "codes": {}, "pictures": [],
                          "customers": {}, "products": {}, "sales": {}}

    def save(self):
        with open(self.path, "w") as f:
            json.dump(self.state, f)

    def new_id(self):
        self.state["next_id"] += 1
        return self.state["next_id"] - 1

    def find_user(self, key, value):
        return next((u for u in self.state["users"].values() if value and u[key].lower() == value.lower()), None)

    def add_user(self, username, password_md5, email, phonenumber="", representative_of=-1):
        if self.find_user("username", username) or self.find_user("email", email):
            return None
        user = {"id": self.new_id(), "username": username, "password": password_md5, "email": email,
                "phonenumber": phonenumber, "color": "#2BB673", "company_name": "", "subscribed_till": 0,
                "subscribed_from": 0, "representative_of": representative_of, "notif_list": ""}
        self.state["users"][str(user["id"])] = user
        return user


def user_dict(user):
    return {k: user[k] for k in ("username", "email", "phonenumber", "color", "company_name", "subscribed_till")}


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, format, *args):
        print("%s %s" % (self.address_string(), format % args), flush=True)

    def answer(self, code, body, content_type="application/json"):
        data = json.dumps(body).encode() if content_type == "application/json" else body
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = os.path.normpath(self.path.split("?")[0]).lstrip("/")
        parts = path.split("/", 1)
        file = os.path.join(self.store.folder, "files", parts[1]) if parts[0] == "files" and len(parts) == 2 else None
        if file and os.path.isfile(file):
            with open(file, "rb") as f:
                kind = "image/png" if file.endswith(".png") else "image/jpeg"
                return self.answer(200, f.read(), kind)
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        parts = [p for p in self.path.split("?")[0].split("/") if p]
        if not parts or parts[0] != "index.php" or len(parts) < 3:
            return self.answer(404, {"error": "not found"})
        with LOCK:
            if parts[1] == "Upload":
                result = self.upload(parts[2:], raw)
            else:
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    body = {}
                result = self.call(parts[1], parts[2], parts[3:], body)
            self.store.save()
        self.answer(200, result)

    # Users whose session key is sent with a call that names them
    def authorised(self, uid, body):
        return self.store.state["sessions"].get(body.get("session_key", "")) == uid

    def login_answer(self, user):
        state = self.store.state
        key = secrets.token_hex(16)
        state["sessions"][key] = user["id"]
        answer = {"success": 1, "user_id": user["id"], "session_key": key,
                  "representative_of": user["representative_of"], "user_dict": user_dict(user),
                  "representatives": [{"id": u["id"], "username": u["username"], "email": u["email"]}
                                      for u in state["users"].values() if u["representative_of"] == user["id"]]}
        owner = state["users"].get(str(user["representative_of"]))
        if owner:
            answer["owner"] = user_dict(owner)
        return answer

    def call(self, group, action, ids, body):
        store, state = self.store, self.store.state
        if group == "Users" and action == "login":
            user = store.find_user("username", body.get("username")) or store.find_user("email", body.get("username"))
            if user and user["password"] == body.get("password"):
                return self.login_answer(user)
            return {"success": 0}
        if group == "Users" and action in ("registerandroid", "registerandroid_withoutusername"):
            email = body.get("email", "")
            user = store.add_user(body.get("username", email), md5(body.get("password", "")), email, body.get("phonenumber", ""))
            return {"success": 1, "user_id": user["id"]} if user else {"success": 0}
        if group == "Users" and action == "registersocialmedia":
            email = body.get("email", "")
            user = store.add_user(email.split("@")[0], md5("654321"), email)
            return self.login_answer(user) if user else {"success": 0}
        if group == "Users" and action == "reset_start":
            user = store.find_user("email", body.get("email"))
            if not user:
                return {"success": 0}
            code = "%06d" % secrets.randbelow(1000000)
            state["codes"][user["email"].lower()] = code
            print("MAIL to %s: your password reset code is %s" % (user["email"], code), flush=True)
            return {"success": 1}
        if group == "Users" and action == "reset_finish":
            email = body.get("email", "").lower()
            user = store.find_user("email", email)
            if not user or not ids or state["codes"].get(email) != ids[0] or not body.get("new_password"):
                return {"success": 0}
            del state["codes"][email]
            user["password"] = md5(body["new_password"])
            return {"success": 1}

        if not ids or not ids[0].lstrip("-").isdigit() or not self.authorised(int(ids[0]), body):
            return {"success": 0, "error": "Invalid session"}
        uid = int(ids[0])
        user = state["users"][str(uid)]
        if group == "Users":
            return self.user_call(action, ids[1:], body, user)
        if group in KINDS:
            return self.record_call(KINDS[group], action, ids[1:], body, uid)
        if group == "Delete" and action == "items":
            for kind in KINDS.values():
                for oid in filter(None, str(body.get(kind, "")).split(",")):
                    record = state[kind].get(oid)
                    if record and record["user_id"] == uid:
                        del state[kind][oid]
            return {"success": 1}
        if group == "Getpictures" and action == "foruser":
            owned = {kind: {oid for oid, r in state[kind].items() if r["user_id"] == uid} for kind in ("customers", "products")}
            pictures = [p for p in state["pictures"] if (p["type"] == "user" and p["id"] == uid)
                        or (p["type"] + "s" in owned and str(p["id"]) in owned[p["type"] + "s"])]
            return {"success": 1, "pictures": pictures}
        return {"success": 0, "error": "Unknown call"}

    def user_call(self, action, ids, body, user):
        store, state = self.store, self.store.state
        if action == "get":
            return dict(success=1, username=user["username"], email=user["email"], phonenumber=user["phonenumber"])
        if action == "set":
            other = store.find_user("email", body.get("email"))
            if other and other is not user:
                return {"success": 0}
            user["email"], user["phonenumber"] = body.get("email", user["email"]), body.get("phonenumber", user["phonenumber"])
            if body.get("password"):
                user["password"] = md5(body["password"])
            return {"success": 1}
        if action == "set_subscr":
            user["subscribed_till"], user["subscribed_from"] = int(body.get("subscribed_till", 0)), int(body.get("subscribed_from", 0))
            return {"success": 1}
        if action == "set_color":
            user["color"], user["company_name"] = body.get("color", user["color"]), body.get("company_name", "")
            return {"success": 1}
        if action == "email":
            print("MAIL to support from %s <%s>: %s\n%s" % (body.get("from"), body.get("email"), body.get("title"), body.get("message")), flush=True)
            return {"success": 1}
        if action == "get_notifications":
            return {"success": 1, "notif_list": user["notif_list"]}
        if action == "updateUserNotifications":
            user["notif_list"] = ids[0] if ids else ""
            return {"user_updated": True}
        representatives = {str(u["id"]): u for u in state["users"].values() if u["representative_of"] == user["id"]}
        if action == "get_representatives":
            return {"success": 1, "representatives": [{"id": u["id"], "username": u["username"], "email": u["email"]}
                                                      for u in representatives.values()]}
        if action == "add_representative":
            added = store.add_user(body.get("username", ""), md5(body.get("password", "")), body.get("email", ""), representative_of=user["id"])
            return {"success": 1, "id": added["id"]} if added else {"success": 0, "error": "Username or email taken"}
        representative = representatives.get(ids[0]) if ids else None
        if representative is None:
            return {"success": 0, "error": "No such representative"}
        if action == "update_representative":
            for key in ("username", "email"):
                other = store.find_user(key, body.get(key))
                if other and other is not representative:
                    return {"success": 0, "error": key + " taken"}
                representative[key] = body.get(key) or representative[key]
            if body.get("password"):
                representative["password"] = md5(body["password"])
            return {"success": 1}
        if action == "delete_representative":
            del state["users"][ids[0]]
            state["sessions"] = {k: v for k, v in state["sessions"].items() if v != representative["id"]}
            return {"success": 1}
        return {"success": 0, "error": "Unknown call"}

    def record_call(self, kind, action, ids, body, uid):
        state = self.store.state
        records = state[kind]
        fields = {k: v for k, v in body.items() if k != "session_key"}
        if "categories" in fields:
            fields["category"] = fields.pop("categories")
        if action == "get_list":
            return {"success": 1, "list": [{"id": int(oid), "update_time": r.get("update_time", 0)}
                                           for oid, r in records.items() if r["user_id"] == uid]}
        if action == "add":
            oid = self.store.new_id()
            records[str(oid)] = dict(fields, user_id=uid)
            return {"success": 1, "id": oid, "id_local": fields.get("id_local")}
        if action == "update2":
            record = records.get(ids[0]) if ids else None
            if not record or record["user_id"] != uid:
                return {"success": 0}
            record.update(fields)
            return {"success": 1}
        if action == "get":
            wanted = [i for i in str(body.get("ids", "")).split(",") if i in records and records[i]["user_id"] == uid]
            result = []
            for oid in wanted:
                record = {k: v for k, v in records[oid].items() if k not in ("user_id", "id_local")}
                record.update(id=records[oid].get("id_local", -1), id_online=int(oid))
                result.append(record)
            return {"success": 1, kind: result}
        return {"success": 0, "error": "Unknown call"}

    def upload(self, parts, raw):
        places = {"user": ("img_user", "%s.jpg"), "product": ("img_product", "%s.jpg"),
                  "customer": ("img_customer", "%s.jpg"), "logo": ("logo", "%s.png"),
                  "report": ("report", None), "invoice": ("invoice", None)}
        if len(parts) < 2 or parts[0] not in places or not parts[1].lstrip("-").isdigit():
            return {"success": 0}
        folder, name = places[parts[0]]
        if name is None:
            if len(parts) < 3 or "/" in parts[2] or parts[2].startswith("."):
                return {"success": 0}
            folder, name = os.path.join(folder, parts[1]), parts[2]
        else:
            name = name % parts[1]
        target = os.path.join(self.store.folder, "files", folder, name)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(raw)
        if parts[0] in ("user", "product", "customer"):
            pictures = self.store.state["pictures"]
            pictures[:] = [p for p in pictures if not (p["type"] == parts[0] and p["id"] == int(parts[1]))]
            pictures.append({"type": parts[0], "id": int(parts[1]), "timestamp": int(parts[2]) if len(parts) > 2 and parts[2].isdigit() else 0})
        return {"success": 1}


def main():
    parser = argparse.ArgumentParser(description="API stand-in server for Daily Sales Record")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default="stand-in-data")
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("API stand-in on http://127.0.0.1:%d/index.php, files on /files, data in %s" % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
