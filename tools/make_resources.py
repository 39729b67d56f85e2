#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (Python standard library only).

Run from the repository root:  python3 tools/make_resources.py
Output is deterministic, so re-running it leaves the committed files unchanged.
Formats follow the loaders: ResourceLoader (/Anim.data, /Animimage.data, /map.data),
DialogLoader (/dialogs), QuestReader (/quests); all big-endian (DataInputStream).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images
def png(w, h, cell=None, fill=(64, 64, 64), line=(255, 255, 255)):
    """Palette PNG: flat fill with a 1-px outline around every cell (the whole image if cell is None)."""
    cw, ch = cell or (w, h)
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            row.append(2 if x % cw in (0, cw - 1) or y % ch in (0, ch - 1) else 1)
        rows.append(bytes(row))

    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes((0, 0, 0) + fill + line)) + chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
            + chunk(b'IEND', b''))


GREY, DARK, BLUE = (90, 90, 110), (30, 30, 50), (40, 60, 120)
# path: (width, height, cell or None, fill); sizes follow how the code cuts each image (GUIDE 6.1)
IMAGES = {
    '/JJ3_arrows01.png': (144, 12, (12, 12), GREY),        # soft keys: 12-px column per key id 0..11
    '/JJ3_loding_small.png': (160, 20, (20, 20), GREY),    # 8 loading frames of 20x20
    '/logo176.png': (120, 60, None, BLUE), '/logo0.png': (120, 60, None, BLUE),
    '/menu_back.png': (10, 64, None, GREY),               # tiled as 10-px strips
    '/menu.png': (240, 320, None, DARK),
    '/JJ3_menu_black.png': (160, 24, None, GREY),         # cursor bar, width > 66
    '/JJ3_menu_black_arrow.png': (16, 10, (8, 10), GREY),  # two halves
    '/menu_DX.png': (448, 32, (32, 32), GREY),            # 14 frames
    '/JJ3_menu_black_1.png': (160, 24, None, GREY),
    '/JJ3_menu_caption_A.png': (240, 40, None, BLUE),
    '/JJ3_statusBar_F.png': (24, 12, (12, 12), GREY),     # two halves
    '/JJ3_missionUI.png': (240, 140, None, BLUE),         # mission map drawn at (0,45)
    '/JJ3_statusBar_J.png': (16, 8, (8, 8), GREY),        # two halves
    '/JJ3_arrows03.png': (16, 12, (8, 12), GREY),         # two halves
    '/JJ3_menu_black_2.png': (150, 20, None, GREY),
    '/JJ3_menu_caption_A00.png': (240, 40, None, BLUE),
    '/JJ3FP.png': (200, 160, None, BLUE),
    '/scren_line.png': (240, 8, None, GREY),
    '/font_1.png': (80, 8, (8, 8), GREY),
    '/JJ3_modeUI_A.png': (240, 36, None, DARK),           # bottom HUD bar
    '/JJ3_modeUI_B.png': (120, 49, None, (200, 40, 40)),  # HUD bars/icons, regions up to 120x49
    '/face.png': (24, 24, None, (200, 160, 120)),
    '/JJ3_statusBar_A.png': (48, 48, (16, 16), GREY),     # 16x16 frame tiles 0..8
    '/JJ3_mun_1.png': (70, 7, (7, 7), (220, 220, 220)),   # digits 0..9, 7x7
    '/JJ3_mun_2.png': (66, 7, None, (220, 220, 220)),     # icons at x 0, 7, 42 (7 wide), 49 (17 wide)
    '/gameover.png': (120, 40, None, BLUE),
    '/JJ3_statusBar_B.png': (48, 40, None, GREY),
    '/JJ3_statusBar_C.png': (47, 66, (47, 11), GREY),     # 47x11 cells 0..5
    '/JJ3_statusBar_D.png': (60, 10, None, (40, 160, 40)),
    '/JJ3_statusBar_E.png': (112, 14, (14, 14), GREY),    # 14x14 cells 0..7
    '/JJ3_statusBar_G.png': (60, 12, (12, 12), GREY),     # 5 frames
    '/JJ3_statusBar_H.png': (14, 32, (14, 8), GREY),      # 4 vertical quarters
    '/JJ3_statusBar_I.png': (16, 16, None, GREY),
    '/JJ3_playFire.png': (128, 16, (16, 16), (230, 120, 30)),  # region (32,0,16,16); shot frames 0..7, 16x16
    '/green_number_m.png': (100, 14, (10, 14), (40, 200, 40)),  # 10 digit cells
    '/JJ3_modeUI_C.png': (240, 14, None, DARK),           # top HUD bar
    '/JJ3_menu_caption_E.png': (40, 16, None, (230, 120, 30)),
    '/JJ3_superFire.png': (16, 12, None, (230, 120, 30)),
    '/sanjiao.png': (16, 8, (8, 8), (240, 240, 240)),     # up / down halves
}
for i in range(4):
    IMAGES['/scren_%d.png' % i] = (240, 120, None, BLUE)  # story pages
