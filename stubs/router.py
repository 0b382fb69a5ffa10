#!/usr/bin/env python3
# Stand-in for the home router (UPnP Internet Gateway Device) that UPnPService finds through weupnp:
# answers SSDP M-SEARCH on 239.255.255.250:1900 of the given interface address, serves its device
# description over HTTP on that address, and does the WANIPConnection SOAP actions against an
# in-memory port mapping table. Its external address is the interface address it was given.
# Usage: router.py ADDRESS [http-port], e.g. router.py 10.77.0.1 (http port 5000).
import socket
import struct
import sys
import threading
import time
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SSDP_GROUP, SSDP_PORT = "239.255.255.250", 1900
IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1"
WAN_DEVICE = "urn:schemas-upnp-org:device:WANDevice:1"
WAN_CONN_DEVICE = "urn:schemas-upnp-org:device:WANConnectionDevice:1"
L3F = "urn:schemas-upnp-org:service:Layer3Forwarding:1"
WAN_CIF = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1"
WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1"
TYPES = [IGD, WAN_DEVICE, WAN_CONN_DEVICE, L3F, WAN_CIF, WAN_IP]
ERRORS = {401: "Invalid Action", 402: "Invalid Args", 713: "SpecifiedArrayIndexInvalid",
          714: "NoSuchEntryInArray", 718: "ConflictInMappingEntry"}

address = sys.argv[1]
http_port = int(sys.argv[2]) if len(sys.argv) > 2 else 5000
started = time.time()
mappings = {}  # (external port, protocol) -> dict of the mapping's fields
lock = threading.Lock()


def service(stype, name):
    return (f"<service><serviceType>{stype}</serviceType><serviceId>urn:upnp-org:serviceId:{name}</serviceId>"
            f"<controlURL>/ctl/{name}</controlURL><eventSubURL>/evt/{name}</eventSubURL>"
            f"<SCPDURL>/{name}.xml</SCPDURL></service>")


def udn(dtype):
    return "uuid:" + str(uuid.uuid5(uuid.NAMESPACE_DNS, address + dtype))


def device(dtype, name, services, children=""):
    return (f"<device><deviceType>{dtype}</deviceType><friendlyName>{name}</friendlyName>"
            f"<manufacturer>PGN stand-ins</manufacturer><modelDescription>{name}</modelDescription>"
            f"<modelName>PGN Router Stand-in</modelName><modelNumber>1</modelNumber>"
            f"<UDN>{udn(dtype)}</UDN><serviceList>{services}</serviceList>{children}</device>")


def description():
    conn = device(WAN_CONN_DEVICE, "WANConnectionDevice", service(WAN_IP, "WANIPConn1"))
    wan = device(WAN_DEVICE, "WANDevice", service(WAN_CIF, "WANCommonIFC1"), f"<deviceList>{conn}</deviceList>")
    root = device(IGD, f"PGN Router Stand-in ({address})", service(L3F, "L3F"), f"<deviceList>{wan}</deviceList>")
    return ('<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0">'
            '<specVersion><major>1</major><minor>0</minor></specVersion>'
            f"<URLBase>http://{address}:{http_port}</URLBase>{root}</root>")


class UPnPError(Exception):
    def __init__(self, code):
        self.code = code


def do_action(action, args):
    """Runs one WANIPConnection action and returns the response arguments."""
    key = (args.get("NewExternalPort", ""), args.get("NewProtocol", "").upper())
    with lock:
        if action == "GetStatusInfo":
            return {"NewConnectionStatus": "Connected", "NewLastConnectionError": "ERROR_NONE",
                    "NewUptime": str(int(time.time() - started))}
        if action == "GetExternalIPAddress":
            return {"NewExternalIPAddress": address}
        if action == "AddPortMapping":
            old = mappings.get(key)
            if old and old["NewInternalClient"] != args.get("NewInternalClient"):
                raise UPnPError(718)
            mappings[key] = {k: args.get(k, "") for k in (
                "NewRemoteHost", "NewExternalPort", "NewProtocol", "NewInternalPort", "NewInternalClient",
                "NewEnabled", "NewPortMappingDescription", "NewLeaseDuration")}
            return {}
        if action == "DeletePortMapping":
            if mappings.pop(key, None) is None:
                raise UPnPError(714)
            return {}
        if action == "GetSpecificPortMappingEntry":
            if key not in mappings:
                raise UPnPError(714)
            m = mappings[key]
            return {k: m[k] for k in ("NewInternalPort", "NewInternalClient", "NewEnabled",
                                      "NewPortMappingDescription", "NewLeaseDuration")}
        if action == "GetGenericPortMappingEntry":
            entries = list(mappings.values())
            try:
                return dict(entries[int(args.get("NewPortMappingIndex", ""))])
            except (ValueError, IndexError):
                raise UPnPError(713)
    raise UPnPError(401)


def envelope(body):
    return ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">'
            f"<s:Body>{body}</s:Body></s:Envelope>")


class Handler(BaseHTTPRequestHandler):
    def send(self, status, text):
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/rootDesc.xml":
            self.send(200, description())
        else:
            self.send_error(404)

    def do_POST(self):
        body = ET.fromstring(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        call = next(iter(body.find("{http://schemas.xmlsoap.org/soap/envelope/}Body")))
        action = call.tag.split("}")[-1]
        args = {child.tag.split("}")[-1]: child.text or "" for child in call}
        print(action, args, flush=True)
        try:
            result = do_action(action, args)
            out = "".join(f"<{k}>{v}</{k}>" for k, v in result.items())
            self.send(200, envelope(f'<u:{action}Response xmlns:u="{WAN_IP}">{out}</u:{action}Response>'))
        except UPnPError as e:
            self.send(500, envelope(
                "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                f'<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>{e.code}</errorCode>'
                f"<errorDescription>{ERRORS[e.code]}</errorDescription></UPnPError></detail></s:Fault>"))

    def log_message(self, fmt, *args):
        print(self.address_string(), fmt % args, flush=True)


def ssdp(sock, out):
    while True:
        data, sender = sock.recvfrom(2048)
        lines = data.decode(errors="replace").split("\r\n")
        if not lines[0].startswith("M-SEARCH"):
            continue
        headers = {l.split(":", 1)[0].strip().upper(): l.split(":", 1)[1].strip() for l in lines[1:] if ":" in l}
        st = headers.get("ST", "")
        targets = TYPES if st == "ssdp:all" else [st] if st in TYPES + ["upnp:rootdevice", udn(IGD)] else []
        for target in targets:
            reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n"
                     f"LOCATION: http://{address}:{http_port}/rootDesc.xml\r\n"
                     "SERVER: Linux UPnP/1.0 pgn-router-stand-in/1.0\r\n"
                     f"ST: {target}\r\nUSN: {udn(IGD)}::{target}\r\n\r\n")
            out.sendto(reply.encode(), sender)
            print(f"M-SEARCH {st} from {sender[0]}:{sender[1]}", flush=True)


if __name__ == "__main__":
    group = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    group.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    group.bind((SSDP_GROUP, SSDP_PORT))
    group.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                     struct.pack("4s4s", socket.inet_aton(SSDP_GROUP), socket.inet_aton(address)))
    unicast = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    unicast.bind((address, 0))
    threading.Thread(target=ssdp, args=(group, unicast), daemon=True).start()
    server = ThreadingHTTPServer((address, http_port), Handler)
    print(f"router stand-in on {address}: SSDP {SSDP_GROUP}:{SSDP_PORT}, HTTP {http_port}", flush=True)
    server.serve_forever()
