#!/usr/bin/env python3
"""Stand-in for the home media server that the Android app in this repository (app.cydavia) talks to.

It imitates the server's own API (health, pairing, profiles, progress, cast, speakers, discover
lists, request log, metadata, trailers, probes, media streams and images) and the pass-through
routes to Radarr, Sonarr, SABnzbd, Prowlarr, an audiobook library (/abs) and a book-request
service (/rmab). The library comes from a JSON data file; whatever clients change lives in
memory until the process ends. Python 3 standard library only.

    python3 stubs/server.py --port 8787 [--data stubs/data.json]

Binds to 127.0.0.1. With --port 0 a free port is chosen; the first stdout line is "PORT <n>".
GET /_log (no auth) returns every request seen so far as JSON, for tests.
Media is synthetic: streams are a quiet 400 Hz tone as 8 kHz mono WAV whose length matches the
item's runtime (produced per byte range, never held in memory), HLS segments are silent MP3 and
images are one coloured rectangle on a dark PNG.
"""
import argparse, base64, functools, hashlib, json, math, os, re, secrets, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Condition()  # guards all state below; cast long-polls wait on it
D = {}          # the data file, changed in place by clients
LOG = []        # request log served at /_log
KEYS = {}       # X-Profile key -> profile id
SESS = {}       # speaker id -> playback session
CASTQ = {}      # device id -> queued cast commands
HLS = {}        # transcode session -> (kind, id)
SCAN = [0.0]    # speaker scan runs until this time
ROUTES = []
RATE = 8000     # WAV sample rate
TONE = b''.join(struct.pack('<h', int(1500 * math.sin(2 * math.pi * 400 * i / RATE))) for i in range(RATE))
MP3_FRAME = b'\xff\xfb\x18\xc0' + bytes(140)  # MPEG-1 layer III, 32 kbit/s, 32 kHz, mono, silent
SEG = 9.0       # HLS segment length: 250 frames of 1152 samples at 32 kHz

class Err(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status, self.msg = status, msg

class Blob:
    """Binary reply of `size` bytes; part(a, b) yields bytes a..b-1 (so Range needs no buffer)."""
    def __init__(self, ctype, size, part):
        self.ctype, self.size, self.part = ctype, size, part

    @staticmethod
    def of(ctype, data):
        return Blob(ctype, len(data), lambda a, b: data[a:b])

class Req:
    def __init__(self, method, path, q, headers, body):
        self.method, self.path, self.q, self.headers, self.body = method, path, q, headers, body
        self.dev = self.profile = None
        self.key = (headers.get('X-Profile') or '').strip()

    def json(self):
        if not isinstance(self.body, dict):
            raise Err(400, 'JSON-Objekt erwartet')
        return self.body

def route(method, pattern, auth='device', profile=False):
    """auth: 'open' (none), 'device' (Bearer token), 'media' (Bearer or ?token=)."""
    def deco(f):
        ROUTES.append((method, re.compile(pattern + '$'), f, auth, profile))
        return f
    return deco

def now_ms():
    return int(time.time() * 1000)

def find(items, value, what, key='id'):
    for o in items:
        if str(o.get(key)) == str(value):
            return o
    raise Err(404, f'{what} {value} nicht gefunden')

def words_in(q, *texts):
    words = q.lower().split()
    hay = ' '.join(str(t or '') for t in texts).lower()
    return bool(words) and all(w in hay for w in words)

def need_q(req):
    q = req.q.get('q', '').strip()
    if not q:
        raise Err(400, 'Suchbegriff fehlt')
    return q

def intq(req, name, default, conv=int):
    try:
        return conv(req.q.get(name, default))
    except ValueError:
        raise Err(400, f'{name} ist keine Zahl')

# ---------------------------------------------------------------- synthetic media

def wav(seconds):
    n = int(max(1, seconds) * RATE) * 2
    hdr = (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16)
           + b'data' + struct.pack('<I', n))

    def part(a, b):
        out = bytearray()
        while a < b:
            if a < 44:
                c = hdr[a:min(b, 44)]
            else:
                o = (a - 44) % len(TONE)
                c = TONE[o:o + min(b - a, len(TONE) - o)]
            out += c
            a += len(c)
        return bytes(out)
    return Blob('audio/wav', 44 + n, part)