# map sheets, 24x24 cells: first sheet ground, second walls, third overlay (MapLogic.changeScene)
for n in (0, 4, 7, 13, 16, 19):
    IMAGES['/map%d.png' % n] = (96, 48, (24, 24), (60, 110, 60))
for n in (1, 5, 9, 11, 14, 17, 20):
    IMAGES['/map%d.png' % n] = (96, 48, (24, 24), (120, 90, 60))
for n in (2, 6, 8, 10, 15, 18, 21):
    IMAGES['/map%d.png' % n] = (96, 48, (24, 24), (90, 90, 90))

# ------------------------------------------------------- animations
# image-region groups: [(width, height)] per region, laid out left to right in /AnimN.png
GROUPS = [[(24, 24)] for _ in range(23)]
GROUPS[0] = [(20, 28)]   # player
GROUPS[1] = [(16, 16)]   # items
GROUPS[2] = [(8, 8)]     # shots
GROUPS[3] = [(24, 24)]   # effects
GROUPS[4] = [(24, 24)]   # decorations
GROUPS[5] = [(64, 32)]   # menu
GROUPS[6] = [(20, 30)]   # enemies (GameText.monsterStats animation ids 27-44)
GROUPS[7] = [(48, 56)]   # boss (animation 37)
GROUPS[17] = [(48, 48)]  # bomb run (PC.dropBomb reads /Anim17.png's size)
GROUP_FILL = {0: (40, 90, 220), 1: (230, 210, 40), 2: (230, 40, 40), 3: (240, 140, 30), 4: (150, 60, 170),
              6: (160, 30, 30), 7: (110, 0, 0)}


def group_of(anim):
    """Image group per animation id (GUIDE 6.5 ranges, enemies per GameText); other ids use the player group."""
    if anim in (20, 21, 22, 23, 24, 25, 26, 45, 68, 69, 70, 71, 72, 73):
        return 1
    if anim in (47, 48, 50, 51, 52, 53, 82, 83, 86, 87, 88, 90, 93, 94):
        return 2
    if anim in (46, 55, 66, 67, 74, 75, 76, 81, 91, 92):
        return 3
    if 97 <= anim <= 101:
        return 4
    if anim == 102:
        return 5
    if anim == 37:
        return 7
    if 27 <= anim <= 44:
        return 6
    return 0


for g, regions in enumerate(GROUPS):
    IMAGES['/Anim%d.png' % g] = (sum(w for w, h in regions), max(h for w, h in regions),
                                 None if len(regions) == 1 else regions[0], GROUP_FILL.get(g, GREY))


