#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources: blank single-colour pictures, minimal
MIDI files, animations (AnimationData), stage maps (Backdrop), the tables (d.dat) and the scripts.
Run from the repository root: python3 tools/mkdata.py"""
import os, struct, zlib

OUT = 'src/main/resources'


def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


SIZES = {}


def png(name, w, h, rgb):
    SIZES[name] = (w, h)
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + bytes(rgb) * w
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi(name):
    track = b'\x00\x90\x3c\x40\x60\x80\x3c\x40\x00\xff\x2f\x00'
    put('mid/' + name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def shorts(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def ani(name, images, frames, anims):
    """frames: (parts [(img, sx, sy, w, h, dx, dy)], box (x, y, w, h), links [(x, y, w, h)]);
    anims: lists of (frame, ticks)."""
    out = shorts(len(images)) + b''.join(utf(i) for i in images) + shorts(len(frames))
    for parts, box, links in frames:
        for p in parts:
            assert p[1] + p[3] <= SIZES[images[p[0]]][0] and p[2] + p[4] <= SIZES[images[p[0]]][1], (name, p)
        out += shorts(len(parts)) + b''.join(shorts(*p) for p in parts) + shorts(*box)
        out += shorts(len(links)) + b''.join(shorts(*l) for l in links)
    out += shorts(len(anims))
    for a in anims:
        out += shorts(len(a)) + b''.join(shorts(f, t) for f, t in a)
    put('ani/' + name, out)


def block(w, h, dx, dy, img=0, box=None, links=()):
    return ([(img, 0, 0, w, h, dx, dy)], box or (0, 0, 0, 0), list(links))


EMPTY = ([], (0, 0, 0, 0), [])

# Pictures: each the size its code draws.
for name, w, h, rgb in [('logo.png', 120, 60, (255, 255, 255)), ('scroll.png', 8, 8, (255, 220, 0)),
                        ('cover.png', 240, 320, (60, 90, 160)), ('num1.png', 96, 10, (255, 255, 255)),
                        ('num2.png', 96, 10, (255, 60, 60)), ('timeB.png', 100, 40, (90, 60, 30)),
                        ('timeF.png', 144, 12, (255, 255, 200)), ('font.png', 198, 24, (200, 120, 200)),
                        ('face0.png', 40, 48, (250, 200, 160)), ('face1.png', 40, 48, (160, 200, 250)),
                        ('face2.png', 40, 48, (200, 250, 160)), ('button.png', 80, 20, (40, 40, 40)),
                        ('blood.png', 80, 6, (220, 0, 0)), ('worldMap.png', 240, 320, (40, 130, 60)),
                        ('tiles.png', 32, 16, (90, 160, 80)), ('ui.png', 240, 100, (240, 200, 120)),
                        ('sprite.png', 24, 32, (230, 80, 40)), ('fx.png', 60, 60, (255, 255, 120)),
                        ('over0.png', 100, 100, (180, 180, 220)), ('bigImg0.png', 240, 320, (20, 20, 60))]:
    png(name, w, h, rgb)
for i in range(3):
    png('baby%d.png' % i, 240, 320, (250, 220, 230))
for name in ['title.mid', 'map.mid', 'battle.mid', 'end.mid']:
    midi(name)

# Menus: backgrounds draw nothing over the cleared screen, cursors a bar where their labels are.
bar = lambda w, h, dx, dy: block(w, h, dx, dy)
menuP = [EMPTY] * 34
for f, b in {1: bar(140, 22, -70, -80), 3: bar(140, 22, -70, -126), 7: bar(44, 18, -99, -146),
             8: bar(200, 22, -100, -112), 10: bar(60, 18, -81, -146), 11: bar(200, 22, -100, -112),
             13: bar(200, 22, -100, -112), 15: bar(160, 24, -80, -120), 17: bar(200, 22, -100, -112),
             24: bar(60, 18, -106, 69), 25: bar(240, 90, -120, 70), 26: bar(100, 24, -50, -14),
             27: bar(170, 100, -85, -40), 28: bar(170, 100, -85, -40), 30: bar(240, 24, -120, 100),
             32: bar(24, 22, 13, -53)}.items():
    menuP[f] = b
ani('menuP.dat', ['ui.png'], menuP, [[(0, 1)]])
ani('arr.dat', ['ui.png'], [bar(8, 8, -4, -4)], [[(0, 3)]])
ani('storyB.dat', ['ui.png'], [bar(200, 40, -100, -20), bar(220, 90, -110, -45)], [[(0, 2), (1, 2)]])
ani('select.dat', ['ui.png'], [bar(30, 6, -15, 14)], [[(0, 3)]])
ani('menuM.dat', ['ui.png'], [EMPTY, bar(24, 22, 13, -53), EMPTY, bar(8, 10, -4, -10)], [[(3, 3)]])
ani('loadAni.dat', ['ui.png'], [bar(16, 16, -8, -16), bar(16, 8, -8, -8)], [[(0, 2), (1, 2)]])
# Battle menus: the command cursor (1) a bar of another colour under its label; the row cursor (7)
# a hollow frame round the chosen row of the skill and item box (9), so the row's name shows.
png('mark.png', 120, 20, (160, 40, 40))
rowMark = ([(1, 0, 0, 120, 2, -60, -88), (1, 0, 0, 120, 2, -60, -70), (1, 0, 0, 2, 20, -60, -88),
            (1, 0, 0, 2, 20, 58, -88)], (0, 0, 0, 0), [])
ani('menuB.dat', ['ui.png', 'mark.png'], [bar(240, 30, -120, 128), block(50, 20, -112, 134, img=1), EMPTY, EMPTY,
                                          EMPTY, EMPTY, EMPTY, rowMark, bar(240, 60, -120, 100),
                                          bar(160, 100, -80, -90)],
    [[(9, 2)]])
# Battle backgrounds: drawn at the screen's centre first on each battle frame, so they cover it whole.
png('battleBg.png', 240, 320, (70, 50, 90))
for i in range(3):
    ani('battleB%d.dat' % i, ['battleBg.png'], [block(240, 320, -120, -160)], [[(0, 1)]])
# World map: five towns, their base (0-4) and lit (5-9) marks and the animated cursor (10).
ani('worldMapEff.dat', ['ui.png'], [bar(10, 10, -5, -5)] * 5 + [bar(14, 14, -7, -7)] * 5 + [bar(20, 4, -10, 8)],
    [[(10, 2)]] * 14)
ani('emote.dat', ['fx.png'], [block(10, 10, -5, -10)], [[(0, 2)]] * 10)
# Effects: one frame that strikes the unit's box, then a quiet one, so each effect hits once.
ani('effect.dat', ['fx.png'], [block(40, 40, -20, -40), block(60, 60, -30, -50, links=[(-30, -50, 60, 60)])],
    [[(0, 2), (1, 2)]] * 24)
# People: stand 1-3, walk 5-7, stand right 8 on the map; battle idle 8, attack 11 (its second
# frame strikes), skill 12, item 13, hurt 14, fall 15. The box is the body at the feet.
body = (-12, -32, 24, 32)
person = [block(24, 32, -12, -32, box=body), block(24, 28, -12, -28, box=body),
          block(24, 32, -12, -32, box=body, links=[(-24, -64, 48, 96)])]
ani('member0.dat', ['sprite.png'], person, [[(0, 3)]] * 8 + [[(0, 4), (1, 4)], [(0, 3)], [(0, 3)],
    [(0, 2), (2, 3)], [(1, 3), (0, 3)], [(1, 3), (0, 3)], [(1, 3), (0, 3)], [(1, 4), (1, 4)]])
ani('npc.dat', ['sprite.png'], person, [[(0, 3)], [(0, 3)], [(0, 3)], [(0, 3)], [(0, 3)], [(1, 3), (0, 3)],
    [(1, 3), (0, 3)], [(1, 3), (0, 3)], [(0, 3)]])
ani('loot.dat', ['fx.png'], [block(16, 16, -8, -16, box=(-8, -16, 16, 16)),
                             block(16, 8, -8, -8, box=(-8, -16, 16, 16))], [[(0, 2)], [(1, 2)]])
ani('exit.dat', ['fx.png'], [([], (-16, -8, 32, 16), [])] * 2 + [([], (-8, -16, 16, 32), [])] * 2,
    [[(0, 2)], [(1, 2)], [(2, 2)], [(3, 2)]])

# Stage maps: 20 x 24 tiles of 16 pixels; a wall round the edge with a gap at each used exit.
LAYOUT = {0: (-1, 0, 2, 3), 1: (1, -2, -1, -1), 7: (-1, -1, -1, 1), 8: (-1, -1, 1, -1), 15: (-1, -2, -1, -1),
          21: (-1, -2, -1, -1), 27: (-2, -2, 1, 5), 33: (-1, -2, -1, -1)}
PEOPLE = {0: [('npc.dat', [(200, 200, 2, 5, 1, 0, 1), (110, 150, 2, 6, 1, 0, 1), (260, 200, 2, 7, 1, 0, 1)]),
              ('loot.dat', [(60, 120, 0, 1002, 1, 0, 1), (260, 120, 0, 1003, 1, 0, 1),
                            (60, 300, 0, 1004, 1, 0, 1), (260, 300, 0, 1005, 1, 0, 1)])],
          7: [('npc.dat', [(160, 250, 2, 80, 1, 0, 1)])], 15: [('npc.dat', [(160, 200, 2, 7, 1, 0, 1)])]}
for stage, exits in LAYOUT.items():
    cols, rows = 20, 24
    wall = [[1 if r in (0, rows - 1) or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]
    for r in range(10, 13):
        for c in range(4, 8):
            wall[r][c] = 1
    gaps = [((0, 9), (0, 10)), ((rows - 1, 9), (rows - 1, 10)), ((11, 0), (12, 0)), ((11, cols - 1), (12, cols - 1))]
    for target, cells in zip(exits, gaps):
        if target != -1:
            for r, c in cells:
                wall[r][c] = 0
    look = [[2 if v else 1 for v in row] for row in wall]
    data = shorts(cols, rows, 16, 16) + utf('tiles.png') + shorts(2)
    data += b''.join(shorts(*row) for row in wall) + b''.join(shorts(*row) for row in look)
    groups = PEOPLE.get(stage, []) + [('exit.dat', [(160, 8, 0, 1000, 0, 0, 0), (160, rows * 16 - 8, 1, 1000, 0, 0, 0),
                                                    (8, 192, 2, 1000, 0, 0, 0), (cols * 16 - 8, 192, 3, 1000, 0, 0, 0)])]
    data += shorts(len(groups))
    for f, objs in groups:
        data += utf(f) + shorts(len(objs)) + b''.join(shorts(*o) for o in objs)
    put('%d.m' % stage, data)

# Tables (d.dat): item names, then giftTable, actorStats (people), tonicTable, stageTable (hours
# per stage), skillTable, materialTable, questTable.
names = []


def name(text):
    names.append(text)
    return len(names) - 1


materials = [[name('素材%d' % i), name('第%d种素材，可用于合成。' % i)] for i in range(24)]
tonics = [[name('补品%d' % i), name('恢复%d点生命。' % (20 + i)), i, (i + 1) % 24, 20 + i] for i in range(22)]
gifts = [[name('礼品%d' % i), name('送人可增加%d点好感。' % (30 + i)), 30 + i, 22 + i % 2, (i + 3) % 24]
         for i in range(16)]
skills = []
for i in range(13):
    heal, scope = i % 4 == 3, 1 if i % 5 == 4 else 0
    skills.append([name('技能%d' % i), name(('全体' if scope else '单体') + ('治疗' if heal else '攻击')),
                   scope, 1 if heal else 0, 1 if heal else 0, 150 if not heal else 30, 2 + i])
people = [[name('主角'), 0, 100, 1, 0, 0, 0, 7, 1, 7, 1, 7, 1, 100, -1, -1]]
for i in range(1, 103):
    people.append([name('人物%d' % i), 0, 40 if i < 10 else 100, 1 + i % 5, 5, 1, 12,
                   10 + i % 7, 1, 8 + i % 5, 1, 6 + i % 3, 1, 12 if i >= 78 else 60 + i, i % 13, -1])
hours = [[s, 2 + s % 3] for s in range(47)]
quests = [[name('找回素材'), name('收集三个素材0交给人物6。'), 6, 6, 3006, 3106, -1, 0, 0, 0, 0, 0, 1, 0, 3, 0]]
tables = [gifts, people, tonics, hours, skills, materials, quests]
strings = shorts(len(names)) + b''.join(utf(n) for n in names)
body = b''
for t in tables:
    body += shorts(len(t)) + b''.join(shorts(len(r)) + b''.join(struct.pack('>i', v) for v in r) for r in t)
put('d.dat', struct.pack('>H', 2) + struct.pack('>ii', len(strings), len(strings) + len(body)) + strings + body)


def script(sid, blocks, texts):
    out = shorts(len(blocks)) + b''.join(shorts(len(b), *b) for b in blocks)
    out += shorts(len(texts)) + b''.join(utf(t) for t in texts)
    put('script/%d' % sid, out)


# Scripts: blocks of (clock tick, operations...); see runScript for the operations. A dialog (4) is
# the first operation of its block; choices and branches name block indices.
script(9000, [(0, 4, 0, 1, 0), (1, 40, 85, 58)], ['无', '很久以前，百花盛开的国度里……\n你的旅程从这里开始。'])
# The trick (block 5) closes the black bands (10), and fades them out again (11) before it ends.
# The gift (block 14): already close (41), else pick a gift (42), none picked (46), or it is given (43).
script(5, [(0, 4, 0, 1, 7, 2, 1, 3, 2, 4, 4, 5, 5, 12, 14, 8, 8, 9, 9), (10, 25, 0, 0, 3, 60, 6, 58),
           (20, 6, 5, 8, 27, -1, 7), (21, 58), (30, 47, 58), (40, 63, 10, 4, 4, 64, 1, 57, 0, 8, 10), (60, 11),
           (81, 58), (50, 48, 58), (60, 34, 1, 10, 12), (70, 4, 0, 10, 0), (71, 58), (80, 4, 0, 11, 0), (81, 58),
           (90, 41, 15, 17), (100, 4, 0, 13, 0), (101, 58), (110, 42), (111, 46, 21, 19), (120, 4, 0, 14, 0),
           (121, 58), (130, 43, 22, 19), (140, 4, 0, 15, 0), (141, 58)],
       ['人物5', '你好，旅行者！要做什么？', '领取素材', '听故事', '看花名册', '看把戏',
        '收好这些素材。', '从前有一位花匠，\n走遍天下寻找传说中的百花。\n他的故事一直流传到今天。', '合成',
        '买剧情', '多谢支持！', '下次再说吧。', '送礼', '我们已经是好朋友了。', '什么也没送呢。', '谢谢你的礼物！'])
script(6, [(0, 62, 6, 0, 5, 8, 25, 1, 2, 1, 4, 0, 1, 0), (1, 58)], ['人物6', '拿着这个补品吧。'])
script(8, [(0, 4, 0, 1, 0), (1, 58)], ['人物6', '先听我说个秘密……'])
script(3006, [(0, 4, 0, 1, 0), (1, 36, 0, 58)], ['人物6', '请帮我收集三个素材0。'])
script(3106, [(0, 49, 0, 1, 3), (10, 4, 0, 1, 0), (11, 50, 0, 32, 0, 0, 3, 58), (20, 4, 0, 2, 0), (21, 58)],
       ['人物6', '谢谢你，任务完成了！', '还差一些呢。'])
script(7, [(0, 4, 0, 1, 0), (1, 65), (2, 58)], ['人物7', '要调整日期吗？'])
script(80, [(0, 4, 0, 1, 0), (1, 37, 1, 80), (2, 38, 3, 5), (10, 39), (11, 58), (20, 58)], ['人物80', '来切磋一下吧！'])
for sid in (9001, 9002, 9003, 9004):
    script(sid, [(0, 58)], [])