@functools.lru_cache(maxsize=128)
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    bg, fg, mx, my = bytes((28, 30, 36)), bytes(rgb), w // 6, h // 6
    plain = b'\0' + bg * w
    shape = b'\0' + bg * mx + fg * (w - 2 * mx) + bg * mx
    raw = b''.join(shape if my <= y < h - my else plain for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def image(seed, w, h):
    d = hashlib.md5(seed.encode()).digest()
    return Blob.of('image/png', png(max(8, min(w, 800)), max(8, min(h, 1200)), (60 + d[0] % 170, 60 + d[1] % 170, 60 + d[2] % 170)))

# ---------------------------------------------------------------- shapes built from the data

def pub(p):
    """ProfileInfo as the app decodes it; the PIN itself never leaves the server."""
    return {'id': p['id'], 'name': p['name'], 'color': p['color'], 'pin': bool(p.get('pin')), 'owner': p.get('owner', False),
            'kids': p.get('kids', False), 'maxAge': p.get('maxAge', 0), 'canRequest': p.get('canRequest', True)}

def movie_out(m):
    return dict(m, hasFile='movieFile' in m, sizeOnDisk=m.get('movieFile', {}).get('size', 0), monitored=m.get('monitored', True))

def episodes_of(sid):
    return [e for e in D['sonarr']['episodes'] if e['seriesId'] == sid]

def stats(eps):
    files = sum('file' in e for e in eps)
    return {'episodeFileCount': files, 'episodeCount': len(eps), 'totalEpisodeCount': len(eps),
            'sizeOnDisk': sum(e.get('file', {}).get('size', 0) for e in eps),
            'percentOfEpisodes': round(100.0 * files / len(eps), 1) if eps else 0.0}

def series_out(s):
    eps = episodes_of(s['id'])
    numbers = sorted({x['seasonNumber'] for x in s.get('seasons', [])} | {e['seasonNumber'] for e in eps})
    seasons = [{'seasonNumber': n, 'monitored': True, 'statistics': stats([e for e in eps if e['seasonNumber'] == n])} for n in numbers]
    st = dict(stats(eps), seasonCount=len([n for n in numbers if n > 0]))
    return dict(s, seasons=seasons, statistics=st, monitored=s.get('monitored', True))

def episode_out(e, with_file):
    o = {k: v for k, v in e.items() if k != 'file'}
    o.update(hasFile='file' in e, airDateUtc=e['airDate'] + 'T19:15:00Z', episodeFileId=e['id'] + 5000 if 'file' in e else 0, monitored=True)
    if with_file and 'file' in e:
        o['episodeFile'] = dict(e['file'], id=e['id'] + 5000, mediaInfo=D['sonarr']['episodeMediaInfo'])
    return o

APPS = {'radarr': ('movies', 'movie', 'tmdbId', movie_out), 'sonarr': ('series', 'series', 'tvdbId', series_out)}

def arr(app, res):
    """(library list name, id key, output function); 404 for radarr/series and sonarr/movie."""
    lib_name, resource, idkey, out = APPS[app]
    if res != resource:
        raise Err(404, f'Nicht gefunden: /{app}/api/v3/{res}')
    return lib_name, idkey, out

def book_out(b):
    ab = D['abs']
    authors = [{'id': a, 'name': find(ab['authors'], a, 'Autor')['name']} for a in b['authors']]
    refs = [{'id': s['id'], 'name': find(ab['series'], s['id'], 'Serie')['name'], 'sequence': s['sequence']} for s in b['series']]
    tracks, start = [], 0.0
    for t in b['tracks']:
        tracks.append({'ino': t['ino'], 'start': start, 'duration': float(t['duration']), 'mime': 'audio/wav'})
        start += t['duration']
    return {'id': b['id'], 'title': b['title'], 'subtitle': b.get('subtitle', ''), 'author': ', '.join(a['name'] for a in authors),
            'authors': authors, 'narrator': b.get('narrator', ''), 'series': ', '.join(f"{r['name']} #{r['sequence']}" for r in refs),
            'seriesList': refs, 'sequence': refs[0]['sequence'] if refs else '', 'duration': start, 'genres': b.get('genres', []),
            'year': b.get('year'), 'publisher': b.get('publisher', ''), 'language': b.get('language', ''),
            'description': b.get('description', ''), 'addedAt': b.get('addedAt', 0), 'numChapters': len(b['chapters']),
            'cover': f"/abs/cover/{b['id']}?t={b.get('addedAt', 0)}", 'tracks': tracks, 'chapters': b['chapters']}

def books():
    return [book_out(b) for b in D['abs']['books']]

def series_entries(bs):
    out = []
    for s in D['abs']['series']:
        mine = [b for b in bs if any(r['id'] == s['id'] for r in b['seriesList'])]
        out.append({'id': s['id'], 'name': s['name'], 'count': len(mine), 'covers': [b['cover'] for b in mine],
                    'duration': sum(b['duration'] for b in mine)})
    return out

def author_entries(bs):
    return [{'id': a['id'], 'name': a['name'], 'count': sum(any(x['id'] == a['id'] for x in b['authors']) for b in bs),
             'image': a.get('image')} for a in D['abs']['authors']]

# ---------------------------------------------------------------- health, pairing, profiles, info

@route('GET', r'/health', auth='open')
def health(req):
    return {'ok': True, 'app': 'cinx', 'version': D['version'], 'tailscale': []}

@route('POST', r'/api/pair', auth='open')
def pair(req):
    b = req.json()
    if re.sub(r'\s', '', str(b.get('code', ''))) != D['pairingCode']:
        raise Err(400, 'Kopplungscode ungültig')
    name = str(b.get('name') or 'Gerät')[:64]
    token = hashlib.sha256(f"{D['tokenSeed']}:{name}:{len(LOG)}".encode()).hexdigest()[:32]
    dev = next((d for d in D['devices'] if d['name'] == name), None)
    if dev:
        dev['token'] = token  # pairing again replaces the device's old token
    else:
        D['devices'].append({'id': f'dev-{token[:8]}', 'name': name, 'token': token})
    return {'token': token}

@route('GET', r'/api/profiles')
def profiles(req):
    cur = req.profile
    return {'required': cur is None, 'current': pub(cur) if cur else None, 'shared': True,
            'device': {'id': req.dev['id'], 'name': req.dev['name']}, 'profiles': [pub(p) for p in D['profiles']]}

@route('POST', r'/api/profile')
def choose_profile(req):
    b = req.json()
    p = find(D['profiles'], b.get('id'), 'Profil')
    if p.get('pin') and str(b.get('pin') or '') != p['pin']:
        raise Err(403, 'Falsche PIN')
    key = secrets.token_urlsafe(18)
    KEYS[key] = p['id']
    return {'profile': key, 'user': pub(p)}

@route('GET', r'/api/info')
def info(req):
    f = D['features']
    return {'version': D['version'], 'radarr': f['radarr'], 'sonarr': f['sonarr'], 'sab': f['sab'], 'hwaccel': f['hwaccel'],
            'user': pub(req.profile) if req.profile else None, 'shared': True, 'tmdb': f['tmdb'],
            'audiobooks': f['audiobooks'], 'audiobookRequests': f['audiobookRequests']}

def can_request(req):
    if not req.profile.get('canRequest', True):
        raise Err(403, 'Dieses Profil darf nichts anfragen')

# ---------------------------------------------------------------- progress

PROGRESS_KEY = re.compile(r'(?:(?:movie|episode):\d+|audiobook:[\w-]+)$')

def store_progress(req, key, v, at=None):
    if not PROGRESS_KEY.match(key or ''):
        raise Err(400, f'Ungültiger Schlüssel: {key}')
    try:
        pos, dur = float(v.get('pos') or 0), float(v.get('dur') or 0)
    except (TypeError, ValueError):
        raise Err(400, 'pos/dur müssen Zahlen sein')
    book = key.startswith('audiobook:')
    done = v['watched'] if isinstance(v.get('watched'), bool) else dur > 0 and pos >= dur * (0.98 if book else 0.92)
    if v.get('watched') is True or (done and not book):
        pos = 0.0
    item = {'pos': pos, 'dur': dur, 'watched': done, 'at': int(at or v.get('at') or now_ms()), 'title': str(v.get('title') or ''),
            'series': str(v.get('series') or ''), 'seriesId': int(v.get('seriesId') or 0)}
    D['progress'].setdefault(req.profile['id'], {})[key] = item
    return item

@route('GET', r'/api/progress', profile=True)
def progress_get(req):
    return D['progress'].get(req.profile['id'], {})

@route('POST', r'/api/progress', profile=True)
def progress_post(req):
    b = req.json()
    if isinstance(b.get('items'), dict):
        for k, v in b['items'].items():
            store_progress(req, k, v if isinstance(v, dict) else {})
        return D['progress'].get(req.profile['id'], {})
    return store_progress(req, b.get('key'), b, at=now_ms())

# ---------------------------------------------------------------- cast between paired devices

@route('GET', r'/api/cast/targets')
def cast_targets(req):
    return [{'id': d['id'], 'name': d['name']} for d in D['devices'] if d is not req.dev]

@route('POST', r'/api/cast/send', profile=True)
def cast_send(req):
    b = req.json()
    t = next((d for d in D['devices'] if b.get('target') in (d['id'], d['name'])), None)
    if t is None or t is req.dev:
        raise Err(404, 'Ziel nicht gefunden')
    if not str(b.get('key') or '').strip():
        raise Err(400, 'key fehlt')
    cmd = {'id': secrets.token_hex(6), 'kind': b.get('kind', ''), 'key': b['key'], 'title': b.get('title', ''),
           'pos': float(b.get('pos') or 0), 'audio': b.get('audio'), 'audioLang': b.get('audioLang', ''), 'subId': b.get('subId'),
           'subLang': b.get('subLang', ''), 'profile': req.key, 'user': pub(req.profile), 'from': req.dev['name']}
    CASTQ.setdefault(t['id'], []).append(cmd)
    LOCK.notify_all()
    return {'target': t['name'], 'id': cmd['id']}

@route('GET', r'/api/cast/wait')
def cast_wait(req):
    timeout = max(0.0, min(20.0, intq(req, 'timeout', 20, float)))  # the app sends none; tests may shorten the wait
    q = CASTQ.setdefault(req.dev['id'], [])
    return q.pop(0) if LOCK.wait_for(lambda: q, timeout) else {'key': ''}

# ---------------------------------------------------------------- speakers

def cur_pos(s):
    if s['state'] != 'playing':
        return s['pos']
    return min(s['dur'], s['pos'] + time.time() - s['t'])

def set_state(s, state, pos=None):
    s['pos'] = cur_pos(s) if pos is None else max(0.0, min(float(pos), s['dur']))
    s['t'], s['state'] = time.time(), state

def session_out(sid):
    s = SESS.get(sid)
    if not s:
        return {'speaker': None, 'bookId': '', 'pos': 0.0, 'duration': 0.0, 'state': 'stopped', 'volume': None}
    if s['state'] == 'playing' and cur_pos(s) >= s['dur']:
        set_state(s, 'stopped')
    sp = find(D['speakers'], sid, 'Lautsprecher')
    return {'speaker': {'id': sp['id'], 'name': sp['name']}, 'bookId': s['bookId'], 'pos': round(cur_pos(s), 1),
            'duration': s['dur'], 'state': s['state'], 'volume': s['volume']}

@route('GET', r'/api/speakers')
def speakers(req):
    if req.q.get('refresh') == '1':
        SCAN[0] = time.time() + 3
    out = []
    for sp in D['speakers']:
        s = SESS.get(sp['id'])
        busy = {'bookId': s['bookId'], 'title': s['title'], 'user': s['user'], 'state': session_out(sp['id'])['state']} if s else None
        out.append({k: sp[k] for k in ('id', 'name', 'model', 'sonos', 'members')} | {'playing': busy})
    return {'speakers': out, 'scanning': time.time() < SCAN[0]}

@route('POST', r'/api/speakers/play', profile=True)
def speaker_play(req):
    b = req.json()
    sp = find(D['speakers'], b.get('speaker'), 'Lautsprecher')
    book = book_out(find(D['abs']['books'], b.get('bookId'), 'Hörbuch'))
    old = SESS.get(sp['id'])
    s = {'bookId': book['id'], 'title': book['title'], 'dur': book['duration'], 'pos': 0.0, 't': time.time(), 'state': 'playing',
         'volume': old['volume'] if old else sp.get('volume', 30), 'user': req.profile['name'], 'device': req.dev['id']}
    set_state(s, 'playing', b.get('pos') or 0)
    SESS[sp['id']] = s
    return session_out(sp['id'])

@route('POST', r'/api/speakers/cmd')
def speaker_cmd(req):
    b = req.json()
    sp = find(D['speakers'], b.get('speaker'), 'Lautsprecher')
    s, action = SESS.get(sp['id']), b.get('action')
    if action == 'stop':
        SESS.pop(sp['id'], None)
    elif action not in ('play', 'pause', 'seek', 'volume'):
        raise Err(400, f'Unbekannte Aktion: {action}')
    elif s is None:
        raise Err(409, 'Auf diesem Lautsprecher läuft nichts')
    elif action in ('play', 'pause'):
        set_state(s, 'playing' if action == 'play' else 'paused')
    elif action == 'seek':
        play = b.get('play', s['state'] == 'playing')
        set_state(s, 'playing' if play else 'paused', b.get('pos') or 0)
    else:
        s['volume'] = max(0, min(100, int(b.get('volume') or 0)))
    return session_out(sp['id'])

@route('GET', r'/api/speakers/status')
def speaker_status(req):
    return session_out(find(D['speakers'], req.q.get('speaker'), 'Lautsprecher')['id'])

@route('GET', r'/api/speakers/mine')
def speaker_mine(req):
    return session_out(next((k for k, s in SESS.items() if s['device'] == req.dev['id']), None))

# ---------------------------------------------------------------- Radarr / Sonarr pass-through

@route('GET', r'/(radarr|sonarr)/api/v3/system/status')
def arr_status(req, app):
    return {'appName': app.capitalize(), 'version': D[app]['version']}

@route('GET', r'/(radarr|sonarr)/api/v3/(qualityprofile|rootfolder)')
def arr_settings(req, app, what):
    return D[app]['qualityprofiles' if what == 'qualityprofile' else 'rootfolders']

@route('GET', r'/(radarr|sonarr)/api/v3/(movie|series)/lookup')
def arr_lookup(req, app, res):
    arr(app, res)
    term = req.q.get('term', '').strip()
    if not term:
        raise Err(400, 'term fehlt')
    titles = [o for kind, o, _ in pool() if kind == ('movie' if app == 'radarr' else 'tv')]  # library entries carry an id
    m = re.match(r'(tmdb|tvdb|imdb):(\S+)$', term, re.I)
    if m:
        return [o for o in titles if str(o.get(m[1].lower() + 'Id')) == m[2]]
    return sorted([o for o in titles if words_in(term, o['title'], o.get('year'))], key=lambda o: o['title'].lower() != term.lower())

@route('GET', r'/(radarr|sonarr)/api/v3/(movie|series)')
def arr_list(req, app, res):
    lib_name, _, out = arr(app, res)
    return [out(o) for o in D[app][lib_name]]

@route('GET', r'/(radarr|sonarr)/api/v3/(movie|series)/(\d+)')
def arr_one(req, app, res, id):
    lib_name, _, out = arr(app, res)
    return out(find(D[app][lib_name], id, 'Titel'))

@route('POST', r'/(radarr|sonarr)/api/v3/(movie|series)', profile=True)
def arr_add(req, app, res):
    can_request(req)
    lib_name, idkey, out = arr(app, res)
    b, lib = req.json(), D[app][lib_name]
    if not b.get('title') or not b.get(idkey):
        raise Err(400, f'title und {idkey} fehlen')
    if any(o[idkey] == b[idkey] for o in lib):
        raise Err(400, 'Dieser Titel ist bereits in der Bibliothek')
    if b.get('qualityProfileId') not in [p['id'] for p in D[app]['qualityprofiles']]:
        raise Err(400, 'qualityProfileId ungültig')
    if b.get('rootFolderPath') not in [r['path'] for r in D[app]['rootfolders']]:
        raise Err(400, 'rootFolderPath ungültig')
    skip = {'addOptions', 'movieFile', 'statistics', 'hasFile', 'id'}
    new = {k: v for k, v in b.items() if k not in skip} | {'id': max([o['id'] for o in lib] or [0]) + 1, 'added': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())}
    if app == 'sonarr':
        new['seasons'] = [{'seasonNumber': s.get('seasonNumber', 0), 'monitored': True} for s in b.get('seasons', [])]
    lib.append(new)
    opts = b.get('addOptions') or {}
    if opts.get('searchForMovie') or opts.get('searchForMissingEpisodes'):
        enqueue(f"{new['title']}.{new.get('year', '')}.German.1080p.WEB".replace(' ', '.'), 'movies' if app == 'radarr' else 'tv', 4000)
    return 201, out(new)

