#!/usr/bin/env python3
# Stand-in for the STUN server (RFC 5389) that StunTester queries: answers each Binding Request
# with a Binding Success Response (same transaction id) whose XOR-MAPPED-ADDRESS is the source
# address and port the request came from. Usage: stun.py [host] [port], default 127.0.0.1 3478.
import socket
import struct
import sys

MAGIC_COOKIE = 0x2112A442
BINDING_REQUEST = 0x0001
BINDING_SUCCESS = 0x0101
XOR_MAPPED_ADDRESS = 0x0020


def answer(request, addr):
    if len(request) < 20:
        return None
    msg_type, _, cookie = struct.unpack("!HHI", request[:8])
    if msg_type != BINDING_REQUEST or cookie != MAGIC_COOKIE:
        return None
    ip, port = addr
    xip = struct.unpack("!I", socket.inet_aton(ip))[0] ^ MAGIC_COOKIE
    attr = struct.pack("!HHBBHI", XOR_MAPPED_ADDRESS, 8, 0, 0x01, port ^ (MAGIC_COOKIE >> 16), xip)
    return struct.pack("!HHI", BINDING_SUCCESS, len(attr), MAGIC_COOKIE) + request[8:20] + attr


def main():
    host = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.1"
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 3478
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((host, port))
    print(f"STUN stand-in on {host}:{port}", flush=True)
    while True:
        data, addr = sock.recvfrom(2048)
        reply = answer(data, addr)
        if reply:
            sock.sendto(reply, addr)
            print(f"binding {addr[0]}:{addr[1]}", flush=True)


if __name__ == "__main__":
    main()
