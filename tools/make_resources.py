#!/usr/bin/env python3
"""Writes every resource file of the MIDlet into src/main/resources (the jar root).

Run:  python3 tools/make_resources.py          (writes and checks everything, prints a listing)
      python3 tools/make_resources.py --list   (same, plus the text table)

Naming: a resource id is (size << 12) | file; the file is called str(id & 0xfff) and the reader
allocates (id >> 12) & 0xfffff bytes.  New ids (sprites named by layouts) take files 200 and up
and size bits = exact file length.

All art is placeholder art: one-colour rectangles of the sizes the code needs; font glyphs are
solid boxes of the glyph's width.  Texts are short labels of our own saying what each id shows.
Nothing here is taken from any published asset.

The data tables come first (texts, fonts, sprites, images, layouts, season data); the encoders and
the checks that replay the Java parsers follow.  The match's resources (sprites, rink map, HUD
layout) and game data file 27 keep their tables, encoders and writers together in the "MATCH"
section.
Python 3 standard library only; the output is deterministic.
"""
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

SCREEN_W, SCREEN_H = 176, 220          # MicroEmulator default device

# =================================================================================================
# TEXT TABLE (files 99 / 100 / 101 = languages 1..3, same labels in each)
# Ids used by the code, with the place that shows them.  '%x' = one insertText placeholder
# (marker '%' plus one character).  Ids 3..12 are the digits WordWrapText.setIntText shows with
# flag 0x40.  Ids not listed get "Unused <id>".  Bytes are glyph indices: printable ASCII only;
# '|' breaks a line.
# =================================================================================================
HELP_BODY = '%s|' + '|'.join('Help line %d' % n for n in range(2, 31))

CODE_TEXTS = {
    # digits (WordWrapText.setIntText, flag 0x40)
    3: '0', 4: '1', 5: '2', 6: '3', 7: '4', 8: '5', 9: '6', 10: '7', 11: '8', 12: '9',
    # position names = menuTitleStyle(13) + kind - 1 (TeamSelectScreen badges, StatsPanel 51)
    13: 'C', 14: 'LW', 15: 'RW', 16: 'LD', 17: 'RD', 18: 'G',
    # line row labels (LineupScreen baseIndex 40) and LineupPanel tabs 0..2
    40: 'Line 1', 41: 'Line 2', 42: 'Line 3',
    # stats chooser (showConfirm) and StatsTable column headers (showStatsTable levels[])
    50: 'Skaters', 51: 'All teams', 52: 'G', 53: 'PPG', 54: 'SHG', 55: 'A', 56: 'PIM',
    57: 'Shots', 58: 'Sh pct', 59: 'FO pct', 60: '+/-', 61: 'Goalies', 62: 'GA', 63: 'SA',
    64: 'Sv pct', 268: 'SO', 353: 'PTS',
    65: 'Final',                                   # SwapTask title, match finished
    # StatsPanel bar labels: skaters 67..74 (volume = speed first), goalie 75
    67: 'Speed', 68: 'Power', 69: 'Accuracy', 70: 'Skill', 71: 'Checking', 72: 'Stamina',
    73: 'Vision', 74: 'Passing', 75: 'Goalie skill',
    # LineupScreen column labels (frameBase 76 / 79 + cell)
    76: 'LW', 77: 'C', 78: 'RW', 79: 'LD', 80: 'RD',
    # TeamComparePanel row labels 81 + q (q = 1..6)
    82: 'Goals', 83: 'PP goals', 84: 'SH goals', 85: 'Shots', 86: 'PIM', 87: 'Faceoff pct',
    # season hub (LineupScreen2) mode 0 items 88..91 / 141 / 206 / 372 / 220, title 163
    88: 'Play next game', 89: 'Sim to next game', 90: 'Calendar', 91: 'League',
    # hub mode 1 (title 91) items
    93: 'Standings', 94: 'Team stats', 95: 'Player stats', 96: 'Playoffs',
    # division names (ScheduleScreen 102 + division) and conference names (109 + 2 - group)
    102: 'Division 1', 103: 'Division 2', 104: 'Division 3', 105: 'Division 4',
    106: 'Division 5', 107: 'Division 6', 109: 'Conference 2', 110: 'Conference 1',
    118: 'Sim to this day?',                       # calendar prompt (Yes 1 / No 2)
    126: 'Select', 127: 'Back', 129: 'Yes', 130: 'No',   # AppNHL2007 label fields (unread)
    128: 'OT',                                     # overtime (SwapTask)
    131: 'Paused',                                 # match pause menu title
    133: 'Player stats',                           # stats chooser title
    134: 'Back', 135: 'Exit', 168: 'Select',       # soft keys
    141: 'Coaching',
    143: 'Yes', 144: 'No', 145: 'OK',
    146: 'Resume saved match?', 147: 'Resume saved season?', 148: 'Exit game?',
    # help pages: Button(body, title)
    # (the bodies are longer than their box, so the pages scroll)
    188: 'Rules', 314: HELP_BODY % 'Rules help text', 149: 'Season help', 315: HELP_BODY % 'Season help text',
    151: 'About', 153: HELP_BODY % 'About: version %VERSION%',
    155: 'Credits', 154: HELP_BODY % 'Credits text',
    # option values (OptionsScreen.refreshItems base + value)
    156: 'Off', 157: 'On',
    158: 'Easy', 159: 'Normal', 160: 'Hard',                     # setting 3
    192: '2 min', 193: '5 min', 194: '10 min', 195: '20 min',    # settings 8, 9
    196: '22 games', 197: '36 games', 198: '82 games',           # setting 4
    199: 'Best of 3', 200: 'Best of 5', 201: 'Best of 7',        # setting 5
    202: 'Off', 203: 'Auto', 204: 'Manual',                      # setting 6
    209: 'Defensive', 210: 'Balanced', 211: 'Offensive',         # coaching possession
    163: 'Season',
    206: 'All-star game',
    207: 'Game result',                            # SwapTask title with flag 0x8000
    # LineupScreen headers 214 + mode; LineupPanel tabs 3, 4
    214: 'Forward lines', 215: 'Defence pairs', 216: 'Power play', 217: 'Penalty kill',
    219: 'Keep line changes?',
    220: 'Awards',
    # PlayerSelectScreen award titles 221 + slot (slot 10 = 365)
    221: 'Most points', 222: 'Best forward', 223: 'Season MVP', 224: 'Best defence',
    225: 'Most goals', 226: 'Best goalie', 227: 'Fewest against', 228: 'Best team 1',
    229: 'Best team 2', 230: 'Best team 3', 365: 'Playoff MVP',
    232: 'Leave lines unfinished?',
    240: 'Hidden item',                            # hub mode 1 item 7 (never shown)
    276: 'W %a L %b T %c OTL %d',                  # calendar header, 4 insertText
    277: '%a-%b-%c-%d',                            # team record blob, 4 insertText
    282: ':',                                      # clock separator
    283: '0%s',                                    # seconds below 10, 1 insertText
    287: 'All-star game not ready',
    288: 'Regular season over: %r',                # + 289 / 290
    289: 'in the playoffs', 290: 'out of playoffs',
    291: 'Next playoff round',
    292: 'Playing games', 293: 'vs', 305: 'Simulating',   # SeasonManager panels
    300: 'Champion: %t',                           # 1 insertText (team code)
    302: 'Series %a-%b',                           # 2 insertText
    309: ':', 310: ' ',                            # HUD clock separator on / off (TimeDisplay)
    313: 'Stop simulation?',
    335: 'Stars 2', 336: 'Stars 1',                # all-star team names (tab 2 / tab 1)
    337: 'Saving season',
    339: 'Season finished', 340: 'Continue', 341: 'Quit',
    346: 'Start new season?',
    347: 'Play all-star game?', 348: 'All-star game ready', 349: 'Stop at all-star break?',
    350: 'ASG',                                    # calendar all-star day cell
    351: 'Shootout', 352: 'Period %p',             # SwapTask titles (352: 1 insertText)
    354: 'L1', 355: 'L2', 356: 'L3',               # narrow row labels (LineupScreen)
    361: 'Extra',                                  # penalty-kill extra slot label
    367: 'Choose side', 368: 'Play %t (home)', 369: 'Play %t (away)',
    371: 'All-star result pending',
    372: 'All-star rosters',
    377: 'Please wait',
    258: 'Hockey',                                 # application title
}
TEXT_MIN_COUNT = 378                    # the code reads ids up to 377
# insertText placeholders per id, counted from the callers (RosterScreen, SeasonManager,
# MatchupScreen, SwapTask); every other text has no '%' except 153's %VERSION% token.
PLACEHOLDERS = {276: 4, 277: 4, 302: 2, 283: 1, 288: 1, 300: 1, 352: 1, 368: 1, 369: 1}

