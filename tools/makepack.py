#!/usr/bin/env python3
"""Writes the game's resource pack, src/main/resources/game.0, in the format that ResourceStream,
LevelLoader and ValueReader read: int block size (0: one block), int total length, a compact
count, count int entry offsets, then the entries. Art is a blank placeholder, sounds are short
MIDI clips and texts are plain labels: the plainest pack that lets the start and the menus open.

    python3 tools/makepack.py

An entry is: flag byte 0, int 0 (no skipped shorts), int value count, int object count, values.
A value is a compact code: 0 a new object (its type byte first where the reader asks for one),
1 null, 2+n a back-reference: n counts the values of the entry's child entries first (their
order as GameStateManager.loadObject lists them), then the objects this entry has read so far.
The writer below does that by itself: an object met a second time, or one that is a value of a
child entry, becomes a back-reference.
"""
import os
import struct
import zlib

W, H = 240, 320

# Child entries of each group entry, as GameStateManager.loadObject builds them; 0 and 1 are the
# language slots.
CHILDREN = {27: (24, 25, 26), 31: (33, 5), 32: (27, 3, 5, 22, 21, 1, 33, 23), 33: (0,), 34: (5, 33),
            35: (3, 4, 33, 5), 36: (3, 5, 4, 1, 21), 37: (3, 4, 5), 38: (6, 28, 29),
            39: (6, 23, 28, 29), 40: (6, 23, 28, 30), 57: (3, 4, 5, 33, 1, 22, 27)}
CHILDREN.update({i: (23,) for i in (28, 29, 30)})
CHILDREN.update({i: (6, 28, 30) for i in range(41, 49)})
CHILDREN.update({i: (3, 4, 5, 33, 1) for i in (49, 50, 51, 52, 53, 54, 55, 56, 58, 59)})
ENTRIES = {}


class Obj:
    """A new object of one ValueReader type; body(w) writes what its reader reads."""
    def __init__(self, type_, body):
        self.type, self.body = type_, body


class Writer:
    def __init__(self, eid):
        self.b, self.objects, self.own, self.child, self.base, self.keep = bytearray(), 0, {}, {}, 0, []
        for c in CHILDREN.get(eid, ()):
            for i, v in enumerate(ENTRIES.get(c, ())):
                self.child.setdefault(id(v), self.base + i)
            self.base += len(ENTRIES.get(c, ()))

    def byte(self, v):
        self.b.append(int(v) & 0xFF)

    def int(self, v):
        self.b += struct.pack('>i', v)

    def raw(self, data):
        self.b += data

    def short(self, v):
        # ValueReader.readCompactShort: 7 bits a byte, low bit set where another byte follows.
        v = (v + 0x8000 & 0xFFFF) - 0x8000
        if -64 <= v < 64:
            self.byte(v << 1)
        elif -8192 <= v < 8192:
            self.byte(v << 1 | 1)
            self.byte(v >> 7 << 1)
        else:
            self.byte(v << 1 | 1)
            self.byte(v >> 6 | 1)
            self.byte(v >> 14 << 1)

    def val(self, v, typed=True):
        if v is None:
            self.short(1)
        elif id(v) in self.child:
            self.short(2 + self.child[id(v)])
        elif id(v) in self.own:
            self.short(2 + self.base + self.own[id(v)])
        else:
            self.short(0)
            if typed:
                self.byte(v.type)
            # numbered before its nested objects, as ValueReader.readValue does
            self.own[id(v)] = self.objects
            self.keep.append(v)  # ids stay unique while the writer lives
            self.objects += 1
            v.body(self)


def entry_bytes(eid):
    w = Writer(eid)
    for v in ENTRIES.get(eid, ()):
        w.val(v)
    return struct.pack('>biii', 0, 0, len(ENTRIES.get(eid, ())), w.objects) + bytes(w.b)


# ---- plain values

def text(s):
    data = s.encode('latin-1') + b'\0'  # zero-terminated, as every text reader expects
    return Obj(1, lambda w: (w.short(len(data)), w.raw(data)))