@route('GET', r'/sonarr/api/v3/episode')
def episode_list(req):
    sid = intq(req, 'seriesId', 0)
    find(D['sonarr']['series'], sid, 'Serie')
    return [episode_out(e, req.q.get('includeEpisodeFile') == 'true') for e in episodes_of(sid)]

@route('GET', r'/sonarr/api/v3/episode/(\d+)')
def episode_one(req, id):
    return episode_out(find(D['sonarr']['episodes'], id, 'Folge'), req.q.get('includeEpisodeFile') == 'true')

@route('GET', r'/sonarr/api/v3/history')
def sonarr_history(req):
    size, page = intq(req, 'pageSize', 20), intq(req, 'page', 1)
    recs = [{'id': e['id'], 'seriesId': e['seriesId'], 'episodeId': e['id'], 'date': e['file']['dateAdded'],
             'eventType': 'downloadFolderImported'} for e in D['sonarr']['episodes'] if 'file' in e]
    if req.q.get('eventType') not in (None, '', '3'):
        recs = []
    recs.sort(key=lambda r: r['date'], reverse=req.q.get('sortDirection') != 'ascending')
    return {'page': page, 'pageSize': size, 'totalRecords': len(recs), 'records': recs[(page - 1) * size:page * size]}

@route('GET', r'/(radarr|sonarr)/api/v3/mediacover/(\d+)/([\w.-]+)', auth='media')
def mediacover(req, app, id, name):
    find(D[app][APPS[app][0]], id, 'Titel')
    w, h = (480, 270) if name.startswith('fanart') else (400, 140) if name.startswith('clearlogo') else (200, 300)
    return image(f'{app}/{id}/{name.split("-")[0].split(".")[0]}', w, h)