# Labels that only layouts name (ids after the code's range).
LAYOUT_TEXTS = {
    380: 'Quick match', 381: 'Season', 382: 'Teams', 383: 'Options', 384: 'Help', 385: 'Exit',
    386: 'Language', 387: 'Language 1', 388: 'Language 2', 389: 'Language 3',
    390: 'Controls', 391: 'Controls help text',
    392: 'Choose team',
    393: 'Rating 1', 394: 'Rating 2', 395: 'Rating 3', 396: 'Rating 4', 397: 'Rating 5',
    398: 'Rating 6',
    400: 'Sound', 401: 'Vibration', 402: 'Setting 2', 403: 'Skill level', 404: 'Season length',
    405: 'Playoff series', 406: 'Fatigue', 407: 'Tired slowdown', 408: 'Period length',
    409: 'Season periods', 410: 'Shootout', 411: 'Penalties', 412: 'Setting 12',
    413: 'Offside and icing', 414: 'Setting 14',
    420: 'More rules', 421: 'Season options', 422: 'Delete saved data', 423: 'Tactic',
    424: 'Carry puck', 425: 'Save lines',
    430: 'Next game', 431: 'Home', 432: 'Away',
    433: 'Team', 434: 'W', 435: 'L', 436: 'T', 437: 'OTL',
    438: '* or # changes team',
    440: 'SO', 441: 'Tot', 442: 'Period', 443: 'Three stars', 444: '1st', 445: '2nd', 446: '3rd',
    457: 'Main menu',
}

# =================================================================================================
# FONTS: sequence c = entry c = glyph of byte c (F = T = 128); widths in px, one height.
# Glyphs are solid white boxes; images are shared by equal sizes.  Bytes 0..32 and '|' have
# width 0 and share the 1x1 transparent image of byte 127, so a stray byte (an empty C string is
# drawn as one 0 byte) never draws a null image.  Space advances by `space`, '|' breaks a line.
# =================================================================================================
FONTS = {
    'default': dict(file=22, id=29552662, height=7, width=5, narrow="!'.,:;`iIl", narrow_w=2,
                    wide='MWmw@%', wide_w=6, advance=1, space=3),
    'alt': dict(file=23, id=64606231, height=10, width=7, narrow="!'.,:;`iIl", narrow_w=3,
                wide='MWmw@%', wide_w=9, advance=1, space=4),
}
FONT_COLOUR = (255, 255, 255, 255)

# =================================================================================================
# SPRITES named by layouts (one image, one entry).  name: (file, w, h, pivot x, pivot y, RGB)
# Pivot = the point the layout / code positions (layer-0 offset).
# =================================================================================================
SPRITES = {
    'highlight': (200, 120, 13, 60, 6, (40, 60, 150)),      # MainMenu child 100 (centred)
    'arrow_up': (201, 9, 5, 4, 2, (240, 220, 40)),          # Button 4, StatsTable 50
    'arrow_down': (202, 9, 5, 4, 2, (240, 220, 40)),        # Button 5, StatsTable 51
    'arrow_left': (203, 5, 9, 2, 4, (240, 220, 40)),        # StatsTable 52, ReelPanel 130
    'arrow_right': (204, 5, 9, 2, 4, (240, 220, 40)),       # StatsTable 53, ReelPanel 131
    'marker': (205, 12, 6, 6, 3, (240, 220, 40)),           # MatchupScreen 101 / 102
    'rating_bar': (206, 50, 8, 0, 4, (70, 70, 70)),         # MatchupScreen s1..s6 cells
    'gauge': (207, 60, 6, 0, 3, (70, 70, 70)),              # StatsPanel 41..48
}
# Fixed ids the code names (one-image sprites).
HELP_SPRITE = dict(file=14, id=1908750, w=40, h=12, rgb=(90, 90, 90))          # Menu.helpPanel
ALLSTAR_ICON = dict(file=42, id=483370, w=24, h=24)                             # 1-bit grey
TEAM_ICON = dict(first_file=47, base_id=3276847 + 4194304, w=24, h=24)          # getIcon(i)

# =================================================================================================
# IMAGES (plain PNG, Image.createImage("/file"))
# =================================================================================================
IMAGES = [
    # file, id (or None), w, h, RGB
    (45, 83296301, SCREEN_W, SCREEN_H, (20, 30, 90)),       # splash 0
    (46, 17612846, SCREEN_W, SCREEN_H, (230, 230, 230)),    # splash 1
    (44, 8777772, SCREEN_W, SCREEN_H, (30, 30, 30)),        # splash 2
    (43, 7598123, SCREEN_W, SCREEN_H, (160, 168, 212)),     # splash 3
    (110, None, 10, 10, (200, 40, 40)),                     # GameCanvas.rightIcon
    (109, None, 10, 10, (40, 40, 200)),                     # GameCanvas.leftIcon
]

# =================================================================================================
# SEASON DATA
# =================================================================================================
TEAM_COUNT = 30
SCHEDULES = [
    # file, id, games per team, all-star day (SeasonManager.threshold)
    (24, 4071448, 22, 116),
    (25, 6651929, 36, 116),
    (26, 15130650, 82, 123),
]
ROSTER = dict(file=28, id=38195228, records=32)
POSITIONS = [1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6]     # kinds, goalie last
NAME_CONSONANTS = 'bdfgklmnprstvz'
NAME_VOWELS = 'aeiou'

# =================================================================================================
# MATCH: rink map (TileLayer) and tiles, skater / goalie / puck / net sprites, team palettes, the
# HUD layout of TimeDisplay and the HUD bar image; then game data file 27.
# =================================================================================================
# Ids named in MatchScene.java: (size << 12) | file.  Size bits = exact file length for sprites;
# the map, images, palettes and the layout do not use them (set to the length anyway).
IDS = {
    'rink_map': 300,         # TileLayer map, 26 x 52 cells of 8 px = 208 x 416 px
    'rink_tiles': 301,       # PNG strip of the map's tiles
    'skater': 302,           # Player2 sheet, 80 sequences (row * 8 + facing), 16-colour PLTE
    'goalie': 303,           # Player2 sheet for index 5, 32 sequences, 16-colour PLTE
    'puck': 304,             # PhysicsBody, layer 4
    'net': 305,              # SteeringBehavior; its frame rectangle is the collision box
    'palette_home': 306,     # 60-byte PLTE chunk pasted over the sheets' PLTE
    'palette_away': 307,
    'hud': 308,              # TimeDisplay layout
    'hud_bar': 30,           # AppNHL2007.bannerResourceId 3911710 (<= 955 bytes)
}
HUD_BAR_ID = 3911710

# Palette index: 0 black, 1 team colour, 2 team dark (shots, checks, falls), 3 goalie colour.
PALETTES = {
    'palette_home': [(0, 0, 0), (40, 80, 220), (20, 40, 120), (170, 190, 240)],
    'palette_away': [(0, 0, 0), (220, 40, 40), (120, 20, 20), (240, 180, 170)],
}
SHEET_PALETTE = [(0, 0, 0), (128, 128, 128), (64, 64, 64), (200, 200, 200)]   # before pasting
GREY = (128, 128, 128)

# Skater images: (w, h, palette index); layer-0 offset puts the position at the feet (w/2, h).
SKATER_IMAGES = [(10, 16, 1), (10, 16, 2), (16, 8, 2), (12, 12, 1)]
# image per sequence row (row = sequence >> 3): 0 idle, 1 skate, 2 shot, 3 check, 4 fall,
# 5 get up, 6/7 celebrate, 8 faceoff crouch (64/65) and fight (66..71), 9 burst
SKATER_ROWS = [0, 0, 1, 1, 2, 2, 0, 0, None, 0]
SKATER_ROW8 = [3, 3, 1, 1, 1, 1, 1, 1]
GOALIE_IMAGES = [(12, 16, 3), (12, 16, 2)]
GOALIE_ROWS = [0, 0, 1, 1]                       # 0 idle, 1 move, 2 pass, 3 ready poses 24/25