def integer(v):
    return Obj(10, lambda w: w.int(v))


def shorts8(values):
    """Type 7: a count of 8-short rows, then the shorts."""
    return Obj(7, lambda w: (w.short(len(values) // 8), [w.short(x) for x in values]))


def crc(data):
    return struct.pack('>I', zlib.crc32(data) & 0xFFFFFFFF)


def png(width, height, palette, pixel=lambda x, y: 0):
    """PngImage (type 3): an 8-bit indexed-colour PNG cut into the parts readImage puts together
    again: int size, compact palette count, compact tRNS length, keep flag, IHDR data + CRC,
    IDAT length, IDAT data + CRC, then the palette + PLTE CRC as a type-4 byte[] (the signature,
    chunk names, PLTE length and a 10-byte IEND come from the code)."""
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(width)) for y in range(height))
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0)
    idat = zlib.compress(raw, 9)
    pal = b''.join(struct.pack('>I', c)[1:] for c in palette)
    plte = Obj(4, lambda w: (w.short(len(palette)), w.raw(pal + crc(b'PLTE' + pal))))

    def body(w):
        w.int(17 + 4 + len(idat) + 4)  # IHDR data + CRC, IDAT length, IDAT data + CRC
        w.short(len(palette))
        w.short(0)  # no tRNS
        w.byte(0)  # the PNG bytes are not kept
        w.raw(ihdr + crc(b'IHDR' + ihdr))
        w.raw(struct.pack('>I', len(idat)) + idat + crc(b'IDAT' + idat))
        w.val(plte, False)
    return Obj(3, body)


def midi():
    """SaveSlot (type 12): mime code 1 (audio/midi), size, a two-note format-0 MIDI file."""
    track = bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0x90, 67, 64, 96, 0x80, 67, 0, 0, 0xFF, 0x2F, 0])
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    return Obj(12, lambda w: (w.int(1), w.int(len(data)), w.raw(data)))


def timeline():
    """RangeListenerSet (type 21): Group (position, halted, scale 1.0, no children), no ranges."""
    return Obj(21, lambda w: (w.int(0), w.byte(1), w.int(0x10000), w.int(0), w.short(0)))


# ---- fonts: one block glyph per printable ASCII character, drawn from one small image

def glyph_rows():
    rows = []
    for c in range(32, 127):
        if c == 32:
            rows += [0, 0, 0, 0, 1, 0, 3, c]  # source x, y, w, h, x offset, y offset, advance, code
        elif chr(c).islower():
            rows += [0, 0, 5, 5, 1, 3, 5, c]
        else:
            rows += [0, 0, 5, 7, 1, 1, 5, c]
    return rows


GLYPHS = shorts8(glyph_rows())
# LookupTable (type 6): glyph rows, index table size (3 + codes), line height
GLYPH_MAP = Obj(6, lambda w: (w.val(GLYPHS, False), w.int(3 + 95), w.short(9)))


def font(colour):
    image = png(5, 7, [colour])
    strip = Obj(8, lambda w: (w.val(GLYPHS, False), w.val(image)))  # SpriteRenderer: rows, image
    return Obj(5, lambda w: (w.val(GLYPH_MAP, False), w.val(strip), w.byte(2)))  # 2: line gap


FONT, BRIGHT = font(0xFFFFFF), font(0xFFE040)


# ---- widgets (Widget.readState first: x, y, width, height, visible)

def widget(w, box, visible=True):
    for v in box:
        w.short(v)
    w.byte(visible)


def tint(box, rgb):
    """TintedSprite (type 17): one RGB565 colour."""
    c = (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x7E0) | (rgb >> 3 & 0x1F)
    return Obj(17, lambda w: (widget(w, box), w.short(c)))


def label(box, txt, fnt=FONT, align=1, wrap=False):
    """Animator (type 20): text, font, alignment (0 left, 1 centre, 2 right), one unused short,
    wrapping."""
    txt = text(txt) if isinstance(txt, str) else txt
    return Obj(20, lambda w: (widget(w, box), w.val(txt, False), w.val(fnt, False), w.byte(align),
                              w.short(0), w.byte(wrap)))