# ---------------------------------------------------------------- SABnzbd pass-through

def hms(seconds):
    s = int(seconds)
    return f'{s // 3600}:{s // 60 % 60:02d}:{s % 60:02d}'

def enqueue(name, cat, mb):
    D['sab']['queue'].append({'nzo_id': 'SABnzbd_nzo_' + secrets.token_hex(4), 'filename': name, 'cat': cat, 'mb': mb,
                              'mbleft': mb, 'paused': False})

def sab_queue():
    s = D['sab']
    speed = 0 if s['paused'] else s['kbpersec']
    slots, left, first = [], 0.0, True
    for x in s['queue']:
        if x['paused']:
            status = 'Paused'
        else:
            status, first = ('Downloading' if first and speed else 'Queued'), False
            left += x['mbleft']
        eta = hms(left * 1024 / speed) if speed and not x['paused'] else '0:00:00'
        slots.append({'nzo_id': x['nzo_id'], 'filename': x['filename'], 'cat': x['cat'], 'status': status,
                      'percentage': str(int(100 * (x['mb'] - x['mbleft']) / x['mb'])) if x['mb'] else '0',
                      'mb': f"{x['mb']:.2f}", 'mbleft': f"{x['mbleft']:.2f}", 'timeleft': eta, 'index': len(slots)})
    return {'status': 'Paused' if s['paused'] else 'Downloading' if left else 'Idle', 'paused': s['paused'],
            'kbpersec': f'{speed:.2f}', 'timeleft': hms(left * 1024 / speed) if speed else '0:00:00',
            'mb': f"{sum(x['mb'] for x in s['queue']):.2f}", 'mbleft': f"{sum(x['mbleft'] for x in s['queue']):.2f}",
            'noofslots': len(slots), 'slots': slots}

