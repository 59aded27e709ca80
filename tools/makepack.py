#!/usr/bin/env python3
"""Writes the game's resource pack, src/main/resources/game.0, in the format that ResourceStream,
LevelLoader and ValueReader read: int block size (0: one block), int total length, a compact
count, count int entry offsets, then the entries. Art is a blank placeholder, sounds are short
MIDI clips and texts are plain labels: the plainest pack that lets the start and the menus open
and a run be played (one stage: a short track and a few goals).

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


def timeline(kids=(), ranges=()):
    """RangeListenerSet (type 21): Group (position, halted, scale 1.0, kids), then a time window
    (start, length) per kid."""
    return Obj(21, lambda w: (w.int(0), w.byte(1), w.int(0x10000), w.int(len(kids)), [w.val(k) for k in kids],
                              w.short(len(ranges)), [w.short(r) for r in ranges]))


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
    for v in box[:4]:
        w.short(v)
    w.byte(visible and (len(box) < 5 or box[4]))  # a fifth value 0 starts the widget hidden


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
    items = [item((0, i * step, w, h) if vertical else (i * step, 0, w, h),
                  [label((0, (h - 7) // 2, w, 9), t)], a, layer) for i, (t, a) in enumerate(entries)]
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
    lst, mk = menu((20, 80, 200, 130), langs), marker()
    left, right = softkey(0, 'Select', 14), softkey(1, 'Exit', 1)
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
    rows.append(item((0, 90, 200, 26), [label((0, 8, 200, 9), 'Reset progress', align=0)], 11, 21))  # state 7
    lst, mk, left, right = scroller((20, 80, 200, 120), rows, select=True), marker(), \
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
    pause = [('Continue', 13), ('Give up', 80), ('Options', 5), ('Help', 6), ('Main menu', 12), ('Restart', 18)]
    items = [item((0, i * 23, 200, 19), [label((0, 5, 200, 9), L.get(t, t))], a) for i, (t, a) in enumerate(pause)]
    lst = scroller((20, 60, 200, 200), items, extra=[label((0, 150, 200, 9), 'Paused')], select=True)
    mk, left, right = marker(), softkey(0, L['Select'], 14), softkey(1, L['Back'], 13)
    e[54] = [screen([mk, lst, left, right]), left, right, lst, mk]

    def text_page(title, body, key, action):
        words, left = page(body), softkey(0, L[key], action)
        return [screen([words, left], title), left, None, words]
    # state 16: the hint page before play
    e[56] = text_page('Hint', 'Land tricks to fill the board and open new levels.', 'Continue', 19)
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

# ---- a run (helper R): the play screen (36), its texts (1), goals (20), the skater (27) and stage 3
# (theme 10, scene 41). Indices as BattleScreen, CommandHandler and MoveController read them.

def table(values):
    """DataTable (type 11): int count, ints."""
    return Obj(11, lambda w: (w.int(len(values)), [w.int(v) for v in values]))


def group(halted=True):
    """Group (type 14): position, halted, scale 1.0, no children."""
    return Obj(14, lambda w: (w.int(0), w.byte(halted), w.int(0x10000), w.int(0)))


def keys(target, command, times, values):
    """Animator2 (type 15): target, command, 1 (values are absolute), then its key table (type 16):
    key count, one value a key, values as shorts, no wrap, no cached key, the times, the values."""
    data = [len(times), 1, 2, 0, 0, 0, -1] + list(times) + list(values)
    table16 = Obj(16, lambda w: (w.short(len(data)), [w.short(v) for v in data]))
    return Obj(15, lambda w: (w.val(target), w.int(command), w.byte(1), w.val(table16, False)))


def strip(box, colour):
    """SpriteRenderer (type 8): one frame drawing a plain box-sized image at box's offset."""
    x, y, wd, ht = box
    return Obj(8, lambda w: (w.val(shorts8([0, 0, wd, ht, x, y, wd, ht]), False), w.val(png(wd, ht, [colour]))))


def run_texts():
    """The texts the play screen reads from entry 1, in each language; P's labels move past them."""
    goals = [('Jump', 'Press fire to jump.'), ('Air trick', 'Jump, then press fire, left or right in the air.'),
             ('Score 10', 'Land a trick and roll on to bank 10 points.'),
             ('Grind', 'Jump onto the rail and ride it to its end.'),
             ('Quick jump', 'Jump, and reach the end within 20 seconds.'),
             ('Collect', 'Jump for the yellow block after the rail.')] + [('Jump', 'Press fire to jump.')] * 18
    t = [''] * 159
    t[12:16] = ['Park', 'Street', 'Pool', 'Ramp']  # slot names
    for i, (name, how) in enumerate(goals):
        t[17 + i], t[42 + i], t[67 + i] = name, how, name + ' done!'
    for r in range(6):
        t[92 + r], t[99 + r] = 'Run over. Try again?', 'Row %d complete!' % (r + 1)
        t[106 + r], t[113 + r] = 'Pick a goal, then ride to the end.', 'Row %d' % (r + 1)
    t[120:131] = ['Stage %d' % s for s in range(11)]
    t[131:141] = ['', 'Manual', 'Grind', 'Slide', 'Smith', 'Nosegrind', 'Kickflip', 'Heelflip', 'Shove-it',
                  'Crash!']  # by phase
    t[152:159] = ['Nice', 'Good', 'Great', 'Super', 'Mega', 'Insane', ' combo']
    for _, second in LANGUAGES.values():
        old = ENTRIES[second]
        ENTRIES[second] = old[:12] + [text(s) for s in t[12:]] + old[12:]


