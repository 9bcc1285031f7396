# Stand-in for the back office server that the app syncs from; serves its own data file (data.json).
# Usage: python3 stubs/server.py [port]   (default 8080, 127.0.0.1 only)
import json, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

D = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'), encoding='utf-8'))

def png(code, n=32):
    h = zlib.crc32(str(code).encode())
    px = bytes(((h >> s) & 0xFF) for s in (16, 8, 0))
    raw = (b'\0' + px * n) * n
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', n, n, 8, 2, 0, 0, 0))
            + ch(b'IDAT', zlib.compress(raw)) + ch(b'IEND', b''))

def since(key, q):
    s, c = int(q.get('since', '0') or 0), q.get('customerNumber')
    return [x for x in D[key] if x.get('updated', 0) >= s and (c is None or str(x['customerNumber']) == c)]

class H(BaseHTTPRequestHandler):
    def send(self, code, body, ctype='application/json; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        p, q = u.path.rstrip('/'), {k: v[0] for k, v in parse_qs(u.query).items()}
        r = None
        if p == '/customers':
            r = [c for c in D['customers'] if 'nif' not in q or c['nif'] == q['nif']]
            r = None if 'nif' in q and not r else r
        elif p in ('/products', '/promotions'):
            r = D[p[1:]]
        elif p == '/favourites':
            r = since('favourites', q)
        elif p == '/customer-prices':
            r = since('customerPrices', q)
        elif p == '/orders':
            r = [o for o in D['orders'] if 'businessPartner' not in q or o['user'] == q['businessPartner']]
        elif p.startswith('/images/'):
            c = p[8:]
            if any(str(x['code']) == c for x in D['products']):
                return self.send(200, png(c), 'image/png')
        if r is None:
            return self.send(404, b'{}')
        self.send(200, json.dumps(r, ensure_ascii=False).encode())

    log_message = lambda *a: None

if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f'Stand-in back office on http://127.0.0.1:{port}')
    ThreadingHTTPServer(('127.0.0.1', port), H).serve_forever()