@route('GET', r'/sab/api')
def sab(req):
    s, mode, name, value = D['sab'], req.q.get('mode'), req.q.get('name'), req.q.get('value')
    if mode == 'queue' and name:
        slot = find(s['queue'], value, 'Download', key='nzo_id')
        if name in ('pause', 'resume'):
            slot['paused'] = name == 'pause'
        elif name == 'delete':
            s['queue'].remove(slot)
        else:
            raise Err(400, f'Unbekannte Aktion: {name}')
        return {'status': True, 'nzo_ids': [value]}
    if mode == 'queue':
        return {'queue': sab_queue()}
    if mode == 'history':
        limit = intq(req, 'limit', 0)
        return {'history': {'noofslots': len(s['history']), 'slots': s['history'][:limit] if limit > 0 else s['history']}}
    if mode in ('pause', 'resume'):
        s['paused'] = mode == 'pause'
        return {'status': True}
    raise Err(400, f'Unbekannter mode: {mode}')

# ---------------------------------------------------------------- discover, request log, trailers

def pool():
    """Every known title as (kind, raw object, in library)."""
    out = []
    for app, kind in (('radarr', 'movie'), ('sonarr', 'tv')):
        lib_name, _, idkey, out_fn = APPS[app]
        lib = D[app][lib_name]
        out += [(kind, out_fn(o), True) for o in lib]
        out += [(kind, o, False) for o in D[app]['catalogue'] if o[idkey] not in {x[idkey] for x in lib}]
    return out

def remote(o, cover):
    return next((i.get('remoteUrl') for i in o.get('images', []) if i.get('coverType') == cover), None)

def disc_item(kind, o, lib):
    app = 'radarr' if kind == 'movie' else 'sonarr'
    r = o.get('ratings') or {}
    fanart = remote(o, 'fanart')
    return {'kind': kind, 'tmdbId': o.get('tmdbId', 0), 'tvdbId': o.get('tvdbId', 0), 'title': o['title'], 'year': o.get('year'),
            'date': o.get('inCinemas') or o.get('firstAired') or '', 'overview': o.get('overview', ''),
            'poster': f"/{app}/api/v3/mediacover/{o['id']}/poster-500.jpg" if lib else o.get('remotePoster') or remote(o, 'poster'),
            'backdrop': (f"/{app}/api/v3/mediacover/{o['id']}/fanart.jpg" if lib else fanart) if fanart else None,
            'rating': (r.get('tmdb') or {}).get('value') or r.get('value') or (r.get('imdb') or {}).get('value') or 0.0,
            'posterRemote': o.get('remotePoster') or remote(o, 'poster')}

def by_tmdb(kind, tmdb):
    return next(((k, o, lib) for k, o, lib in pool() if k == kind and str(o.get('tmdbId')) == str(tmdb)), None)

@route('GET', r'/discover/similar/(movie|tv)/(\d+)')
def discover_similar(req, kind, tmdb):
    ref = by_tmdb(kind, tmdb)
    if ref is None:
        raise Err(404, f'TMDB-ID {tmdb} unbekannt')
    genres = set(ref[1].get('genres', []))
    hits = [p for p in pool() if p[0] == kind and p[1].get('tmdbId') != ref[1].get('tmdbId') and genres & set(p[1].get('genres', []))]
    return {'results': [disc_item(*p) for p in hits]}

@route('GET', r'/discover/radarr-empfehlungen')
def discover_reco(req):
    liked = {g for m in D['radarr']['movies'] if 'movieFile' in m for g in m.get('genres', [])}
    hits = [p for p in pool() if p[0] == 'movie' and not p[2] and liked & set(p[1].get('genres', []))]
    return {'results': sorted([disc_item(*p) for p in hits], key=lambda i: -i['rating'])}

@route('GET', r'/discover/tv/(\d+)/tvdb')
def discover_tvdb(req, tmdb):
    ref = by_tmdb('tv', tmdb)
    return {'tvdbId': ref[1].get('tvdbId') if ref else None}

@route('GET', r'/discover/([\w-]+)')
def discover_list(req, key):
    if key not in D['discover']:
        raise Err(404, f'Liste {key} unbekannt')
    refs = [by_tmdb(*r.split(':')) for r in D['discover'][key]]
    return {'results': [disc_item(*r) for r in refs if r]}