PUCK = (3, 3, (10, 10, 10))                      # w, h, RGB; offset = centre
# Net: offset = centre.  The code keeps 6 px posts at each side of the mouth and a goalie reaches
# 7.5 px around where he stands (16 px out, on the line from the puck to the net), so the net is
# wide enough that a shot to the side away from him can pass him and go in.
NET = (48, 10, (200, 30, 30))

# Rink: 8-px tiles, boards 1 cell thick (bounds3 = 8..200 x 8..408 px), corner arcs of radius
# 36 px around (44, 44), (164, 44), (44, 372), (164, 372).
TILE = 8
MAP_W, MAP_H = 26, 52
TILES = [(232, 240, 255), (210, 30, 30), (40, 70, 200), (90, 90, 90), (170, 210, 250)]
ICE, RED, BLUE, BOARDS, CREASE = 1, 2, 3, 4, 5
CORNERS = [(44, 44), (164, 44), (44, 372), (164, 372)]
CORNER_R = 36
LINE_ROWS = {7: RED, 44: RED, 18: BLUE, 33: BLUE, 25: RED}      # goal lines, blue lines, centre
CREASE_CELLS = [(c, r) for c in range(10, 16) for r in (8, 9, 42, 43)]

# HUD layout (TimeDisplay): 176 x 14 band at the top; children by stateA.
HUD_W, HUD_H = 176, 14
HUD_RECORDS = [
    # stateA, x centre, w
    (10, 18, 30),     # home code
    (11, 44, 14),     # home score
    (40, 74, 6),      # minutes tens (seconds tens under a minute)
    (41, 80, 6),      # minutes ones
    (42, 86, 4),      # separator (texts 309 / 310)
    (43, 91, 6),      # seconds tens (tenths under a minute)
    (44, 97, 6),      # seconds ones
    (21, 132, 14),    # away score
    (20, 158, 30),    # away code
]
HUD_BAR = (4, HUD_H, (0, 0, 0))                  # the band height is this image's height

# Text ids MatchScene adds (the pause menu and the ticker); the text tables must hold them.
MATCH_TEXTS = {
    450: 'Lines and tactics', 451: 'Score sheet',
    452: 'Goal: ', 453: 'Penalty: ', 454: 'Fight!', 455: 'Offside', 456: 'Penalty shot: ',
}

# The ids as MatchScene.java writes them (its constants); match_files() checks them.
JAVA_IDS = {
    'rink_map': 16826668, 'rink_tiles': 4243757, 'skater': 7459118, 'goalie': 3977519,
    'puck': 532784, 'net': 6349105, 'palette_home': 246066, 'palette_away': 246067, 'hud': 737588,
}

# =================================================================================================
# MATCH ENCODERS
# =================================================================================================


def stored_zlib(raw):
    """zlib stream of uncompressed deflate blocks: same bytes on every zlib."""
    out = b'\x78\x01'
    for i in range(0, max(len(raw), 1), 65535):
        block = raw[i:i + 65535]
        last = 1 if i + 65535 >= len(raw) else 0
        out += bytes([last]) + struct.pack('<HH', len(block), len(block) ^ 0xffff) + block
    return out + struct.pack('>I', zlib.adler32(raw))


def idat(w, h, pixel):
    return chunk(b'IDAT', stored_zlib((b'\0' + pixel * w) * h))


def plte(colours):
    colours = list(colours) + [GREY] * (16 - len(colours))
    return chunk(b'PLTE', b''.join(bytes(c) for c in colours))


