#!/usr/bin/env python3
"""Writes the game's resource pack, src/main/resources/game.0, in the format that ResourceStream,
LevelLoader and ValueReader read: int block size (0: one block), int total length, a compact
count, count int entry offsets, then the entries. Art is a blank placeholder, sounds are short
MIDI clips and texts are plain labels: the plainest pack that lets every screen open.

    python3 tools/makepack.py
"""
import os
import struct
import zlib


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v if v < 128 else v - 256)

    def int(self, v):
        self.b += struct.pack('>i', v)

    def short(self, v):
        # Compact short: 7 bits a byte, low bit set where another byte follows (ValueReader).
        v = int(v)
        if -64 <= v < 64:
            self.b.append((v << 1) & 0xFE)
        elif -8192 <= v < 8192:
            self.b.append(((v & 0x7F) << 1 | 1) & 0xFF)
            self.b.append(((v >> 7) << 1) & 0xFE)
        else:
            self.b.append(((v & 0x7F) << 1 | 1) & 0xFF)
            self.b.append((((v >> 7) & 0x7F) << 1 | 1) & 0xFF)
            self.b.append(((v >> 14) << 1) & 0xFE)

    def raw(self, data):
        self.b += data


class Ref:
    """A back-reference to a value read before: ('child', entry, index) or ('own', object)."""
    def __init__(self, target):
        self.target = target


class Obj:
    """A new object of one ValueReader type; body(out, entry) writes what its reader reads."""
    def __init__(self, type_, body):
        self.type = type_
        self.body = body


class Entry:
    def __init__(self, eid, values, children=()):
        self.id = eid
        self.values = values
        self.children = list(children)
        self.count = 0
        self.numbers = {}

    def value(self, out, v, typed=True):
        if v is None:
            out.short(1)
        elif isinstance(v, Ref):
            out.short(2 + self.ref_index(v.target))
        else:
            if not isinstance(v, Obj):
                v = auto(v)
            out.short(0)
            if typed:
                out.byte(v.type)
            self.numbers[id(v)] = self.count
            self.count += 1
            v.body(out, self)

    def ref_index(self, target):
        base = 0
        for c in self.children:
            entry = ENTRIES[c]
            for i, v in enumerate(entry.values):
                if v is target:
                    return base + i
            base += len(entry.values)
        return base + self.numbers[id(target)]

    def write(self):
        body = Out()
        for v in self.values:
            self.value(body, v)
        out = Out()
        out.byte(0)
        out.int(0)
        out.int(len(self.values))
        out.int(self.count)
        out.raw(body.b)
        return bytes(out.b)


def auto(v):
    if isinstance(v, str):
        return text(v)
    if isinstance(v, bool):
        return Obj(-2, lambda o, e: o.byte(1 if v else 0))
    if isinstance(v, int):
        return Obj(10, lambda o, e: o.int(v))
    raise TypeError(v)


def text(s):
    data = s.encode('latin-1')
    return Obj(1, lambda o, e: (o.short(len(data)), o.raw(data)))


def short_value(v):
    return Obj(-4, lambda o, e: o.short(v))


def byte_value(v):
    return Obj(-3, lambda o, e: o.byte(v))


def shorts(values):
    return Obj(16, lambda o, e: (o.short(len(values)), [o.short(x) for x in values]))


def table(values):
    return Obj(11, lambda o, e: (o.int(len(values)), [o.int(x) for x in values]))