@route('GET', r'/api/requests')
def requests_get(req):
    return sorted(D['requests'], key=lambda r: -r['at'])

@route('POST', r'/api/requests', profile=True)
def requests_post(req):
    b = req.json()
    if b.get('kind') not in ('movie', 'series') or not b.get('title'):
        raise Err(400, 'kind und title fehlen')
    e = {k: b[k] for k in ('kind', 'title', 'year', 'tmdbId', 'tvdbId', 'poster') if b.get(k) is not None}
    e.update(at=now_ms(), user={'name': req.profile['name'], 'color': req.profile['color']})
    D['requests'].append(e)
    return 201, e

def trailer_reply(o):
    key = o and o.get('youTubeTrailerId')
    return {'trailer': {'key': key, 'site': 'YouTube'} if key else None}

@route('GET', r'/trailer/(movie|series)/(\d+)')
def trailer_lib(req, kind, id):
    app = 'radarr' if kind == 'movie' else 'sonarr'
    return trailer_reply(find(D[app][APPS[app][0]], id, 'Titel'))

@route('GET', r'/trailer/tmdb/(movie|tv)/(\d+)')
def trailer_tmdb(req, kind, tmdb):
    return trailer_reply((by_tmdb(kind, tmdb) or (0, None))[1])

@route('GET', r'/trailer/search')
def trailer_search(req):
    kind, q, year = ('movie' if req.q.get('kind') == 'movie' else 'tv'), req.q.get('q', '').strip().lower(), req.q.get('year', '')
    hit = next((o for k, o, _ in pool() if k == kind and o['title'].lower() == q and (not year or str(o.get('year')) == year)), None)
    return trailer_reply(hit)

# ---------------------------------------------------------------- metadata, probes, streams

def media_item(kind, id, need_file=True):
    """(object, runtime minutes, mediaInfo or None) for a movie or episode; 404 without a file if need_file."""
    if kind == 'movie':
        o = find(D['radarr']['movies'], id, 'Film')
        rt, mi = o.get('runtime', 0), o.get('movieFile', {}).get('mediaInfo')
    else:
        o = find(D['sonarr']['episodes'], id, 'Folge')
        rt = o.get('runtime') or find(D['sonarr']['series'], o['seriesId'], 'Serie').get('runtime', 0)
        mi = D['sonarr']['episodeMediaInfo'] if 'file' in o else None
    if need_file and mi is None:
        raise Err(404, 'Keine Datei vorhanden')
    return o, rt, mi

@route('GET', r'/meta/(movie|series|episode)/(\d+)')
def meta(req, kind, id):
    if kind == 'episode':
        e = find(D['sonarr']['episodes'], id, 'Folge')
        s, own = find(D['sonarr']['series'], e['seriesId'], 'Serie'), D['meta'].get(f'episode:{id}', {})
        base = D['meta'].get(f"series:{s['id']}", {})
        cast = [dict(c, guest=False) for c in base.get('cast', [])] + [dict(c, guest=True) for c in own.get('cast', [])]
        return {'cast': cast, 'directors': own.get('directors', []), 'writers': own.get('writers', []),
                'creators': base.get('creators', []), 'status': s.get('status'), 'rating': (s.get('ratings') or {}).get('value'),
                'network': s.get('network')}
    app = 'radarr' if kind == 'movie' else 'sonarr'
    o = find(D[app][APPS[app][0]], id, 'Titel')
    r = o.get('ratings') or {}
    out = {'cast': [], 'directors': [], 'writers': [], 'creators': [], 'status': o.get('status'),
           'rating': (r.get('imdb') or {}).get('value') or r.get('value'), 'network': o.get('network') or o.get('studio')}
    return out | D['meta'].get(f'{kind}:{id}', {})

LANGS = {'german': ('ger', 'de', 'Deutsch'), 'english': ('eng', 'en', 'Englisch'), 'french': ('fre', 'fr', 'Französisch')}

def tracks(names):
    return [LANGS.get(n.strip().lower(), (n.strip()[:3].lower(), '', n.strip())) for n in (names or '').split('/') if n.strip()]

@route('GET', r'/probe/(movie|episode)/(\d+)')
def probe(req, kind, id):
    o, rt, mi = media_item(kind, id)
    ch = mi.get('audioChannels', 2)
    audio = [{'index': i + 1, 'codec': (mi.get('audioCodec') or '').lower(), 'channels': int(ch) + (1 if ch % 1 else 0),
              'language': code, 'languageName': name, 'title': '', 'default': i == 0}
             for i, (code, _, name) in enumerate(tracks(mi.get('audioLanguages')))]
    subs = [{'id': str(i), 'codec': 'subrip', 'language': code, 'languageName': name, 'title': '', 'forced': False,
             'text': True, 'external': False} for i, (code, _, name) in enumerate(tracks(mi.get('subtitles')))]
    if subs:
        subs.append(dict(subs[0], id=str(len(subs)), codec='hdmv_pgs_subtitle', text=False, forced=True))
    lang = req.q.get('lang', '').lower()
    pref = next((a['index'] for a, t in zip(audio, tracks(mi.get('audioLanguages'))) if lang and lang in (t[0], t[1])), None)
    res = (mi.get('resolution') or '0x0').split('x')
    return {'duration': rt * 60.0, 'container': 'matroska', 'video': {'codec': mi.get('videoCodec', ''), 'width': int(res[0]),
            'height': int(res[1])}, 'audio': audio, 'subtitles': subs, 'preferredAudio': pref or (audio[0]['index'] if audio else 0)}

