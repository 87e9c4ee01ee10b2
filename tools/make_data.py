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


def sprite(name, sets, rgb, hits={}, frames=4, blocks=2, eff=True, size=(12, 24)):
    """A .cif file: set count, facing blocks, then per set its frame count and per frame its hit
    data (offsets) and, per facing block, a duration and its parts (x, y, sheet, entry). Every
    frame is one part, the sprite's whole body from entry 0 of its _ch sheet (sheet 2)."""
    w, h = size
    if eff:
        sheet('ch/%s_eff' % name, 32, 16, EFFECT, rgb)
    sheet('ch/%s_ch' % name, w + 4, h, [(2, 0, w, h)], rgb)
    data = bytes([sets, blocks])
    for s in range(sets):
        data += bytes([frames])
        for f in range(frames):
            hit = hits.get(s, [])
            data += bytes([len(hit)]) + bytes(v & 0xFF for v in hit)
            data += bytes([1, 1, -w // 2 & 0xFF, -h & 0xFF, 2, 0]) * blocks
    write('sprite/%s.cif' % name, data)


# The hero: sets 0 to 13; the attack sets 3, 8, 9 and 10 carry range type, damage, knockback.
sprite('wol', 14, (0, 0, 255), {3: [1, 4, 1], 8: [1, 6, 1], 9: [2, 8, 2], 10: [1, 5, 1]})