def image(box, img):
    """FlippableSprite (type 2): image, flip flags."""
    return Obj(2, lambda w: (widget(w, box), w.val(img), w.byte(0)))


def frames(box, anim, frame):
    """SpriteObject (type 19): FlippableSprite without image, then the frame strip and frame."""
    return Obj(19, lambda w: (widget(w, box), w.val(None), w.byte(0), w.val(anim), w.byte(frame)))


def container_body(box, kids, layer=-1, clip=False):
    """Container2: scroll x, y, clip flag, layer, children."""
    def body(w):
        widget(w, box)
        w.short(0), w.short(0), w.byte(clip), w.byte(layer), w.short(len(kids))
        for k in kids:
            w.val(k)
    return body


def panel(box, kids, clip=False):
    return Obj(13, container_body(box, kids, clip=clip))


def item(box, kids, action, layer=3, target=None, depth=0):
    """MenuItem (type 18): target, selected (1), active (0), highlighted (0), shortcut key (depth),
    command code (alignment). Layer 3 shows it while selected, in the highlight font while active."""
    base = container_body(box, kids, layer)
    return Obj(18, lambda w: (base(w), w.val(target), w.byte(1), w.byte(0), w.byte(0),
                              w.byte(depth), w.byte(action)))


def scroller(box, shown, items=None, extra=(), vertical=True, select=False):
    """Dialog (type 22), or Container (type 23, select=True): no arrow buttons, the view (its first
    child, clipped, holding shown), vertical, centred, item count and capacity, the items; a
    Container adds its start item (-1: none), skip-unselected and cyclic."""
    items = shown if items is None else items
    view = panel((0, 0, box[2], box[3]), shown, clip=True)
    base = container_body(box, [view] + list(extra))

    def body(w):
        base(w)
        w.val(None), w.val(None), w.val(view), w.byte(vertical), w.byte(0)
        w.int(len(items)), w.int(len(items))
        for i in items:
            w.val(i)
        if select:
            w.int(-1), w.byte(1), w.byte(0)
    return Obj(23 if select else 22, body)