def anim_data():
    out = struct.pack('>i', 103)
    for a in range(103):
        g = group_of(a)
        w, h = GROUPS[g][0]
        # one frame, duration 10, one element centred on the origin (125,115), region 0
        out += struct.pack('>iibb', 0, 0, 1, g) + struct.pack('>bbBBbB', 10, 1, 125 - w // 2, 115 - h // 2, 0, 0)
    return out


def anim_image_data():
    out = struct.pack('>i', len(GROUPS))
    for regions in GROUPS:
        out += struct.pack('>iiB', 0, 0, len(regions))
        x = 0
        for w, h in regions:
            out += struct.pack('>BBBB', x, 0, w, h)   # left, top, width, height
            x += w
    return out


# ------------------------------------------------------------- maps
ROWS, COLS = 16, 13          # MapLogic needs cols >= 11, rows >= 13
START = (12, 6)              # layer-4 marker 25
# layer 3: item codes 0-10 (item id through MapLogic.itemTypes), monster codes 12-22 (GameText.monsterStats column code-12)
HEAL = {(8, 3): 0}                                 # item 4 heals, on every stage
GRUNTS = {(3, 9): 12, (3, 3): 12, (7, 10): 12}     # stages 0-8: three of column 0, the quest counts them
SPAWNS = {s: GRUNTS for s in range(9)}
SPAWNS.update({9: {(3, 6): 12}, 10: {(3, 6): 12}, 11: {(3, 9): 12}})   # the boss; the prologue's one recruit
# weapon items, one per stage at (10, 10): code 4 rifle (item 2), 5 machine gun (3), 3 mines (0), 6 lock-on rocket (1)
WEAPONS = {11: 4, 0: 5, 1: 3, 3: 6}


def stage(sid):
    ground = [[1] * COLS for _ in range(ROWS)]          # 1 is walkable on every stage (PC.isWalkable)
    walls = [[0 if r in (0, ROWS - 1) or c in (0, COLS - 1) else -1 for c in range(COLS)] for r in range(ROWS)]
    for c in (2, 3, 4):
        walls[5][c] = 0                                  # a short inner wall
    overlay = [[-1] * COLS for _ in range(ROWS)]
    spawns = [[-1] * COLS for _ in range(ROWS)]
    for (r, c), code in list(HEAL.items()) + list(SPAWNS[sid].items()):
        spawns[r][c] = code
    if sid in WEAPONS:
        spawns[10][10] = WEAPONS[sid]
    markers = [[-1] * COLS for _ in range(ROWS)]
    markers[START[0]][START[1]] = 25
    return [ground, walls, overlay, spawns, markers]


def map_data():
    stages = [stage(s) for s in range(12)]
    out = struct.pack('>i', len(stages))
    for layers in stages:
        out += struct.pack('>iibbb', COLS, ROWS, len(layers), ROWS, COLS)
    for layers in stages:
        for layer in layers:
            out += struct.pack('>b', 0) + b''.join(struct.pack('>%db' % COLS, *row) for row in layer)
    return out


# ---------------------------------------------------- dialogs, quests
DIALOGS = [   # rows shown by QuestManager through showMessage(row), 2 steps each
    ['敌营已被攻破！/n快撤离！', ''],            # 0 prologue done
    ['区域已肃清，/n前往下一个区域。', ''],      # 1 stage cleared
    ['炸弹已安放！/n快离开红框区域！', ''],      # 2 bomb planted (stage 2)
]


def dialogs():
    out = struct.pack('>i', len(DIALOGS))
    for row in DIALOGS:
        out += struct.pack('>b', len(row))
        for line in row:
            b = line.encode('utf-8')
            out += struct.pack('>h', len(b)) + b
    return out


# QuestReader tables: flags rows of 5 u8, definition rows of 5 bytes, step rows of 6 bytes
# (rows agreed with QuestManager; see its notes)
QUEST_FLAGS = []
# one row per quest id: (stage, kind, a, b, c); stage -1 never fires; kind 5 = kills of type a >= b, 1 = item/zone
QUEST_DEFS = ([(-1, 0, 0, 0, 0)] * 7 + [(11, 5, 0, 1, 0)]         # 7: prologue, one kill on stage 11
              + [(s, 5, 0, len(GRUNTS), 0) for s in range(9)]    # 8+s: every grunt of stage s killed
              + [(2, 1, 0, 1, 0)])                               # 17: fire in the stage-2 zone
# action rows in order: (questId, op, p1, p2, p3, p4); op 1 message p1, 2 load stage p1 at marker p2, 3 ending p1
QUEST_STEPS = ([(7, 1, 0, 0, 0, 0), (7, 3, 2, 0, 0, 0)]
               + [r for s in range(9) for r in ((8 + s, 1, 1, 0, 0, 0), (8 + s, 2, s + 1, 25, 0, 0))]
               + [(17, 1, 2, 0, 0, 0), (17, 3, 0, 0, 0, 0)])
QUEST_HEADER = (0, 0, 0, 0, 0, 0)   # flags.amount, flags.cost, definitions.height, .depth, steps.height, steps.count


def quests():
    a, c, dh, dd, sh, sc = QUEST_HEADER
    out = struct.pack('>9i', len(QUEST_FLAGS), len(QUEST_DEFS), len(QUEST_STEPS), a, c, dh, dd, sh, sc)
    for rows, n in ((QUEST_FLAGS, 5), (QUEST_DEFS, 5), (QUEST_STEPS, 6)):
        for row in rows:
            assert len(row) == n
            out += bytes(v & 0xff for v in row)
    return out


# ------------------------------------------------------------ sounds
def wav():
    samples = b'\x80' * 400   # 50 ms of 8-bit silence at 8 kHz
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi():
    # format 0, one track, 96 ticks per quarter: set tempo, then a one-beat rest and end of track
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


SOUNDS = {'/music_menu.mid': midi, '/GameOver.mid': midi, '/GameOverFinish.mid': midi,
          '/game_bomb.WAV': wav, '/game_danjia.WAV': wav, '/game_gun.WAV': wav, '/shot.wav': wav,
          '/msg.wav': wav, '/fly2.wav': wav}


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, cell, fill) in sorted(IMAGES.items()):
        write(name, png(w, h, cell, fill))
    for name, make in SOUNDS.items():
        write(name, make())
    write('/Anim.data', anim_data())
    write('/Animimage.data', anim_image_data())
    write('/map.data', map_data())
    write('/dialogs', dialogs())
    write('/quests', quests())


if __name__ == '__main__':
    main()
