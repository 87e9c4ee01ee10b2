#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources: the font, the English texts, blank
placeholder pictures and silent MIDI files. Run from the project root: python3 tools/make_data.py"""
import os, struct, zlib

OUT = 'src/main/resources'


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb=(128, 128, 128)):
    """A blank placeholder: one colour, w x h pixels."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# Font: ASCII 32..127, every glyph 5 pixels wide (plus one of spacing) and 7 high. BitmapFont
# places glyph i at the sum of the advances of glyphs 1..i-1 and starts a new row past the sheet
# width, so a 250-pixel sheet holds glyphs 0..50 in row 0 and 51..95 in row 1.
GLYPHS, ADVANCE, HEIGHT, SHEET_W = 96, 5, 7, 250
png('fs.png', SHEET_W, 2 * HEIGHT, (255, 255, 255))
write('fs.bin', bytes([GLYPHS, 0, 0, 2, HEIGHT, HEIGHT]) + bytes([ADVANCE] * GLYPHS))

TEXTS = [
    'resume', 'main menu', 'start', 'continue', 'new game', 'options', 'high scores',
    'how to play', 'credits', 'exit', 'sound', 'delete data', 'back', 'select', '',
    'yes', 'no', 'on', 'off',
    'find the way through each round to its exit.$r$rwalk with the arrows or with 1 3 7 9: the'
    ' map runs on the diagonals, so each key walks one of the four ways.$rtap a key for one step,'
    ' hold it to keep walking.$r$rfire or 5 talks to the people beside you, picks up items,'
    ' pushes and pulls blocks and attacks.$rpress fire again while attacking for a combo.$r$rhold'
    ' fire and let go to jump.$r$reach item found adds 100 to the score.$rlife comes back slowly'
    ' when you are not hit.',
    'the story', 'scroll', 'empty', '', 'paused', 'thanks for playing', 'ok',
    'start a new game over the saved one?', 'game over. try again?',
    'the city is in danger. find the way through each round and beat the enemy leader.',
    'exit the game?',
    'a small phone game.$r$rdesign$rthe game team$r$rprogramming$rthe game team$r$rart$rthe art'
    ' team$r$rsound$rthe sound team$r$rtesting$rthe test team$r$rthanks to everyone who played.',
    'keys:$r* select, # menu and back.', 'menu', 'result', 'items found', 'grade', 'total score',
    'you have fallen', 'delete saved data?', 'new high score!',
    'you made it here.', 'the enemy holds the road ahead.', 'talk to the people you meet.',
    'pick up what you find.', 'blocks can be pushed and pulled.', 'climb to reach high places.',
    'good luck.', 'this is the last stand.', 'the leader waits.', 'it is over.',
    'hero', 'guide', 'rival', 'leader', 'round',
]
assert len(TEXTS) == 56
write('English_utf.txt', b''.join(struct.pack('>H', len(t)) + t.encode() for t in TEXTS))

png('image/menu_ui/xmen3logo.png', 120, 50)
png('image/menu_ui/logo.png', 30, 6)
png('image/menu_ui/mf1.png', 176, 34)
for name in ('activision', 'logo_fox', 'marvel'):
    png('image/menu_ui/%s.png' % name, 100, 40)

# A format-0 MIDI file whose one track holds only its end.
track = b'\x00\xff\x2f\x00'
for name in ('attack', 'title', 'start', 'gun', 'end'):
    write('snd/%s.mid' % name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
          + b'MTrk' + struct.pack('>I', len(track)) + track)

# Sprites. A sheet's info (imginfo/*.dat) is its width, its entry count, then x, y, w, h of each
# entry; widths stay below 128, since they are read as signed bytes.
def sheet(name, w, h, entries, rgb):
    png('image/%s.png' % name, w, h, rgb)
    write('imginfo/%s.dat' % name.split('/')[-1], bytes([w, len(entries)]) + b''.join(bytes(e) for e in entries))