@route('GET', r'/subs/(movie|episode)/(\d+)/([\w-]+)\.vtt', auth='media')
def subs(req, kind, id, sub):
    s = find(probe(Req('GET', '', {}, {}, None), kind, id)['subtitles'], sub, 'Untertitel')
    text = f"WEBVTT\n\n00:00:01.000 --> 00:00:06.000\n[{s['languageName']}] {media_item(kind, id)[0]['title']}\n"
    return Blob.of('text/vtt; charset=utf-8', text.encode())

@route('GET', r'/stream/(movie|episode)/(\d+)', auth='media')
def stream(req, kind, id):
    return wav(media_item(kind, id)[1] * 60)

@route('GET', r'/hls/(movie|episode)/(\d+)/([\w-]+)/main\.m3u8', auth='media')
def hls_playlist(req, kind, id, session):
    dur = media_item(kind, id)[1] * 60.0
    HLS[session] = (kind, id)
    tail = f"?token={req.q['token']}" if 'token' in req.q else ''
    lines = ['#EXTM3U', '#EXT-X-VERSION:3', f'#EXT-X-TARGETDURATION:{int(SEG)}', '#EXT-X-PLAYLIST-TYPE:VOD', '#EXT-X-MEDIA-SEQUENCE:0']
    for i in range(math.ceil(dur / SEG)):
        lines += [f'#EXTINF:{min(SEG, dur - i * SEG):.3f},', f'seg{i}.mp3{tail}']
    return Blob.of('application/vnd.apple.mpegurl', ('\n'.join(lines + ['#EXT-X-ENDLIST']) + '\n').encode())

@route('GET', r'/hls/(movie|episode)/(\d+)/([\w-]+)/seg(\d+)\.mp3', auth='media')
def hls_segment(req, kind, id, session, n):
    dur = media_item(kind, id)[1] * 60.0
    if int(n) * SEG >= dur:
        raise Err(404, 'Segment gibt es nicht')
    frames = math.ceil(min(SEG, dur - int(n) * SEG) / 0.036)
    return Blob.of('audio/mpeg', MP3_FRAME * frames)

@route('DELETE', r'/hls/([\w-]+)')
def hls_stop(req, session):
    if HLS.pop(session, None) is None:
        raise Err(404, 'Keine solche Sitzung')
    return {'ok': True}