def sheet(images, image_of_sequence):
    """Indexed sprite sheet: one entry per sequence (length 1, rate 0); images are one-colour
    rectangles, one IDAT each, in the order the entries first use them (Sprite.activate)."""
    entries = []
    for img in image_of_sequence:
        w, h, _ = images[img]
        entries.append((img, w, h))
    layer = ([e[1] // 2 for e in entries], [e[2] for e in entries])
    order = []
    for img in image_of_sequence:
        if img not in order:
            order.append(img)
    assert order == sorted(order), 'image slots must be first used in slot order'
    w0, h0, _ = images[0]
    data = SIG + ihdr(w0, h0, 8, 3) + plte(SHEET_PALETTE)
    data += manm([(1, 0, i) for i in range(len(entries))], entries, [layer], (w0, h0))
    for img in order:
        w, h, index = images[img]
        data += idat(w, h, bytes([index]))
    return data + chunk(b'IEND', b'')


def one_image(w, h, rgb, offset):
    return one_image_sprite(w, h, offset, ihdr(w, h, 8, 2), idat(w, h, bytes(rgb)))


def png_rgb_stored(w, h, rgb_at):
    """rgb_at(x, y) -> RGB."""
    raw = b''.join(b'\0' + b''.join(bytes(rgb_at(x, y)) for x in range(w)) for y in range(h))
    return SIG + ihdr(w, h, 8, 2) + chunk(b'IDAT', stored_zlib(raw)) + chunk(b'IEND', b'')


def rink_cells():
    cells = []
    for r in range(MAP_H):
        for c in range(MAP_W):
            px, py = c * TILE + TILE // 2, r * TILE + TILE // 2
            tile = LINE_ROWS.get(r, ICE)
            if (c, r) in CREASE_CELLS:
                tile = CREASE
            if c in (0, MAP_W - 1) or r in (0, MAP_H - 1):
                tile = BOARDS
            for ax, ay in CORNERS:
                inx = px < ax if ax < 104 else px > ax
                iny = py < ay if ay < 208 else py > ay
                if inx and iny and (px - ax) ** 2 + (py - ay) ** 2 > CORNER_R ** 2:
                    tile = BOARDS
            cells.append(tile)
    return bytes(cells)


def pad4(b):
    return b + b'\0' * (-len(b) % 4)


def tile_map():
    """TileLayer.activate: LE u32 total length, then the header, name, map size and three
    cell blocks (tiles, attributes, palettes), each padded to 4."""
    n = MAP_W * MAP_H
    body = struct.pack('<HHBBHHH', MAP_W * TILE, MAP_H * TILE, TILE, TILE, 0, len(TILES), 0)
    body += b'\0' * 8
    name = b'rink'
    body += name + b'\0' + b'\0' * ((len(name) + 2 + 3 & ~3) - len(name) - 1)
    body += struct.pack('<HHHH', 0, MAP_W, MAP_W, MAP_H) + b'\0' * 12
    body += pad4(rink_cells()) + pad4(bytes(n)) + pad4(bytes(n))
    return struct.pack('<I', len(body) + 4) + body


def hud_layout():
    hdr = bytearray(18)
    hdr[7], hdr[8], hdr[10], hdr[11], hdr[17] = HUD_W // 2, HUD_H // 2, HUD_W, HUD_H, len(HUD_RECORDS)
    out = bytes(hdr)
    for state, x, w in HUD_RECORDS:
        r = bytearray(18)
        r[0:2] = struct.pack('>H', state)
        r[6], r[7], r[8], r[9], r[10], r[11] = 3, x, HUD_H // 2, 1, w, 12
        r[17] = 0x11                              # centred both ways
        out += bytes(r)
    return out


# =================================================================================================
# MATCH BUILD
# =================================================================================================
def match_files():
    skater_seq = []
    for row, img in enumerate(SKATER_ROWS):
        skater_seq += SKATER_ROW8 if img is None else [img] * 8
    goalie_seq = []
    for img in GOALIE_ROWS:
        goalie_seq += [img] * 8
    f = {
        'skater': sheet(SKATER_IMAGES, skater_seq),
        'goalie': sheet(GOALIE_IMAGES, goalie_seq),
        'puck': one_image(PUCK[0], PUCK[1], PUCK[2], (PUCK[0] // 2, PUCK[1] // 2)),
        'net': one_image(NET[0], NET[1], NET[2], (NET[0] // 2, NET[1] // 2)),
        'rink_map': tile_map(),
        'rink_tiles': png_rgb_stored(TILE * len(TILES), TILE, lambda x, y: TILES[x // TILE]),
        'hud': hud_layout(),
        'hud_bar': png_rgb_stored(HUD_BAR[0], HUD_BAR[1], lambda x, y: HUD_BAR[2]),
    }
    for name, colours in PALETTES.items():
        f[name] = plte(colours)
        assert len(f[name]) == 60
    assert len(f['hud_bar']) <= HUD_BAR_ID >> 12
    for name, expect in JAVA_IDS.items():
        got = (len(f[name]) << 12) | IDS[name]
        assert expect in (0, got), '%s: MatchScene.java has %d, file gives %d' % (name, expect, got)
    return dict((str(IDS[name]), data) for name, data in f.items())


def match_ids():
    files = match_files()
    return dict((name, (len(files[str(n)]) << 12) | n) for name, n in IDS.items())


# Game data, file 27 (id 20205595: 4933 bytes), read by CoachingAi.activate through
# AppNHL2007.getRecord. Container (AppNHL2007.indexGameData): bytes 0..3 unused, then big-endian
# words 1..4 = byte offsets of the offset lists of tables 0, 1, 2 and of their end; each list
# entry = big-endian offset of one record. A record ends where the next one starts; the last
# record of table 2 ends at 4933, so the records are packed against the end of the file (the gap
# between the lists and the first record belongs to no record). Every record <= 1020 bytes.
#
# table 0: team id 0..31, 32 bytes:
#   code[4] (3 letters + 0), division (0..5), ratings[6] (1..100), possession option (0
#   defensive, 1 balanced, 2 offensive; texts 209..211),
#   carry option (0/1), playTable[19] (play ids into table 1)
#   playTable: [0] faceoff play, [1..6] play per roster kind (1..3 forwards, 4..5 defence,
#   6 goalie), [7..14] unused, [15] one man in the box, [16] two or more in the box,
#   [17] more than 3 of us in our end, [18] our end otherwise
# table 1: a play, 2 bytes: formation id (into table 2), flags (bit 0 = carry the puck)
# table 2: a formation, 12 bytes: signed x, y for on-ice index 0..5 (0 centre, 1 left wing,
#   2 right wing, 3 left defence, 4 right defence, 5 goalie) in 11-pixel steps;
#   x from the rink's centre line, y out from the team's own goal (the faceoff formation: from
#   the faceoff dot toward the own goal)


GAME_DATA_SIZE = 4933

# invented codes; division = index // 5 for the 30 league teams; 30/31 are the all-star teams
TEAM_CODES = [
    "AXE", "BRV", "CRW", "DRG", "EGL",
    "FOX", "GLD", "HRN", "IRN", "JST",
    "KOD", "LNX", "MAM", "NRW", "ORC",
    "PYR", "QKS", "RVN", "STG", "TDE",
    "URS", "VPR", "WLF", "XEN", "YAK",
    "ZEP", "BSN", "CMT", "DNM", "ELK",
    "ASA", "ASB",
]
ALL_STAR_DIVISIONS = [0, 3]        # team 30: conference of divisions 0..2, team 31: 3..5
ALL_STAR_RATINGS = [95, 94, 93, 92, 92, 94]

# plays: (formation, flags)
PLAYS = [
    (0, 0),    # 0 faceoff
    (1, 0),    # 1 forwards, passing
    (1, 1),    # 2 forwards, carrying
    (1, 0),    # 3 defence and goalie, passing
    (1, 0),    # 4 our end
    (2, 0),    # 5 our end, collapsed
    (3, 0),    # 6 one man short: box
    (4, 0),    # 7 two men short: triangle
    (5, 0),    # 8 our end, wide
]

# formations: ((x, y) for index 0..5)
FORMATIONS = [
    ((0, 1), (-3, 1), (3, 1), (-2, 4), (2, 4), (0, 0)),     # 0 faceoff
    ((0, 3), (-3, 5), (3, 5), (-2, 1), (2, 1), (0, 0)),     # 1 our end
    ((0, 2), (-2, 3), (2, 3), (-1, 1), (1, 1), (0, 0)),     # 2 collapsed
    ((0, 4), (-2, 3), (2, 3), (-2, 1), (2, 1), (0, 0)),     # 3 box
    ((0, 3), (-2, 2), (2, 2), (-1, 1), (1, 1), (0, 0)),     # 4 triangle
    ((0, 4), (-4, 6), (4, 6), (-3, 1), (3, 1), (0, 0)),     # 5 wide
]


def team_ratings(i):
    # steady spread of 55..94 per team and category, all > 0
    return [55 + (i * 7 + k * 13 + (i * k) % 11) % 40 for k in range(6)]


def play_table(i):
    forwards = 2 if i % 3 == 0 else 1
    table = [0, forwards, forwards, forwards, 3, 3, 3] + [0] * 8 + [6, 7, 5, 8 if i % 2 else 4]
    assert len(table) == 19
    return table


def team_record(i):
    code = TEAM_CODES[i].encode("ascii")
    assert len(code) == 3
    if i < 30:
        division, ratings, possession = i // 5, team_ratings(i), i % 3
    else:
        division, ratings, possession = ALL_STAR_DIVISIONS[i - 30], ALL_STAR_RATINGS, 2
    assert all(1 <= r <= 100 for r in ratings)
    rec = code + b"\0" + bytes([division]) + bytes(ratings) + bytes([possession, 0]) + bytes(play_table(i))
    assert len(rec) == 32
    return rec


def game_data() -> bytes:
    tables = [
        [team_record(i) for i in range(32)],
        [bytes([f, flags]) for f, flags in PLAYS],
        [struct.pack(">12b", *[v for xy in f for v in xy]) for f in FORMATIONS],
    ]
    counts = [len(t) for t in tables]
    records = [r for t in tables for r in t]
    assert all(len(r) <= 1020 for r in records)
    lists_start = 20
    lists_end = lists_start + 4 * sum(counts)
    data_start = GAME_DATA_SIZE - sum(len(r) for r in records)
    assert data_start >= lists_end
    out = bytearray(GAME_DATA_SIZE)
    words = [0, lists_start, lists_start + 4 * counts[0], lists_start + 4 * (counts[0] + counts[1]), lists_end]
    out[0:20] = struct.pack(">5I", *words)
    pos = data_start
    for n, r in enumerate(records):
        struct.pack_into(">I", out, lists_start + 4 * n, pos)
        out[pos:pos + len(r)] = r
        pos += len(r)
    assert pos == GAME_DATA_SIZE
    return bytes(out)


# =================================================================================================
# LAYOUTS (ScreenBase format).  Record helpers:
#   T(id, text, x, y, w, h, tag, align)  text (type 3); x, y = centre; text = id or name
#   S(id, sprite, x, y, z)               sprite (type 2); x, y = pivot
#   B(id, x, y, w, h)                    plain box (type 5, never selectable)
# align: 'l' / 'c' / 'r' horizontal, middle vertical; 'tl' = top-left (multi-line bodies).
# =================================================================================================
def T(id, text, x, y, w, h=12, tag=0, align='c', z=1):
    return dict(id=id, type=3, res=text, x=x, y=y, w=w, h=h, tag=tag, align=align, z=z)


def S(id, sprite, x, y, z=0):
    return dict(id=id, type=2, res=sprite, x=x, y=y, z=z)


def B(id, x, y, w, h):
    return dict(id=id, type=5, res=0, x=x, y=y, w=w, h=h, z=0)


def title(text):                        # id 1000: drawn with the alt font
    return T(1000, text, 88, 12, 168, 14)


def main_menu():                        # 737283 -> "3": tags 1..5, 8; 100 = highlight
    items = [(1, 380), (2, 381), (3, 382), (4, 383), (5, 384), (8, 385)]
    recs = [title(258), S(100, 'highlight', 88, 70, z=0)]
    recs += [T(i, t, 88, 70 + 22 * k, 110, 13, tag=i) for k, (i, t) in enumerate(items)]
    return recs


def language_menu():                    # 540768 -> "96": tags 1..3 only (tables 99/100/101)
    return [title(386)] + [T(i, 386 + i, 88, 56 + 24 * i, 110, 13, tag=i) for i in (1, 2, 3)]


def help_menu():                        # 663633 -> "81": tags 1..6 (MainMenu.buildOptionsMenu)
    labels = [390, 188, 149, 151, 155, 134]   # static page, 4 Button pages, back
    return [title(384)] + [T(i + 1, t, 88, 50 + 22 * i, 120, 13, tag=i + 1)
                           for i, t in enumerate(labels)]


def static_page():                      # 1179730 -> "82": ScreenBase with flag 0x2000
    return [title(390), T(1, 391, 88, 116, 160, 176, align='tl')]


def button_page():                      # 442454 -> "86": child 1 must come before 4 and 5
    return [T(1, 0, 88, 114, 160, 164, align='tl'),
            S(4, 'arrow_up', 88, 28), S(5, 'arrow_down', 88, 201),
            T(1000, 0, 88, 12, 168, 14)]


MENU_SLOTS = 11                          # largest menu built today has 3 labels; Menu holds 16


def menu_layout():                      # 958549 -> "85": 50 = title, 1..n = label slots
    recs = [T(50, 0, 88, 50, 100, 11)]
    recs += [T(i, 0, 88, 50 + 11 * i, 100, 11, tag=i) for i in range(1, MENU_SLOTS + 1)]
    return recs


# OptionsScreen pages.  Value child stateA 1001 + i shows settings[i] (coaching pages: 0 =
# possession, 1 = ballCarried); the label entry stateA i + 1 (tag = stateA, no action) edits it.
# Actions: (stateA, tag, text); stateA <= 72 and no value child at 1000 + stateA.
def options_page(title_text, settings, actions, pitch=13, top=30):
    recs = [title(title_text), B(2000, 88, 112, 172, 200)]
    rows = [(i + 1, i + 1, text, i) for i, text in settings] + \
           [(state, tag, text, None) for state, tag, text in actions]
    rows.sort()
    for k, (state, tag, text, setting) in enumerate(rows):
        y = top + pitch * k
        recs.append(T(state, text, 60, y, 104, 12, tag=tag, align='l'))
        if setting is not None:
            recs.append(T(1001 + setting, 0, 144, y, 56, 12, align='r'))
    return recs


OPTIONS_PAGES = {
    # page 6: entries sorted by stateA must put setting 7 at entries[4] (refreshItems, setting 6)
    6: ('main', 958470, 383,
        [(0, 400), (1, 401), (3, 403), (6, 406), (7, 407), (8, 408), (9, 409), (10, 410),
         (11, 411)],
        [(56, 56, 420), (57, 57, 421), (58, 72, 422), (59, 59, 386)]),   # 56..58 hidden in match
    7: ('more rules', 1032199, 420, [(2, 402), (12, 412), (13, 413), (14, 414)], []),
    8: ('season', 1327112, 421, [(4, 404), (5, 405)], []),
    9: ('in match', 663561, 383, [(0, 400), (1, 401)], []),
    90: ('coaching', 1032282, 141, [(0, 423), (1, 424)],
         [(60, 60, 214), (61, 61, 215), (62, 62, 216), (63, 63, 217), (64, 64, 425)]),
    92: ('coaching in match', 1032284, 141, [(0, 423), (1, 424)],
         [(60, 60, 214), (61, 61, 215), (62, 62, 216), (63, 63, 217), (64, 64, 425)]),
}


def matchup(sides):                     # MatchupScreen: 101/102 markers, per side s: s0 code,
    recs = [title(380 if sides == 2 else 392)]          # s1..s6 bar sprites, s9 icon anchor
    cx = [44, 132] if sides == 2 else [88]
    recs += [S(101, 'marker', cx[0], 34), S(102, 'marker', cx[0], 88)]
    for s in range(sides):
        base = (s + 1) * 10
        recs.append(B(base + 9, cx[s], 52, 0, 0))
        recs.append(T(base, 0, cx[s], 76, 60, 12))
        bar_x = (8 if s == 0 else 118) if sides == 2 else 92
        recs += [S(base + j, 'rating_bar', bar_x, 104 + 16 * (j - 1)) for j in range(1, 7)]
    label_x, label_w = (88, 56) if sides == 2 else (52, 72)
    recs += [T(0, 392 + j, label_x, 104 + 16 * (j - 1), label_w, 12) for j in range(1, 7)]
    return recs


def team_select(columns, header_w=130):
    """TeamSelectScreen: 19 icon anchor, 10 header, rows r = 1..9: 2r number, 3r name (tagged
    entry), 4r team code, 5r position, 6r rating.  columns: {digit: (x, w, align)}."""
    recs = [B(19, 160, 14, 0, 0), T(10, 0, 74, 14, header_w, 14)]
    for r in range(1, 10):
        y = 36 + 18 * (r - 1)
        for digit in sorted(columns):
            x, w, align = columns[digit]
            recs.append(T(digit * 10 + r, 0, x, y, w, 12, tag=r if digit == 3 else 0, align=align))
    return recs


def stats_panel():                      # 1548383 -> "95": 10 frame, 20, 50, 51, 31..38, 41..48
    recs = [B(10, 88, 114, 160, 170), T(20, 0, 88, 36, 130, 12), T(50, 0, 36, 52, 30, 12),
            T(51, 0, 140, 52, 30, 12)]
    for k in range(8):
        y = 70 + 15 * k
        recs += [T(31 + k, 0, 54, y, 70, 12, align='l'), S(41 + k, 'gauge', 92, y)]
    return recs


def lineup_screen():                    # 3022939 -> "91": 1000, rows 11+k / 21+k / 1+k / 31+k
    recs = [T(1000, 0, 88, 12, 168, 14)]
    for k in range(9):
        y = 34 + 18 * k
        recs += [T(11 + k, 0, 20, y, 34, 12), T(21 + k, 0, 52, y, 22, 12),
                 T(1 + k, 0, 106, y, 80, 12, tag=k + 1, align='l'), T(31 + k, 0, 160, y, 22, 12)]
    return recs


def season_hub():                       # 1327181 -> "77": 10/11/20/21 grid, 80, 90, 1000, 1..9
    items = [88, 89, 90, 91, 141, 206, 372, 220, 457]
    recs = [title(163), T(80, 430, 88, 28, 120, 12),
            T(10, 0, 44, 44, 60, 14), T(11, 0, 44, 58, 70, 12),
            T(20, 0, 132, 44, 60, 14), T(21, 0, 132, 58, 70, 12),
            T(90, 0, 88, 50, 120, 14)]
    recs += [T(k + 1, t, 88, 78 + 15 * k, 150, 13, tag=k + 1) for k, t in enumerate(items)]
    return recs


def calendar():                         # 2728015 -> "79": cells 1..21 (cell 1 tagged), 40, 50, 51
    recs = [title(90), T(40, 0, 88, 30, 168, 12)]
    for k in range(1, 22):
        c, r = (k - 1) % 7, (k - 1) // 7
        recs.append(T(k, 0, 14 + 24 * c, 56 + 24 * r, 22, 18, tag=1 if k == 1 else 0))
    recs += [T(51, 431, 48, 136, 60, 12), T(50, 432, 128, 136, 60, 12)]
    return recs


def standings():                        # 3317840 -> "80": 1 division, 2 conference, 10r+c cells
    recs = [title(93), T(2, 0, 88, 28, 120, 12), T(1, 0, 88, 42, 120, 12)]
    col_x = [24, 62, 86, 110, 134, 158]
    recs += [T(60 + c, 433 + c if c < 5 else 353, col_x[c], 60, 34 if c == 0 else 22, 12)
             for c in range(6)]
    for r in range(1, 6):
        for c in range(6):
            recs.append(T(10 * r + c, 0, col_x[c], 76 + 16 * (r - 1), 34 if c == 0 else 22, 12))
    return recs


def bracket():                          # 2728014 -> "78": cells 11..88, 110, 120, 130, 131
    recs = [title(96), B(120, 88, 112, 168, 136), T(110, 0, 88, 88, 40, 14),
            S(130, 'arrow_left', 8, 112), S(131, 'arrow_right', 168, 112)]
    # column ci: (cells, first y, pitch); the code shifts column ci right by ci * (w + 3)
    columns = {0: (8, 50, 16), 1: (4, 58, 32), 2: (2, 74, 64), 3: (1, 106, 0),
               4: (1, 106, 0), 5: (2, 74, 64), 6: (4, 58, 32), 7: (8, 50, 16)}
    for ci in range(8):
        n, y0, pitch = columns[ci]
        recs += [T((ci + 1) * 10 + cj + 1, 0, 17, y0 + pitch * cj, 26, 12) for cj in range(n)]
    return recs


def awards():                           # 589911 -> "87": 71 title, 72 name, 73 team
    return [title(220), T(71, 0, 88, 60, 160, 30), T(72, 0, 88, 100, 160, 14),
            T(73, 0, 88, 120, 60, 14)]


def stats_table():                      # 2801761 -> "97": 1..5, 6, grid 10..45, 50..53, 7, 8, 9
    col = [(11, 14), (44, 48), (83, 26), (111, 24), (137, 24), (163, 24)]
    recs = [B(7, 88, 106, 172, 160), B(8, 88, 70, 168, 14), B(9, 111, 52, 24, 12),
            T(1, 0, 88, 36, 160, 12), T(2, 0, 58, 52, 76, 12)]
    recs += [T(3 + k, 0, col[3 + k][0], 52, 24, 12) for k in range(3)]
    for r in range(4):
        for c in range(6):
            recs.append(T(10 * (r + 1) + c, 0, col[c][0], 70 + 16 * r, col[c][1], 12,
                          align='l' if c == 1 else 'c'))
    recs += [T(6, 438, 88, 150, 160, 22, align='c'),
             S(50, 'arrow_up', 172, 64), S(51, 'arrow_down', 172, 126),
             S(52, 'arrow_left', 96, 52), S(53, 'arrow_right', 174, 52)]
    return recs


def box_score():                        # 2728024 -> "88": SwapTask (36 records)
    px = [64, 84, 104, 124, 144, 164]
    recs = [B(42, 88, 80, 168, 96), B(41, 88, 104, 168, 144), T(80, 0, 88, 42, 150, 12)]
    recs += [T(k + 1, t, px[k], 58, 18, 12) for k, t in enumerate([4, 5, 6, 128, 440, 441])]
    for team, y in ((10, 74), (20, 90)):
        recs.append(T(team, 0, 30, y, 40, 12))
        recs += [T(team + k + 1, 0, px[k], y, 18, 12) for k in range(6)]
    recs += [T(7, 442, 50, 110, 60, 12), T(8, 0, 100, 110, 20, 12), T(9, 0, 140, 110, 40, 12),
             T(40, 443, 88, 122, 120, 12)]
    for k in range(3):
        y = 136 + 14 * k
        recs += [T(50 + k, 444 + k, 22, y, 30, 12), T(60 + k, 0, 84, y, 90, 12),
                 T(70 + k, 0, 150, y, 36, 12)]
    return recs


def lineup_panel():                     # 1548382 -> "94": 1..5, 11..15, 80, 90 frame
    recs = [B(90, 88, 110, 150, 120), T(80, 0, 88, 62, 130, 12)]
    for k in range(5):
        y = 80 + 16 * k
        recs += [T(1 + k, 0, 30, y, 22, 12, align='r'), T(11 + k, 0, 96, y, 100, 12, align='l')]
    return recs


def layouts():
    """file -> (id, records).  Every layout is screen sized (176 x 220, centre 88/110).
    ScreenBase reads the record count from header byte 17, not from the id's size bits, so a
    layout may hold more records than its size bits suggest (options page 6 does)."""
    out = {
        3: (737283, main_menu()),
        96: (540768, language_menu()),
        81: (663633, help_menu()),
        82: (1179730, static_page()),
        86: (442454, button_page()),
        85: (958549, menu_layout()),
        5: (2138117, matchup(2)),
        4: (1400836, matchup(1)),
        83: (2728019, team_select({2: (12, 20, 'r'), 3: (64, 76, 'l'), 4: (124, 28, 'c'),
                                   5: (154, 24, 'c')})),
        84: (3391572, team_select({2: (14, 20, 'r'), 3: (64, 76, 'l'), 4: (124, 28, 'c'),
                                   5: (154, 24, 'c')})),
        98: (3686498, team_select({2: (12, 18, 'r'), 3: (56, 64, 'l'), 4: (106, 28, 'c'),
                                   5: (134, 20, 'c'), 6: (160, 26, 'r')})),
        95: (1548383, stats_panel()),
        91: (3022939, lineup_screen()),
        77: (1327181, season_hub()),
        79: (2728015, calendar()),
        80: (3317840, standings()),
        78: (2728014, bracket()),
        87: (589911, awards()),
        97: (2801761, stats_table()),
        88: (2728024, box_score()),
        94: (1548382, lineup_panel()),
    }
    for f, (_, lid, title_text, settings, actions) in OPTIONS_PAGES.items():
        out[f] = (lid, options_page(title_text, settings, actions))
    return out


# =================================================================================================
# ENCODERS
# =================================================================================================
SIG = b'\x89PNG\r\n\x1a\n'


def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))


def ihdr(w, h, depth, colour):
    return chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, colour, 0, 0, 0))


def idat_solid(w, h, pixel):
    """pixel: bytes of one pixel (RGB / RGBA); one solid rectangle, filter 0 rows."""
    raw = (b'\0' + pixel * w) * h
    return chunk(b'IDAT', zlib.compress(raw, 9))


def idat_bits(w, h, bit):
    """1-bit grey rectangle, every pixel = bit."""
    row = bytes([0xff if bit else 0]) * ((w + 7) // 8)
    return chunk(b'IDAT', zlib.compress((b'\0' + row) * h, 9))


def png_rgb(w, h, rgb):
    return SIG + ihdr(w, h, 8, 2) + idat_solid(w, h, bytes(rgb)) + chunk(b'IEND', b'')


def manm(seqs, entries, layers, base_wh=(0, 0), pivot=(0, 0)):
    """seqs: (length, fps, start entry); entries: (image slot, w, h); layers: [(xs, ys)]."""
    t = len(entries)
    body = struct.pack('>BBBBBbbB', 0, base_wh[0], base_wh[1], len(seqs), len(layers),
                       pivot[0], pivot[1], 0)
    body += bytes(s[0] for s in seqs) + bytes(s[1] for s in seqs)
    body += b''.join(struct.pack('>H', s[2]) for s in seqs)
    for field in range(3):
        body += b''.join(struct.pack('>H', e[field]) for e in entries)
    for xs, ys in layers:
        body += struct.pack('%db' % t, *xs) + struct.pack('%db' % t, *ys)
    assert len(body) == 8 + 4 * len(seqs) + 6 * t + 2 * len(layers) * t
    return chunk(b'mANM', body)


def one_image_sprite(w, h, pivot, image_ihdr, image_idat):
    """F = T = 1, L = 1: Sprite.activate decodes the whole file, so IHDR has the real size."""
    return (SIG + image_ihdr + manm([(1, 0, 0)], [(0, w, h)], [([pivot[0]], [pivot[1]])], (w, h))
            + image_idat + chunk(b'IEND', b''))


def rgb_sprite(w, h, pivot, rgb):
    return one_image_sprite(w, h, pivot, ihdr(w, h, 8, 2), idat_solid(w, h, bytes(rgb)))


def font_file(spec):
    n = 128
    widths = []
    for c in range(n):
        ch = chr(c)
        if c <= 32 or c == 127 or ch == '|':
            widths.append(0)
        elif ch in spec['narrow']:
            widths.append(spec['narrow_w'])
        elif ch in spec['wide']:
            widths.append(spec['wide_w'])
        else:
            widths.append(spec['width'])
    height = spec['height']
    # image slots in the order Sprite.activate hands IDATs out: first entry (in entry order)
    # with a nonzero width and an empty slot.  127 carries the 1x1 blank image for width-0 bytes.
    sizes = []                                  # slot -> (w, h, pixel)
    slot_of = {}
    entry_wh = []
    for c in range(n):
        if c == 127:
            key = ('blank', 1, 1)
        elif widths[c]:
            key = ('glyph', widths[c], height)
        else:
            entry_wh.append(None)
            continue
        if key not in slot_of:
            slot_of[key] = len(sizes)
            pixel = bytes(FONT_COLOUR) if key[0] == 'glyph' else b'\0\0\0\0'
            sizes.append((key[1], key[2], pixel))
        entry_wh.append(key)
    blank = slot_of[('blank', 1, 1)]
    entries, xs, ys = [], [], []
    for c in range(n):
        key = entry_wh[c]
        if key is None:
            entries.append((blank, 0, 0))
            ys.append(1)
        else:
            entries.append((slot_of[key], key[1], key[2]))
            ys.append(key[2])
        xs.append(0)
    seqs = [(1, 0, c) for c in range(n)]
    data = SIG + ihdr(spec['width'], height, 8, 6)
    data += manm(seqs, entries, [(xs, ys)], (spec['width'], height),
                 (spec['advance'], spec['space']))
    for w, h, pixel in sizes:
        data += idat_solid(w, h, pixel)
    return data + chunk(b'IEND', b'')


def text_table(strings):
    """3 ignored bytes, then N + 1 big-endian absolute offsets, then the string bytes."""
    pos = 3 + 2 * (len(strings) + 1)
    offsets, blob = [], b''
    for s in strings:
        offsets.append(pos + len(blob))
        blob += s
    offsets.append(pos + len(blob))
    return b'\0\0\0' + b''.join(struct.pack('>H', o) for o in offsets) + blob


ALIGN = {'l': 0x10, 'c': 0x11, 'r': 0x12, 'tl': 0x00}


def layout_bytes(records, resolve):
    hdr = bytearray(18)
    hdr[7], hdr[8] = SCREEN_W // 2, SCREEN_H // 2
    hdr[10], hdr[11] = SCREEN_W, SCREEN_H
    hdr[17] = len(records)
    out = bytes(hdr)
    for r in records:
        b = bytearray(18)
        b[0:2] = struct.pack('>H', r['id'])
        b[2:6] = struct.pack('>i', resolve(r))
        b[6] = r['type']
        for key, at in (('x', 7), ('y', 8), ('w', 10), ('h', 11)):
            v = r.get(key, 0)
            assert 0 <= v <= 255, (r, key)
            b[at] = v
        b[9] = r.get('z', 0) & 0xff
        b[12:14] = struct.pack('>H', r.get('tag', 0))
        b[17] = ALIGN[r.get('align', 'c')] if r['type'] in (3, 4) else 0
        out += bytes(b)
    return out


def schedule(games, asg, teams=TEAM_COUNT):
    """Circle-method round robin: every round each team plays once; `games` rounds on distinct
    ascending days, the all-star day strictly inside the span and free of games."""
    step = 2
    while 1 + (games - 1) * step <= asg + step:
        step += 1
    days, d = [], 1
    for _ in range(games):
        if d == asg:
            d += 1
        days.append(d)
        d += step
    assert days[-1] <= 255 and asg not in days and days[0] < asg < days[-1]
    m = teams - 1                              # teams 0..28 rotate, team 29 fixed
    out = []
    for rnd, day in enumerate(days):
        r = rnd % m
        flip = (rnd // m) % 2
        pairs = [(teams - 1, r)] + [((r + i) % m, (r - i) % m) for i in range(1, teams // 2)]
        for k, (a, b) in enumerate(pairs):
            home, away = (a, b) if (k + rnd + flip) % 2 == 0 else (b, a)
            out.append((day, home, away))
    return struct.pack('>I', len(out)) + b''.join(bytes(g) for g in out)


class Lcg:
    def __init__(self, seed):
        self.s = seed & 0x7fffffff

    def next(self, n):
        self.s = (self.s * 1103515245 + 12345) & 0x7fffffff
        return (self.s >> 8) % n


def player_name(rng, used):
    while True:
        c, v = NAME_CONSONANTS, NAME_VOWELS
        name = (c[rng.next(len(c))].upper() + v[rng.next(5)] + c[rng.next(len(c))]
                + v[rng.next(5)] + ('' if rng.next(2) else c[rng.next(len(c))]))
        if name not in used:
            used.add(name)
            return name.encode('ascii')


def roster_file():
    """Bytes 4..7 = offset of the offset list, 8..11 = entries (records + 1 end entry)."""
    records = []
    used = set()
    for team in range(ROSTER['records']):
        rng = Lcg(1000 + team * 7919)
        allstar = team >= TEAM_COUNT
        fwd = sorted(set(10 + rng.next(20) for _ in range(40)))[:9]
        while len(fwd) < 9:
            fwd.append(fwd[-1] + 1)
        numbers = fwd + [2, 3, 4, 5, 6, 8] + [30 + rng.next(2)]
        body = bytes([len(POSITIONS)])
        for i, kind in enumerate(POSITIONS):
            if allstar:
                nib = [1 + rng.next(3) for _ in range(8)]
                name = b'Alt %d' % (i + 1)
            else:
                nib = [6 + rng.next(8) for _ in range(8)]
                name = player_name(rng, used)
            assert len(name) <= 15
            ratings = bytes((nib[2 * k] << 4) | nib[2 * k + 1] for k in range(4))
            body += bytes([0, 0, numbers[i], kind, 0]) + ratings + bytes([0, len(name)]) + name
        records.append(body)
    count = len(records) + 1
    list_at = 12
    offsets, pos = [], list_at + 4 * count
    for r in records:
        offsets.append(pos)
        pos += len(r)
    offsets.append(pos)
    return (b'\0' * 4 + struct.pack('>II', list_at, count)
            + b''.join(struct.pack('>I', o) for o in offsets) + b''.join(records))


# =================================================================================================
# CHECKS: replay the Java readers on the written bytes
# =================================================================================================
def walk_chunks(data, start=8):
    pos, out = start, []
    while pos != len(data):
        n = struct.unpack('>I', data[pos:pos + 4])[0]
        kind = data[pos + 4:pos + 8]
        body = data[pos + 8:pos + 8 + n]
        crc = struct.unpack('>I', data[pos + 8 + n:pos + 12 + n])[0]
        out.append((pos, kind, body, crc))
        pos += n + 12
        assert pos <= len(data), 'chunk runs past the end'
    return out


def decode_png(data):
    """Minimal PNG check: signature, every CRC, IHDR first, IDAT stream of the right size."""
    assert data[:8] == SIG
    chunks = walk_chunks(data)
    for _, kind, body, crc in chunks:
        assert zlib.crc32(kind + body) == crc, 'bad CRC in %r' % kind
    assert chunks[0][1] == b'IHDR' and chunks[-1][1] == b'IEND'
    w, h, depth, colour = struct.unpack('>IIBB', chunks[0][2][:10])
    bpp = {(8, 2): 3, (8, 6): 4, (1, 0): 1 / 8, (8, 3): 1}[(depth, colour)]
    raw = zlib.decompress(b''.join(b for _, k, b, _ in chunks if k == b'IDAT'))
    stride = int(w * bpp + 0.999)
    assert len(raw) == h * (1 + stride), 'IDAT size does not match IHDR %dx%d' % (w, h)
    assert all(raw[y * (1 + stride)] == 0 for y in range(h))
    return w, h


def check_sprite(data, size_bits):
    """Sprite.activate / load / createFrameImage, then decode every image it would build."""
    assert len(data) <= size_bits, 'file longer than its size bits'
    png = bytearray(min(size_bits, 4096))
    png[:8] = SIG
    pos = 8
    frame = None
    images = {}
    for cpos, kind, body, crc in walk_chunks(data):
        assert zlib.crc32(kind + body) == crc
        n = len(body) + 12
        if kind == b'mANM':
            f, layers = body[3], body[4]
            lengths = body[8:8 + f]
            t = sum(lengths)
            assert len(body) == 8 + 4 * f + 6 * t + 2 * layers * t, 'mANM length'
            assert layers >= 1
            table = body[8:8 + 4 * f + 6 * t]

            def u16(at):
                return (table[at] << 8) | table[at + 1]
            starts = [u16(2 * f + 2 * i) for i in range(f)]
            pair = 4 * f
            slots = [u16(pair + 2 * e) for e in range(t)]
            widths = [u16(pair + 2 * t + 2 * e) for e in range(t)]
            heights = [u16(pair + 4 * t + 2 * e) for e in range(t)]
            assert all(s < t for s in slots) and all(s < t for s in starts)
            frame = dict(t=t, slots=slots, widths=widths, heights=heights, starts=starts)
        elif kind == b'IDAT':
            assert frame is not None, 'IDAT before mANM'
            if frame['t'] > 1:
                e = next(e for e in range(frame['t'])
                         if frame['slots'][e] not in images and frame['widths'][e] != 0)
                built = bytearray(png[:pos]) + data[cpos:cpos + n] + chunk(b'IEND', b'')
                assert len(built) <= len(png), 'rebuilt frame PNG exceeds the 4096 buffer'
                built[16:24] = struct.pack('>II', frame['widths'][e], frame['heights'][e])
                built[29:33] = struct.pack('>I', zlib.crc32(bytes(built[12:29])))
                images[frame['slots'][e]] = decode_png(bytes(built))
                assert images[frame['slots'][e]] == (frame['widths'][e], frame['heights'][e])
            else:
                images[0] = decode_png(data)
                assert images[0] == (frame['widths'][0], frame['heights'][0])
        else:
            png[pos:pos + n] = data[cpos:cpos + n]
            pos += n
    assert frame is not None, 'no mANM chunk'
    return frame, images


def check_font(data, size_bits):
    frame, images = check_sprite(data, size_bits)
    assert frame['starts'] == list(range(len(frame['starts']))), 'sequence c must start at c'
    for c in range(33, 127):
        if chr(c) != '|':
            assert frame['widths'][c] > 0 and frame['slots'][c] in images, 'glyph %r' % chr(c)
    for c in range(128):
        assert frame['slots'][c] in images, 'entry %d has no image' % c
    return frame


def check_text(data, size_bits, count):
    assert len(data) <= size_bits
    offs = [struct.unpack('>H', data[3 + 2 * k:5 + 2 * k])[0] for k in range(count + 1)]
    assert offs[-1] == len(data) < 32768
    for k in range(count):
        s = data[offs[k]:offs[k + 1]]
        assert len(s) > 0, 'empty text %d' % k
        assert all(32 <= ch <= 126 for ch in s), 'text %d' % k
    return [data[offs[k]:offs[k + 1]] for k in range(count)]


def check_layout(data):
    n = data[17]
    assert len(data) == 18 + 18 * n
    ids = []
    for i in range(n):
        rec = data[18 + 18 * i:36 + 18 * i]
        assert rec[6] in (2, 3, 4, 5)
        ids.append(struct.unpack('>H', rec[0:2])[0])
    return n, ids


def check_schedule(data, games, asg, size_bits):
    assert len(data) <= size_bits
    n = struct.unpack('>I', data[:4])[0]
    assert len(data) == 4 + 3 * n
    counts = [0] * TEAM_COUNT
    last = 0
    per_day = {}
    for i in range(n):
        day, home, away = data[4 + 3 * i:7 + 3 * i]
        assert 1 <= day <= 255 and day >= last and day != asg and home != away
        last = day
        for t in (home, away):
            assert t < TEAM_COUNT
            assert (day, t) not in per_day, 'team twice on one day'
            per_day[(day, t)] = 1
            counts[t] += 1
    assert counts == [games] * TEAM_COUNT
    first = data[4]
    assert first < asg < last


def check_roster(data, size_bits):
    assert len(data) <= size_bits
    start, count = struct.unpack('>II', data[4:12])
    assert start % 4 == 0 and count == ROSTER['records'] + 1
    offs = [struct.unpack('>I', data[start + 4 * i:start + 4 * i + 4])[0] for i in range(count)]
    assert offs[-1] == len(data)
    for r in range(count - 1):                  # PlayFormation.parse
        i = offs[r]
        n = data[i]
        assert n == 16
        i += 1
        kinds = []
        for _ in range(n):
            i += 2
            i += 1                              # jersey
            kinds.append(data[i])
            i += 1 + 1 + 4 + 1
            assert data[i] <= 15
            i += data[i] + 1
        assert kinds == POSITIONS and i == offs[r + 1]


# =================================================================================================
# BUILD
# =================================================================================================
def build():
    files = {}                                  # file number -> bytes
    report = []

    # fonts
    for name, spec in FONTS.items():
        data = font_file(spec)
        check_font(data, spec['id'] >> 12)
        files[spec['file']] = data
        report.append((spec['file'], spec['id'], len(data), 'font ' + name))

    # sprites named by layouts
    sprite_ids = {}
    sprite_rows = []
    for name, (f, w, h, px, py, rgb) in SPRITES.items():
        data = rgb_sprite(w, h, (px, py), rgb)
        sid = (len(data) << 12) | f
        check_sprite(data, sid >> 12)
        files[f] = data
        sprite_ids[name] = sid
        report.append((f, sid, len(data), 'sprite %s %dx%d (new id)' % (name, w, h)))
        sprite_rows.append(len(report) - 1)

    hs = HELP_SPRITE
    data = rgb_sprite(hs['w'], hs['h'], (0, 0), hs['rgb'])
    check_sprite(data, hs['id'] >> 12)
    files[hs['file']] = data
    report.append((hs['file'], hs['id'], len(data), 'Menu help sprite'))

    ai = ALLSTAR_ICON
    data = one_image_sprite(ai['w'], ai['h'], (ai['w'] // 2, ai['h'] // 2),
                            ihdr(ai['w'], ai['h'], 1, 0), idat_bits(ai['w'], ai['h'], 1))
    check_sprite(data, ai['id'] >> 12)
    files[ai['file']] = data
    report.append((ai['file'], ai['id'], len(data), 'all-star icon'))

    ti = TEAM_ICON
    for i in range(TEAM_COUNT):
        hue = i * 360 // TEAM_COUNT
        rgb = hsv(hue)
        data = rgb_sprite(ti['w'], ti['h'], (ti['w'] // 2, ti['h'] // 2), rgb)
        tid = ti['base_id'] + i
        assert tid & 0xfff == ti['first_file'] + i
        check_sprite(data, tid >> 12)
        files[ti['first_file'] + i] = data
        report.append((ti['first_file'] + i, tid, len(data), 'team icon %d' % i))

    # images
    for f, iid, w, h, rgb in IMAGES:
        data = png_rgb(w, h, rgb)
        assert decode_png(data) == (w, h)
        if iid is not None:
            assert iid & 0xfff == f and len(data) <= iid >> 12
        files[f] = data
        report.append((f, iid, len(data), 'image %dx%d' % (w, h)))

    # texts
    texts = dict((k, 'Unused %d' % k) for k in range(TEXT_MIN_COUNT))
    texts.update(CODE_TEXTS)
    texts.update(LAYOUT_TEXTS)
    texts.update(MATCH_TEXTS)
    top = max(texts)
    strings = [texts.get(k, 'Unused %d' % k).encode('ascii') for k in range(top + 1)]
    for k, s in texts.items():
        assert s.count('%') == (PLACEHOLDERS.get(k, 0) if k != 153 else 2), k
    assert b'%VERSION%' in strings[153]
    for f, tid in ((99, 42877027), (100, 46555236), (101, 44949605)):
        data = text_table(strings)
        check_text(data, tid >> 12, len(strings))
        files[f] = data
        report.append((f, tid, len(data), 'text table, %d strings' % len(strings)))

    # layouts
    def resolve(r):
        if r['type'] == 2:
            return sprite_ids[r['res']]
        if r['type'] in (3, 4) and r['res']:
            assert r['res'] in texts, 'layout names missing text %r' % r['res']
        return r['res']
    users = {}
    for f, (lid, records) in sorted(layouts().items()):
        assert lid & 0xfff == f
        for r in records:
            if r['type'] == 2:
                users.setdefault(r['res'], []).append('%d:%d' % (f, r['id']))
        data = layout_bytes(records, resolve)
        n, ids = check_layout(data)
        files[f] = data
        report.append((f, lid, len(data), 'layout, %d records' % n))

    for row, name in zip(sprite_rows, SPRITES):          # which layout:child names each sprite
        f, sid, size, what = report[row]
        report[row] = (f, sid, size, what + ', used by layout:child ' + ' '.join(users[name]))

    # season data
    for f, sid, games, asg in SCHEDULES:
        data = schedule(games, asg)
        check_schedule(data, games, asg, sid >> 12)
        files[f] = data
        report.append((f, sid, len(data), 'schedule, %d games per team' % games))
    data = roster_file()
    check_roster(data, ROSTER['id'] >> 12)
    files[ROSTER['file']] = data
    report.append((ROSTER['file'], ROSTER['id'], len(data), 'roster, %d records' % ROSTER['records']))
    for name, data in match_files().items():
        files[int(name)] = data
        report.append((int(name), None, len(data), 'match resource'))
    data = game_data()
    files[27] = data
    report.append((27, 20205595, len(data), 'game data, tables 0..2'))

    return files, report, sprite_ids, strings


def hsv(hue):
    """Fully saturated colour for a hue in degrees (team icon colours)."""
    h = hue / 60.0
    i = int(h) % 6
    f = h - int(h)
    v, p, q, t = 220, 40, int(220 - 180 * f), int(40 + 180 * f)
    return [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][i]


def main():
    files, report, sprite_ids, strings = build()
    os.makedirs(OUT, exist_ok=True)
    for f, data in files.items():
        with open(os.path.join(OUT, str(f)), 'wb') as fh:
            fh.write(data)
    for f, rid, size, what in sorted(report):
        bits = '' if rid is None else '%10d  bits %6d' % (rid, rid >> 12)
        print('%4d  %5d bytes  %-28s %s' % (f, size, bits, what))
    if '--list' in sys.argv:
        for k, s in enumerate(strings):
            print('%4d %s' % (k, s.decode()))


if __name__ == '__main__':
    main()
