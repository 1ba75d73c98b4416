#!/usr/bin/env python3
"""Writes the app's placeholder drawables (small PNGs) into src/main/res/drawable-mdpi.

Each image is one solid shape in its own colour; buttons without text and the animation frames
carry a word or digit drawn with a 5x7 pixel font. Standard library only (zlib + struct).
Run from anywhere: python3 tools/placeholder-art.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable-mdpi")

# 5x7 glyphs, one string of five bits per row.
FONT = {
    "A": ["01110", "10001", "10001", "11111", "10001", "10001", "10001"],
    "B": ["11110", "10001", "10001", "11110", "10001", "10001", "11110"],
    "C": ["01110", "10001", "10000", "10000", "10000", "10001", "01110"],
    "E": ["11111", "10000", "10000", "11110", "10000", "10000", "11111"],
    "H": ["10001", "10001", "10001", "11111", "10001", "10001", "10001"],
    "K": ["10001", "10010", "10100", "11000", "10100", "10010", "10001"],
    "R": ["11110", "10001", "10001", "11110", "10100", "10010", "10001"],
    "S": ["01111", "10000", "10000", "01110", "00001", "00001", "11110"],
    "T": ["11111", "00100", "00100", "00100", "00100", "00100", "00100"],
    "1": ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    "2": ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    "3": ["11110", "00001", "00001", "01110", "00001", "00001", "11110"],
    "4": ["00010", "00110", "01010", "10010", "11111", "00010", "00010"],
    "5": ["11111", "10000", "11110", "00001", "00001", "10001", "01110"],
    "6": ["00110", "01000", "10000", "11110", "10001", "10001", "01110"],
}


def png(path, width, height, pixels):
    """pixels: list of rows, each a list of (r, g, b, a) tuples."""
    raw = b"".join(b"\x00" + b"".join(struct.pack("4B", *p) for p in row) for row in pixels)

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(raw, 9)))
        f.write(chunk(b"IEND", b""))


def rgb(hex_colour):
    return tuple(int(hex_colour[i:i + 2], 16) for i in (0, 2, 4)) + (255,)


CLEAR = (0, 0, 0, 0)


def image(name, width, height, colour, shape="rect", text="", text_colour="FFFFFF", scale=2):
    fill, ink = rgb(colour), rgb(text_colour)
    pixels = []
    for y in range(height):
        row = []
        for x in range(width):
            if shape == "circle":
                dx, dy = x - (width - 1) / 2.0, y - (height - 1) / 2.0
                inside = dx * dx + dy * dy <= (min(width, height) / 2.0) ** 2
            else:
                inside = True
            row.append(fill if inside else CLEAR)
        pixels.append(row)
    # The text is centred; each glyph is 5x7 pixels times scale, with one column of space.
    if text:
        text_width = (len(text) * 6 - 1) * scale
        left, top = (width - text_width) // 2, (height - 7 * scale) // 2
        for i, char in enumerate(text):
            for gy, bits in enumerate(FONT[char]):
                for gx, bit in enumerate(bits):
                    if bit == "1":
                        for sy in range(scale):
                            for sx in range(scale):
                                pixels[top + gy * scale + sy][left + (i * 6 + gx) * scale + sx] = ink
    png(os.path.join(OUT, name + ".png"), width, height, pixels)


def main():
    os.makedirs(OUT, exist_ok=True)
    # Back buttons (toolbar navigation icon and the screens' own back buttons).
    image("nav_btn_back", 56, 24, "E8A317", text="BACK", text_colour="212121")
    # Share button of the news detail.
    image("btn_share", 72, 28, "2E7D32", text="SHARE")
    # Avatar and wide profile image when logged out.
    image("no_avatar", 96, 96, "78909C", shape="circle")
    # Card image placeholders: loading (online) and offline.
    image("placeholder_square", 96, 96, "BDBDBD")
    image("no_wifi_square", 96, 96, "8D6E63")
    # Dice faces, one colour and digit each, and the two coin sides.
    for face, colour in zip("123456", ["C62828", "1565C0", "2E7D32", "6A1B9A", "EF6C00", "00838F"]):
        image("dice_" + face, 64, 64, colour, text=face, scale=5)
    image("coin_heads", 64, 64, "F9A825", shape="circle", text="H", text_colour="3E2723", scale=5)
    image("coin_tails", 64, 64, "9E9E9E", shape="circle", text="T", text_colour="212121", scale=5)


if __name__ == "__main__":
    main()