def build_run():
    e = ENTRIES
    run_texts()
    hid = lambda box: tuple(box) + (0,)  # a box that starts hidden
    v = {}  # entry 36 by index

    # root (0): the scene viewport (3), HUD over the scene (81), soft keys (1, 2)
    v[54], v[53] = label((4, 4, 100, 9), '0', align=0), label((0, 18, W, 9), '')  # score, messages
    v[85] = label((0, 0, 56, 9), '')
    v[84] = panel(hid((180, 4, 56, 9)), [v[85]])  # time-limit clock
    v[49] = panel(hid((20, 286, 200, 4)), [tint((0, 0, 200, 4), 0x404040)])  # bonus bars
    v[50] = panel(hid((20, 286, 200, 4)), [tint((0, 0, 200, 4), 0xFF8000)])
    v[56] = panel((20, 292, 0, 4), [tint((0, 0, 200, 4), 0xFFE040)], clip=True)  # energy
    arrow = png(24, 8, [0xFFFFFF])
    v[82], v[83] = image(hid((0, 0, 24, 8)), arrow), image(hid((0, 0, 24, 8)), arrow)  # trick timing

    def line(y):
        return panel((0, y, W, 16), [tint((0, 0, W, 16), 0x000000), label((0, 4, W, 9), '')])
    v[73], v[74] = panel(hid((0, 0, W, 16)), [line(0)]), panel(hid((0, 0, W, 34)), [line(18), line(0)])
    v[81] = panel((0, 0, W, 300), [v[54], v[53], v[84], v[49], v[50], v[56], v[82], v[83], v[73], v[74]])
    v[3], v[6], v[4] = panel((0, 0, W, 300), []), panel((0, 0, W, 0), []), image(hid((0, 0, W, 300)), None)
    v[1], v[2] = softkey(0, '', 0), softkey(1, 'Pause', 4)
    v[0] = panel((0, 0, W, H), [v[3], tint((0, 300, W, 20), 0x000000), v[6], v[81], v[4], v[1], v[2]])

    # popups: frame (11) with titles (17, 18) and slot pictures (42-45); text (13, text 19), goal
    # list (14: labels 25-28, marks 29-32, cursor 20), row list (15, cursor 21), yes/no (16)
    v[17], v[18] = label((0, 6, W, 9), '', BRIGHT), label((0, 20, W, 9), '')
    for i, c in enumerate((0x40C040, 0xC04040, 0x4040C0, 0xC0C040)):
        v[42 + i] = image((8, 4, 16, 16), png(16, 16, [c]))
    v[11] = panel((0, 40, W, 240), [tint((0, 0, W, 240), 0x202840), v[17], v[18]] + [v[42 + i] for i in range(4)])
    v[12] = panel((0, 0, 0, 0), [])
    v[19] = label((0, 0, 200, 0), '', wrap=True)
    v[13] = panel((10, 40, 220, 160), [scroller((0, 0, 220, 160), [v[19]])])

    def chooser(actions, names, cursor, extra=()):
        labels = [label((12, 5, 170, 9), t, align=0) for t in names]
        items = [item((0, i * 20, 200, 18), [labels[i]], a, layer=17) for i, a in enumerate(actions)]
        box = (20, 40, 200, 20 * len(actions))
        lst = scroller((0, 0) + box[2:], [cursor] + list(extra) + items, items, select=True)
        return panel(box, [lst]), labels
    v[20], v[21] = tint((0, 0, 4, 18), 0xFFE040), tint((0, 0, 4, 18), 0xFFE040)
    for i in range(4):
        v[29 + i] = frames((188, 5 + 20 * i, 8, 8), e[5][1], 0)
    v[14], labels = chooser([60, 60, 60, 60, 71], ['', '', '', '', 'Back'], v[20], [v[29 + i] for i in range(4)])
    for i in range(4):
        v[25 + i] = labels[i]
    v[15], _ = chooser([73] * 6, ['Row %d' % r for r in range(1, 7)], v[21])
    v[22] = label((0, 0, 200, 0), '', wrap=True)
    v[23], v[24] = [item((x, 90, 96, 18), [label((0, 5, 96, 9), t)], 0, layer=17)
                    for x, t in ((0, 'Yes'), (104, 'No'))]
    ask = scroller((0, 0, 200, 80), [v[22]])
    view = panel((0, 0, 200, 110), [v[23], v[24]], clip=True)
    body = container_body((20, 40, 200, 110), [ask, view])
    v[16] = Obj(23, lambda w: (body(w), w.val(None), w.val(None), w.val(view), w.byte(0), w.byte(0),
                               w.int(2), w.int(2), w.val(v[23]), w.val(v[24]), w.int(-1), w.byte(1), w.byte(0)))

    for i, s in [(7, 'Pause'), (8, 'Go'), (9, 'Jump'), (10, 'Start'), (33, 'OK'), (34, 'Select'), (35, 'Back'),
                 (36, 'Go'), (37, 'Drop the goal you are on?'), (40, 'Back'), (41, 'Rows'), (55, ' x '),
                 (61, ' done'), (62, ' hit'), (63, '/'), (64, ' points'), (75, 'New record!'),
                 (76, 'Best combo'), (77, 'Best score'), (80, 'Goal done!')]:
        v[i] = text(s)
    for i in (46, 47, 48, 51, 52):
        v[i] = group()
    v[65] = table([2, 4, 6, 8, 10, 12])  # combo thresholds
    v[78], v[79] = [timeline([keys(p, 5, (0, 2000), (1, 0))], (0, 2100)) for p in (v[73], v[74])]  # show 2 s
    e[36] = [v.get(i) for i in range(86)]

    # goals (20): row 0 = jump, air trick (phase 6-8), score 10, grind (phase 2-5); row 1 starts with a
    # jump within 20 s and a block to collect (area 7: lane 0, scene layer 1 item 6, x, y, width,
    # height, no points); the others jump. All on stage 3. Row 0 ends in the result screen.
    u = lambda x: int(x * 65536)
    goals = [1, 3, 0, 0, 0, 0,  1, 3, 0, 0, 10, 0,  1, 3, 0, 0, 3, 10, 0,  1, 3, 0, 0, 9, 0,
             1, 3, 20000, 0, 0, 0,  1, 3, 0, 0, 7, 0, 6, u(10), u(0.6), u(0.5), u(0.5), 0, 0]
    goals += [1, 3, 0, 0, 0, 0] * 18
    e[20] = [table(goals), table([0, 1, 2, 3, 0, 1]), table([1, 0, 0, 0, 0, 0])]

    # skater (27): 16x40 box, six plain body tiles, shadow, six still tracks, sixteen frame tables
    parts = [((5, 0, 6, 6), 0xF0C090), ((3, 6, 10, 9), 0xD03030), ((4, 15, 8, 8), 0x3040A0),
             ((-1, 23, 18, 3), 0x704020), ((1, 26, 3, 2), 0x202020), ((12, 26, 3, 2), 0x202020)]
    still = [1, 1, 2, 0, 0, 0, -1, 0, 0]
    e[27] = [panel((0, 0, 16, 40), []), group(False)] + [strip(b, c) for b, c in parts] + \
        [image((0, 0, 16, 3), png(16, 3, [0x303030]))] + [keys(None, 7, (0,), (0,)) for _ in range(6)] + \
        [Obj(16, lambda w: (w.short(len(still)), [w.short(x) for x in still])) for _ in range(16)]

    # stage 3: theme 10 (ground y, track, layer sizes) and scene 41; 1.0 (65536) is 44 px
    track = [1, 6, 2, 0,                       # one lane: 6 areas, 2 level steps, from x 0
             2, u(6), 0x40, u(3), u(0.5),      # flat, rail 0.5 high
             2, u(5), 8, u(2), 0x404, u(2),    # flat, ramp up, level up by the ramp's rise
             2, u(4), 0x404, -u(2), 2, u(8),   # platform, level back down (a drop), flat to the end
             0, 0]                             # start on lane 0 at x 0
    e[10] = [integer(250), table(track), table([2, 2, 7])]
    g = 252  # ground top on screen
    back = [tint((0, 0, 1240, 300), 0x6090C0), tint((0, g, 1240, 48), 0x507040)]  # layer 0: sky, ground
    lane = [tint((264, g - 22, 132, 3), 0xE0E0E0), tint((704, g - 32, 176, 32), 0x909090)] + \
        [tint((616 + 22 * i, g - 8 * i - 8, 22, 8 * i + 8), 0x909090) for i in range(4)] + \
        [tint((440, g - 48, 22, 22), 0xFFE040)]  # layer 1: rail, platform, ramp steps, the block to collect
    e[41] = [panel((0, 0, 1240, 300), back + lane)]


def main():
    build()
    build_run()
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
    path = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '../src/main/resources/game.0'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(out)
    print(path, len(out), 'bytes')


if __name__ == '__main__':
    main()