@route('GET', r'/thumb/(movie|episode)/(\d+)', auth='media')
def thumb(req, kind, id):
    media_item(kind, id)
    w = intq(req, 'w', 480)
    return image(f'thumb/{kind}/{id}', w, w * 9 // 16)

@route('GET', r'/image', auth='media')
def image_proxy(req):
    u = req.q.get('u', '')
    if not u.startswith(('http://', 'https://')):
        raise Err(400, 'u muss eine http(s)-Adresse sein')
    return image(u, 200, 300)

# ---------------------------------------------------------------- audiobooks (/abs)

SORTS = {'added': 'addedAt', 'addedat': 'addedAt', 'title': 'title', 'author': 'author', 'authorname': 'author',
         'duration': 'duration', 'year': 'year', 'publishedyear': 'year'}

def book_filter(bs, f):
    group, _, val = f.partition('.')
    wanted = {val}
    try:
        wanted.add(base64.b64decode(val + '=' * (-len(val) % 4), validate=True).decode())
    except ValueError:
        pass
    fields = {'series': lambda b: {s['id'] for s in b['seriesList']}, 'authors': lambda b: {a['id'] for a in b['authors']},
              'genres': lambda b: set(b['genres']), 'narrators': lambda b: {b['narrator']}}
    if group not in fields:
        raise Err(400, f'Unbekannter Filter: {f}')
    return [b for b in bs if fields[group](b) & wanted]

@route('GET', r'/abs/items')
def abs_items(req):
    bs = books()
    if req.q.get('filter'):
        bs = book_filter(bs, req.q['filter'])
    key = SORTS.get(req.q.get('sort', 'added').split('.')[-1].lower())
    if key is None:
        raise Err(400, f"Unbekannte Sortierung: {req.q['sort']}")
    bs.sort(key=lambda b: (b[key] is None, b[key].lower() if isinstance(b[key], str) else b[key] or 0), reverse=req.q.get('desc') == '1')
    limit, page = intq(req, 'limit', 0), intq(req, 'page', 0)
    shown = bs[page * limit:(page + 1) * limit] if limit > 0 else bs
    return {'total': len(bs), 'page': page, 'limit': limit, 'results': shown}

@route('GET', r'/abs/item/([\w-]+)')
def abs_item(req, id):
    return book_out(find(D['abs']['books'], id, 'Hörbuch'))

@route('GET', r'/abs/(series|authors)')
def abs_groups(req, what):
    return (series_entries if what == 'series' else author_entries)(books())

@route('GET', r'/abs/search')
def abs_search(req):
    q, bs = req.q.get('q', ''), books()
    return {'books': [b for b in bs if words_in(q, b['title'], b['subtitle'], b['author'], b['narrator'], b['series'])],
            'series': [s for s in series_entries(bs) if words_in(q, s['name'])],
            'authors': [a for a in author_entries(bs) if words_in(q, a['name'])]}

@route('GET', r'/abs/cover/([\w-]+)', auth='media')
def abs_cover(req, id):
    find(D['abs']['books'], id, 'Hörbuch')
    w = intq(req, 'w', 500)
    return image(f'abs/{id}', w, w)

@route('GET', r'/abs/audio/([\w-]+)/([\w-]+)', auth='media')
def abs_audio(req, id, ino):
    t = find(find(D['abs']['books'], id, 'Hörbuch')['tracks'], ino, 'Track', key='ino')
    return wav(t['duration'])

# ---------------------------------------------------------------- book requests (/rmab) and Prowlarr

def rmab_book(c):
    r = next((x for x in D['rmab']['requests'] if x['asin'] == c['asin']), None)
    have = any(b['title'].lower() == c['title'].lower() for b in D['abs']['books'])
    return dict(c, cover=c.get('coverArtUrl'), available=have, requested=r is not None,
                status=r['status'] if r else 'available' if have else None)

@route('GET', r'/rmab/search')
def rmab_search(req):
    q = need_q(req)
    hits = [rmab_book(c) for c in D['rmab']['catalog'] if words_in(q, c['title'], c.get('subtitle'), c['author'], c.get('narrator'), c.get('series'))]
    page, size = intq(req, 'page', 0), 20
    return {'results': hits[page * size:(page + 1) * size], 'hasMore': len(hits) > (page + 1) * size}

@route('GET', r'/rmab/requests')
def rmab_requests(req):
    return {'requests': D['rmab']['requests']}

@route('POST', r'/rmab/requests', profile=True)
def rmab_request(req):
    can_request(req)
    b = req.json()
    if not b.get('asin') or not b.get('title'):
        raise Err(400, 'asin und title fehlen')
    if any(r['asin'] == b['asin'] for r in D['rmab']['requests']):
        raise Err(409, 'Dieses Hörbuch wurde schon angefragt')
    r = {'id': f"r{len(D['rmab']['requests']) + 1}", 'asin': b['asin'], 'status': 'pending', 'progress': 0.0, 'error': '',
         'title': b['title'], 'author': b.get('author', ''), 'cover': b.get('coverArtUrl'), 'by': req.profile['name']}
    D['rmab']['requests'].append(r)
    return 201, r

@route('GET', r'/prowlarr/search')
def prowlarr_search(req):
    q = need_q(req)
    return sorted([h for h in D['prowlarr'] if words_in(q, h['title'])], key=lambda h: -h['seeders'])

@route('POST', r'/prowlarr/grab', profile=True)
def prowlarr_grab(req):
    can_request(req)
    b = req.json()
    h = find(D['prowlarr'], b.get('guid'), 'Treffer', key='guid')
    if str(h['indexerId']) != str(b.get('indexerId')):
        raise Err(400, 'indexerId passt nicht zum Treffer')
    enqueue(h['title'], 'audiobooks', h['size'] // 1048576)
    return h

# ---------------------------------------------------------------- HTTP plumbing

@route('GET', r'/_log', auth='open')
def log(req):
    return LOG

def dispatch(req):
    allowed = False
    for method, rx, fn, auth, need_profile in ROUTES:
        m = rx.match(req.path)
        if not m:
            continue
        if method != req.method:
            allowed = True
            continue
        if auth != 'open':
            h = req.headers.get('Authorization') or ''
            tok = h[7:].strip() if h.startswith('Bearer ') else req.q.get('token', '') if auth == 'media' else ''
            req.dev = next((d for d in D['devices'] if tok and d['token'] == tok), None)
            if req.dev is None:
                raise Err(401, 'Token fehlt oder ungültig: Gerät ist nicht angemeldet')
            req.profile = next((p for p in D['profiles'] if p['id'] == KEYS.get(req.key)), None)
            if need_profile and req.profile is None:
                raise Err(428, 'Bitte wähle zuerst ein Profil')
        return fn(req, *m.groups())
    raise Err(405, 'Methode nicht erlaubt') if allowed else Err(404, f'Nicht gefunden: {req.path}')

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args): pass

    def do_GET(self): self.serve('GET')
    def do_POST(self): self.serve('POST')
    def do_DELETE(self): self.serve('DELETE')

    def serve(self, method):
        u = urlsplit(self.path)
        path = u.path.rstrip('/') or '/'
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw.decode('utf-8', 'replace')
        entry = {'t': now_ms(), 'method': method, 'path': path, 'query': q, 'body': body,
                 'headers': {k: self.headers[k] for k in ('Authorization', 'X-Profile', 'Range', 'Content-Type') if self.headers[k]}}
        req = Req(method, path, q, self.headers, body)
        with LOCK:
            if path != '/_log':
                LOG.append(entry)
            try:
                res = dispatch(req)
            except Err as e:
                res = e.status, {'error': e.msg}
            status, obj = res if isinstance(res, tuple) else (200, res)
            if not isinstance(obj, Blob):
                obj = Blob.of('application/json; charset=utf-8', json.dumps(obj, ensure_ascii=False).encode())
        self.send(status, obj, entry)

    def send(self, status, blob, entry):
        a, b = 0, blob.size
        m = re.match(r'bytes=(\d*)-(\d*)$', (self.headers.get('Range') or '').strip())
        if m and status == 200 and (m[1] or m[2]):
            if m[1]:
                a, b = int(m[1]), min(blob.size, int(m[2]) + 1) if m[2] else blob.size
            else:
                a = max(0, blob.size - int(m[2]))
            if a >= b:
                entry['status'] = 416
                self.send_response(416)
                self.send_header('Content-Range', f'bytes */{blob.size}')
                self.send_header('Content-Length', '0')
                self.end_headers()
                return
            status = 206
        entry['status'] = status
        try:
            self.send_response(status)
            self.send_header('Content-Type', blob.ctype)
            self.send_header('Content-Length', str(b - a))
            self.send_header('Accept-Ranges', 'bytes')
            if status == 206:
                self.send_header('Content-Range', f'bytes {a}-{b - 1}/{blob.size}')
            self.end_headers()
            while a < b:
                n = min(b, a + 262144)
                self.wfile.write(blob.part(a, n))
                a = n
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True  # the player dropped the connection, e.g. after a seek

def main():
    ap = argparse.ArgumentParser(description='Stand-in for the app\'s home media server.')
    ap.add_argument('--port', type=int, default=8787, help='0 picks a free port')
    ap.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'))
    args = ap.parse_args()
    with open(args.data, encoding='utf-8') as f:
        D.update(json.load(f))
    srv = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    srv.daemon_threads = True
    print(f'PORT {srv.server_address[1]}', flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    sys.exit(main())