def menu(box, entries, step=26, vertical=True, layer=3):
    """A selection list of labelled items, step pixels apart: entries are (label, command code)."""
    w, h = (box[2], step - 4) if vertical else (step - 4, box[3])
    items = [item((0, i * step, w, h) if vertical else (i * step, 0, w, h), [label((0, (h - 7) // 2, w, 9), t)],
                  a, layer) for i, (t, a) in enumerate(entries)]
    return scroller(box, items, vertical=vertical, select=True)


def softkey(right, txt, action):
    return item((160 if right else 0, H - 20, 80, 20), [label((4, 6, 72, 9), txt, align=2 if right else 0)],
                action)


def screen(kids, title=None, bg=0x102040):
    head = [tint((0, 0, W, H), bg)] + ([label((0, 20, W, 9), title, BRIGHT)] if title else [])
    return panel((0, 0, W, H), head + [k for k in kids if k is not None])


def marker():
    """The bar LevelScreen moves to the active item (parentView)."""
    return tint((20, 0, 200, 22), 0x305890)


def page(txt):
    return label((20, 60, 200, 0), txt, align=1, wrap=True)


# ---- texts: the language entries (slots 0 and 1 of each language share one body)

LABELS = ['Select', 'Back', 'Yes', 'No', 'OK', 'Play', 'Options', 'Help', 'About', 'More games',
          'Exit', 'Continue', 'Give up', 'Main menu', 'Music', 'Vibration', 'Hints', 'On', 'Off']
L = {t: text(t) for t in LABELS}
LANGUAGES = {'de': (0, 1), 'en': (60, 61), 'es': (62, 63), 'fr': (64, 65), 'it': (66, 67)}
for tag, ids in LANGUAGES.items():
    values = [text(tag)] + [L[t] for t in LABELS]
    for i in ids:
        ENTRIES[i] = values


def build():
    e = ENTRIES
    e[2] = [tint((70, 150, 100, 20), 0x808080)]  # loading box (GameStateManager.showDialog)
    e[3] = [FONT, BRIGHT, FONT]  # text styles: normal, highlighted, plain
    logo, icons = png(64, 32, [0x404040]), png(16, 8, [0x404040, 0xFFE040], lambda x, y: x >= 8)
    e[5] = [logo, Obj(8, lambda w: (w.val(shorts8([0, 0, 8, 8, 0, 0, 8, 8, 8, 0, 8, 8, 0, 0, 8, 8]), False),
                                    w.val(icons)))]  # shared art: logo, two-frame icon strip
    clip, zero = midi(), integer(0)
    e[18] = [clip, clip, clip, clip, zero, zero, zero, zero]  # menu music clips 0-3 and flags
    e[19] = [midi(), integer(0)]  # clip 4 (played by state 2) and its flag
    e[34] = [screen([image((88, 144, 64, 32), logo)], bg=0x000000), None, None]  # state 1 splash
    e[31] = [screen([image((88, 144, 64, 32), logo)], bg=0x203040), None, None]  # state 2 splash
    e[32] = [screen([label((0, 150, W, 9), 'Press any key')], 'SKATE'), None, None, timeline()]  # intro

    langs = [('English', 25), ('Deutsch', 28), ('Espanol', 26), ('Francais', 24), ('Italiano', 27)]
    names = {25: ('Select', 'Exit'), 28: ('OK', 'Ende'), 26: ('Elegir', 'Salir'),
             24: ('Choisir', 'Quitter'), 27: ('Scegli', 'Esci')}
    lst, mk, left, right = menu((20, 80, 200, 130), langs), marker(), softkey(0, 'Select', 14), softkey(1, 'Exit', 1)
    e[37] = [screen([mk, lst, left, right], 'Language'), left, right, lst, mk] + \
        [t for _, a in langs for t in names[a]]  # state 22: soft-key texts per item

    main = [('Play', 2), ('Options', 5), ('Help', 6), ('About', 7), ('More games', 23), ('Exit', 8)]
    lst, mk, left, right = menu((20, 70, 200, 160), [(L[t], a) for t, a in main]), marker(), \
        softkey(0, L['Select'], 14), softkey(1, L['Exit'], 8)
    e[49] = [screen([mk, lst, left, right], 'SKATE'), left, right, lst, mk]  # state 4 main menu

    # states 5, 6, 7, 9, 10, 11, 23: a question in two lines, Yes / No, fire chooses
    lst = menu((40, 200, 160, 22), [(L['Yes'], 9), (L['No'], 10)], step=80, vertical=False)
    one, two = label((0, 120, W, 9), ''), label((0, 140, W, 9), '')
    left, right = softkey(0, L['Select'], 14), softkey(1, L['No'], 10)
    questions = [('Exit', 'the game?'), ('Keep your', 'progress?'), ('Restart', 'this level?'),
                 ('Reset all', 'progress?'), ('Enable', 'sound?'), ('Visit more', 'games?'),
                 ('Quit to the', 'main menu?')]  # values 8-21: kinds 5, 9, 10, 7, 6, 23, 11
    e[50] = [screen([one, two, lst, left, right]), left, right, lst, lst, one, two, None] + \
        [t for q in questions for t in q]

    def switch():
        # the view shows one choice at a time; left and right turn it
        return menu((140, 0, 40, 26), [(L['On'], 0), (L['Off'], 0)], step=44, vertical=False, layer=0)
    rows = []
    for i, (t, a) in enumerate([('Music', 15), ('Vibration', 16), ('Hints', 17)]):
        s = switch()
        rows.append(item((0, i * 30, 200, 26), [label((0, 8, 100, 9), L[t], align=0), s], a, 21, s))
    lst, mk, left, right = scroller((20, 80, 200, 100), rows, select=True), marker(), \
        softkey(0, L['Select'], 14), softkey(1, L['Back'], 1)
    e[51] = [screen([mk, lst, left, right], 'Options'), left, right, lst, mk, L['Select']]  # state 12

    pages = []
    for i, (t, body) in enumerate([('Controls', 'Left and right steer, up jumps, fire does a trick. '
                                   'Left and right turn these pages.'),
                                  ('Goal', 'Land tricks to fill the board and open new levels.')]):
        words = label((0, 0, 200, 0), body, wrap=True)
        d = scroller((0, 20, 200, 180), [words])
        pages.append(item((i * 200, 0, 200, 200), [label((0, 0, 200, 9), t, BRIGHT), d], 0, 4, d))
    lst, right = scroller((20, 50, 200, 200), pages, vertical=False, select=True), softkey(1, L['Back'], 1)
    e[52] = [screen([lst, right], 'Help'), None, right, lst]  # state 13

    words = label((0, 0, 200, 0), 'Skate version %V', wrap=True)
    d, right = scroller((20, 100, 200, 100), [words]), softkey(1, L['Back'], 1)
    e[53] = [screen([d, right], 'About'), None, right, d, words, text('%V')]  # state 14

    # state 18 pause menu: the list's first child (its view) is the box LevelScreen sizes, the
    # second the text it places below
    pause = [('Continue', 13), ('Give up', 80), ('Options', 5), ('Help', 6), ('Main menu', 12)]
    items = [item((0, i * 23, 200, 19), [label((0, 5, 200, 9), L[t])], a) for i, (t, a) in enumerate(pause)]
    lst = scroller((20, 60, 200, 200), items, extra=[label((0, 150, 200, 9), 'Paused')], select=True)
    mk, left, right = marker(), softkey(0, L['Select'], 14), softkey(1, L['Back'], 13)
    e[54] = [screen([mk, lst, left, right]), left, right, lst, mk]

    def text_page(title, body, key, action):
        words, left = page(body), softkey(0, L[key], action)
        return [screen([words, left], title), left, None, words]
    e[56] = text_page('Hint', 'Land tricks to fill the board and open new levels.', 'Continue', 19)  # state 16
    e[59] = e[55] = text_page('Well done', 'Every trick is landed.', 'OK', 3)  # states 8, 19
    right = softkey(1, L['Back'], 1)
    e[58] = [screen([page('See more games on the web.'), right], 'More games'), None, right]  # state 17

    stars = [frames((i * 30, 0, 8, 8), e[5][1], 0) if i % 2 == 0 else label((i * 30, 0, 30, 9), '')
             for i in range(5)]
    d = scroller((80, 120, 140, 20), stars, items=[])
    left, right = softkey(0, L['OK'], 13), softkey(1, L['Back'], 1)
    e[57] = [screen([d, left, right], 'Result'), left, right, d, None, None, None, None,
             text('Retry'), text('Next')]  # states 20, 21: three icons, message on the left key

    bar = label((0, 0, 200, 0), 'SKATE\r\rCode, art and sound\rby the Skate team\r\rThanks for playing',
                wrap=True)
    box = panel((20, 60, 200, 200), [bar], clip=True)
    e[35] = [screen([box], 'Credits'), None, None, box, bar]  # state 15, then the app ends


def main():
    build()
    count = 68  # ids 0-59, plus languages 60-67
    for k in ENTRIES:
        ENTRIES[k] = [text(v) if isinstance(v, str) else v for v in ENTRIES[k]]
    bodies = [entry_bytes(i) for i in range(count)]
    head = Writer(None)
    head.short(count)
    at = 8 + len(head.b) + 4 * count  # two header ints, compact count, offsets
    offsets = {}
    for b in dict.fromkeys(bodies):  # equal entries share one body
        offsets[b] = at
        at += len(b)
    out = struct.pack('>ii', 0, at) + bytes(head.b) + b''.join(struct.pack('>i', offsets[b]) for b in bodies)
    out += b''.join(offsets)
    assert len(out) == at
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'game.0')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(out)
    print(path, len(out), 'bytes')


if __name__ == '__main__':
    main()