EFFECT = [(0, 0, 16, 16), (16, 0, 16, 16)]
sheet('effect/effect_all', 32, 16, EFFECT, (255, 255, 0))


def sprite(name, sets, rgb, hits={}, frames=4, blocks=2, eff=True, size=(12, 24), sheets=True):
    """A .cif file: set count, facing blocks, then per set its frame count and per frame its hit
    data (offsets) and, per facing block, a duration and its parts (x, y, sheet, entry). Every
    frame is one part, the sprite's whole body from entry 0 of its _ch sheet (sheet 2)."""
    w, h = size
    if eff and sheets:
        sheet('ch/%s_eff' % name, 32, 16, EFFECT, rgb)
    if sheets:
        sheet('ch/%s_ch' % name, w + 4, h, [(2, 0, w, h)], rgb)
    data = bytes([sets, blocks])
    for s in range(sets):
        data += bytes([frames])
        for f in range(frames):
            hit = hits.get(s % 7 if blocks == 1 else s, []) if f == 1 else []
            data += bytes([len(hit)]) + bytes(v & 0xFF for v in hit)
            data += bytes([1, 1, -w // 2 & 0xFF, -h & 0xFF, 2, 0]) * blocks
    write('sprite/%s.cif' % name, data)


# The hero: sets 0 to 13; frame 1 of the attack sets 3, 8, 9 and 10 carries range type, damage,
# knockback.
sprite('wol', 14, (0, 0, 255), {3: [1, 2, 1], 8: [1, 3, 1], 9: [2, 2, 2], 10: [1, 3, 1]})

# The enemies and allies of the rounds: sets 0 to 6 (idle, walk, hurt, two attacks whose frame 1
# carries shape, strength and effect, wind-up, special), five frames each.
ENEMY_HITS = {3: [1, 4, 0], 4: [1, 6, 1], 6: [1, 6, 1]}
sprite('storm', 7, (0, 160, 0), frames=5, eff=False)
sprite('mar', 7, (200, 0, 0), ENEMY_HITS, frames=5)
sprite('ami', 7, (230, 120, 0), ENEMY_HITS, frames=5)
sprite('sen', 7, (200, 0, 200), ENEMY_HITS, frames=5)
# The mid-round bosses, with the same sets; they attack often and reach the hero anywhere (15
# leaps next to it), and so hit lightly.
BOSS_HITS = {3: [1, 1, 0], 4: [1, 1, 1], 6: [1, 1, 1]}
sprite('death', 7, (90, 0, 0), BOSS_HITS, frames=5)
sprite('sam', 7, (0, 90, 90), BOSS_HITS, frames=5)
# The three parts of the final boss: one facing block of four times seven sets; 17 and 18 use the
# sheets of 16. The side parts' attack frames move their hit origin by offsets 4 and 5 (the x
# offset over 8, less 1, and the y offset over 4, plus 1, in cells) to the front of the body.
for name, origin in (('jason_right', (-24, 28)), ('jason_body', None), ('jason_left', (-24, 12))):
    hits = {k: [1, 2, v[2], 0] + list(origin) for k, v in ENEMY_HITS.items()} if origin else ENEMY_HITS
    sprite(name, 28, (60, 60, 60), hits, frames=5, blocks=1, size=(24, 40), sheets=name == 'jason_right')

# Map pictures: floor tiles (8 x 4, up to index 48 of map 0) and the object frames that
# TileMap.frameX, frameY, widths and heights cut out.
png('image/map/m_0.png', 64, 28, (70, 90, 70))
png('image/object/obj_share.png', 24, 32, (140, 100, 40))


def ev(kind, look, conds=(), a=(0, True), b=None, extra=None):
    """An event: valid while flag a[0] (and b[0]) equals a[1] (b[1]); of tile kind `kind`; drawn as
    `look`; `conds` are (type, arg, row): type 2 takes the key (4, fire), type 5 an enemy slot."""
    return dict(kind=kind, look=look, conds=conds, a=a, b=b, extra=extra)


def event_bytes(e):
    mask = (0x80 | (8 if e['a'][1] else 0)) if e['a'] else 0
    if e['b']:
        mask |= 0x40 | (4 if e['b'][1] else 0)
    out = bytes([mask]) + bytes(f[0] for f in (e['a'], e['b']) if f)
    out += bytes([e['kind'] << 4 | len(e['conds'])])
    if e['kind'] == 5:
        out += bytes([e['extra']])
    for kind, arg, row in e['conds']:
        out += bytes([kind]) + (bytes([arg]) if kind in (2, 5) else b'')
    return out


INVISIBLE = (0x00, 0xFF)                   # a map-tile look with no tile: draws nothing
def obj(frame):                            # an object frame of obj_share, centred on its point
    w, h = (14, 14, 10, 8, 7)[frame], (7, 7, 13, 21, 9)[frame]
    return (0x10, frame, 1 + w // 2, h + 1)
def tile(index):                           # a map tile drawn over its point's cell
    return (0x00, index, 4, 2)
def enemy(sprite_id):
    return (0x20, sprite_id)


# Shared event groups (x3_s42.evt), used by tiles with flag bit 0x80: a block walked into is
# pushed, a block fired at is pulled, an object walked into is climbed. Each round gives their
# command rows and looks.
SHARED = [[ev(2, None, [(1, None, 'push')])], [ev(2, None, [(2, 4, 'pull')])], [ev(3, None, [(1, None, 'climb')])]]
PUSH, PULL, CLIMB = 0, 1, 2
write('x3_s42.evt', bytes([len(SHARED)]) + b''.join(bytes([len(g)]) + b''.join(event_bytes(e) for e in g) for g in SHARED))


class Round:
    """A round on a band of the map seen as a square grid: a walks across it (RIGHT +1, LEFT -1),
    b along it (UP +1, DOWN -1). Point (a, b) is half-cell (a + b + ox, a - b + oy): even ones
    are a cell's corner (layer 2), odd ones its centre (layer 1). Every round is a 23 x 34 map
    whose band is 9 points across and 36 along, and gives the shared groups their rows and looks."""

    def __init__(self):
        self.w, self.h, self.size, self.origin = 23, 34, (9, 36), (2, 58)
        self.walls, self.entries, self.statics, self.groups, self.rows = set(), [], {}, [], []
        self.shared_rows = {'push': self.row((0x32,), END), 'pull': self.row((0x37,), END),
                            'climb': self.row((0x25,), END)}
        self.shared_looks = {PUSH: obj(2), PULL: obj(2), CLIMB: obj(4)}

    def half(self, a, b):
        return a + b + self.origin[0], a - b + self.origin[1]

    def point(self, a, b):
        hx, hy = self.half(a, b)
        return hx // 2, hy // 2, 1 if hx % 2 else 2

    def row(self, *cmds):
        self.rows.append(cmds)
        return len(self.rows) - 1

    def group(self, *events):
        self.groups.append(events)
        return len(self.groups) - 1

    def put(self, name, a, b, group, shared=False, is_enemy=False):
        self.entries.append((name, a, b, group, shared, is_enemy))

    def build(self):
        inside = lambda a, b: 0 <= a < self.size[0] and 0 <= b < self.size[1] and (a, b) not in self.walls
        cells = {}
        for name, a, b, group, shared, is_enemy in self.entries:
            x, y, layer = self.point(a, b)
            f = (0x80 if shared else 0) | (0x40 if layer == 1 else 0) | (1 if is_enemy else 0)
            cells.setdefault((x, y), []).append((name, f, group))
        order, data = [], b''
        for y in range(self.h):
            for x in range(self.w):
                attr, body = 0, b''
                for layer, hx, hy in ((2, 2 * x, 2 * y), (1, 2 * x + 1, 2 * y + 1)):
                    a, b = (hx + hy - self.origin[0] - self.origin[1]) // 2, (hx - hy - self.origin[0] + self.origin[1]) // 2
                    if not inside(a, b):
                        attr |= layer
                if attr != 3:
                    attr, body = attr | 0x80, bytes([0])
                if (x, y) in self.statics:
                    attr, body = attr | 0x10, body + bytes([self.statics[(x, y)]])
                    order.append(None)
                if (x, y) in cells:
                    attr, body = attr | 0x04, body + bytes([len(cells[(x, y)])])
                    for name, f, group in cells[(x, y)]:
                        body += bytes([f, group])
                        order.append(name)
                data += bytes([attr]) + body
        index = {name: i for i, name in enumerate(order) if name}
        enemies = sum(1 for e in self.entries if e[5])
        ref = lambda v: index[v] if isinstance(v, str) else v
        out = bytes(4) + bytes([len(self.groups)])
        out += b''.join(bytes([len(g)]) + b''.join(event_bytes(dict(e, conds=[(k, ref(v), r) for k, v, r in e['conds']]))
                                                   for e in g) for g in self.groups)
        out += bytes(self.shared_rows[r] for g in SHARED for e in g for k, v, r in e['conds'])
        out += bytes(r for g in self.groups for e in g for k, v, r in e['conds'])
        out += bytes([len(self.rows)])
        for cmds in self.rows:
            out += bytes([len(cmds)]) + b''.join(bytes(ref(v) & 0xFF for v in c) for c in cmds)
        out += bytes([self.w, self.h, len(self.statics), len(self.entries) - enemies, enemies]) + data
        looks = [[self.shared_looks[i]] for i in range(len(SHARED))] + [[e['look'] for e in g] for g in self.groups]
        for i, group in enumerate(looks):
            for look in group:
                look = (look[0] | (0x80 if i < len(SHARED) else 0),) + look[1:]
                out += bytes(v & 0xFF for v in look)
        return out


TEXT, END, NOP = 0x00, (0xC0,), (0x33,)
def flag(n, on=True):
    return (0x40 | on, n)
def stage_change(progress, x, y):
    return (0x80, progress, x, y)


def item(r, name, a, b, flag_no, remove=False):
    """An item: fired at, it sets its flag (+100) and vanishes (its event needs the flag unset)."""
    cmds = [flag(flag_no)] + ([(0x34, name)] if remove else []) + [END]
    r.put(name, a, b, r.group(ev(1, obj(0), [(2, 4, r.row(*cmds))], a=(flag_no, False))))


def skip(r, progress, *before):
    """The pause menu's cheat sets flag 130: the round then goes on to the next one."""
    r.group(ev(7, INVISIBLE, [(3, None, r.row(flag(130, False), *before, stage_change(progress, 1, 29)))], a=(130, True)))


def guarded_room(r, name, sprite_id, variant, b, gate_flag):
    """A room from row b + 1 to b + 6: its door on row b is a floor plate (on a cell's corner)
    that enemies cannot cross; the enemy in it opens the gate at (4, b + 7) when defeated."""
    door = 5 if b % 2 else 4
    r.walls |= {(a, b) for a in range(9) if a != door} | {(a, b + 7) for a in range(9) if a != 4}
    r.statics[r.point(door, b)[:2]] = 1
    r.put(name, 4, b + 4, r.group(ev(5, enemy(sprite_id), extra=0x30 | variant)), is_enemy=True)
    r.put(name + '_gate', 4, b + 7, r.group(ev(1, obj(1), [(5, name, r.row(flag(gate_flag), END))], a=(gate_flag, False))))


# Round 1: the hero starts at (1, 29), point (0, 0). Flags: 2 opening dialogue shown, 4 the way
# to the exit open, 131-133 items; 130 (the pause menu's cheat) skips the round.
r1 = Round()
r1.group(ev(7, INVISIBLE, [(3, None, r1.row(flag(2), (TEXT, 0), (TEXT, 1), (TEXT, 2), END))], a=(2, False)))
skip(r1, 1)
r1.walls.add((0, 6))
item(r1, 'item1', 1, 1, 131)
item(r1, 'item2', 8, 2, 132, remove=True)
item(r1, 'item3', 7, 12, 133)
r1.put('push', 2, 4, PUSH, shared=True)
r1.put('pull', 4, 4, PULL, shared=True)
r1.put('crate', 6, 4, CLIMB, shared=True)
talk = r1.row((TEXT, 3), (TEXT, 4), END)
r1.put('ally', 8, 6, r1.group(ev(5, enemy(5), extra=0x20)), is_enemy=True)
r1.put('talk', 7, 6, r1.group(ev(1, INVISIBLE, [(1, None, talk), (2, 4, talk)])))
r1.put('vault', 2, 8, r1.group(ev(3, obj(4), [(1, None, r1.row((0x25,), (0x26,), END))])))
r1.put('ladder', 6, 8, r1.group(ev(1, obj(3), [(1, None, r1.row((0x50,), END))])))
r1.put('slide', 0, 10, r1.group(ev(0, tile(1), [(0, None, r1.row((0x21, 3 << 6 | 3), END))])))
# The enemy that holds the way to the exit: its defeat opens the gate at (4, 20).
guarded_room(r1, 'guard', 10, 2, 13, 4)
r1.put('enemy11', 2, 28, r1.group(ev(5, enemy(11), extra=0x02)), is_enemy=True)
r1.put('enemy12', 6, 31, r1.group(ev(5, enemy(12), extra=0x01)), is_enemy=True)
r1.put('exit', 4, 34, r1.group(ev(0, tile(2), [(0, None, r1.row(NOP, stage_change(1, 1, 29)))])))
write('x3_s42_m0_0.x3', r1.build())


# Round 2 (progress 1): items 134-136, two enemies, the rooms of the two mid-round bosses (flags
# 5 and 6 open their gates), and the exit to the final round, which sets flag 1 so that the final
# round keeps the items found so far.
r2 = Round()
skip(r2, 11, flag(1))
item(r2, 'item4', 2, 3, 134)
item(r2, 'item5', 6, 5, 135)
item(r2, 'item6', 3, 30, 136)
r2.put('enemy10', 6, 8, r2.group(ev(5, enemy(10), extra=0x21)), is_enemy=True)
r2.put('enemy11', 2, 10, r2.group(ev(5, enemy(11), extra=0x03)), is_enemy=True)
guarded_room(r2, 'boss13', 13, 1, 13, 5)
guarded_room(r2, 'boss15', 15, 1, 22, 6)
r2.put('exit', 4, 33, r2.group(ev(0, tile(2), [(0, None, r2.row(flag(1), stage_change(11, 1, 29)))])))
write('x3_s42_m0_1.x3', r2.build())


# The final round (progress 11): its dialogue lines are texts 48 to 50, and flag 8 marks its opening
# as shown (flag 2, round 1's, is still set here). The three parts of the boss are the first
# enemies in reading order, 16 then 17 then 18; the body is hit at (6, 22), three cells left of and
# five below its own (GameEngine.restoreEnemies, Hero.attackNearby). Its defeat sets flag 7, which
# starts the closing line and the result.
r3 = Round()
r3.group(ev(7, INVISIBLE, [(3, None, r3.row(flag(8), (TEXT, 0), (TEXT, 1), END))], a=(8, False)))
r3.group(ev(7, INVISIBLE, [(3, None, r3.row((TEXT, 2), (0x22,), (0xF5,)))], a=(7, True)))
item(r3, 'item7', 2, 3, 137)
item(r3, 'item8', 1, 8, 138)
item(r3, 'item9', 3, 15, 139)
r3.put('right', 2, 32, r3.group(ev(5, enemy(16), extra=0x31)), is_enemy=True)
r3.put('body', 4, 30, r3.group(ev(5, enemy(17), extra=0x31, conds=[(5, 'body', r3.row(flag(7), END))])), is_enemy=True)
r3.put('left', 6, 28, r3.group(ev(5, enemy(18), extra=0x31)), is_enemy=True)
write('x3_s42_m0_3.x3', r3.build())
