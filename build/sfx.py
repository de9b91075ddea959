#!/usr/bin/python3
# Writes the built-in sound effects (SoundBoard.ORDER) into src/main/assets/sfx: short generated sounds, the plainest
# working form of the effect pack that SoundBoard.installBuiltins seeds on the first start. Each is a 16 kHz mono
# 16-bit WAV under the <name>.mp3 file name installBuiltins looks for: it copies every asset to sfx_tmp.mp3 and
# decodes it through MediaExtractor, which tells the format by the content (as the host's extractor does for WAV).
# The same bytes come out on every run. Run from the project's root: python3 build/sfx.py
import math
import os
import random
import struct
import wave

RATE = 16000
OUT = os.path.join("src", "main", "assets", "sfx")


def tone(hz, t):
    """A buzzy tone: the first four harmonics of hz (hz may be a function of time)."""
    f = hz(t) if callable(hz) else hz
    return sum(math.sin(2 * math.pi * f * k * t) / k for k in range(1, 5)) / 2


def env(t, a, d):
    """Attack of a seconds, then an exponential decay with time constant d."""
    return min(1.0, t / a) * math.exp(-max(0.0, t - a) / d)


def bursts(starts, length, voice):
    """voice(t) played from each start time for length seconds."""
    return lambda t: sum(voice(t - s) for s in starts if 0 <= t - s < length)


def sounds():
    rnd = random.Random(7)
    noise = lambda: rnd.uniform(-1, 1)
    claps = sorted(rnd.uniform(0, 0.9) for _ in range(40))
    return {
        "大笑": (0.8, bursts([0, 0.18, 0.36, 0.54], 0.13, lambda t: env(t, 0.01, 0.05) * (tone(230 - 200 * t, t) + 0.3 * noise()))),
        "鼓掌": (1.0, bursts(claps, 0.05, lambda t: env(t, 0.001, 0.01) * noise())),
        "欢呼": (1.0, lambda t: env(t, 0.2, 0.5) * (0.5 * noise() + tone(lambda x: 300 + 300 * x, t))),
        "唏嘘": (0.8, lambda t: env(t, 0.15, 0.3) * 0.6 * noise()),
        "哇哦": (0.7, lambda t: env(t, 0.05, 0.3) * tone(lambda x: 300 + 600 * x * (0.7 - x), t)),
        "叮": (0.6, lambda t: env(t, 0.002, 0.15) * math.sin(2 * math.pi * 1320 * t)),
        "失败": (1.2, lambda t: (env(t % 0.3, 0.02, 0.12) if t < 0.9 else env(t - 0.9, 0.02, 0.25))
                 * 0.6 * tone([392, 370, 349, 330][min(3, int(t / 0.3))], t)),
        "冷笑话": (1.0, lambda t: bursts([0, 0.2], 0.2, lambda x: env(x, 0.002, 0.05) * math.sin(2 * math.pi * (150 - 200 * x) * x))(t)
                   + (env(t - 0.4, 0.002, 0.2) * 0.5 * noise() if t >= 0.4 else 0)),
        "乌鸦": (0.9, bursts([0, 0.45], 0.35, lambda t: env(t, 0.02, 0.12) * (1 + math.sin(2 * math.pi * 30 * t)) / 2
                                                 * (2 * ((600 * t) % 1) - 1))),
    }


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (sec, f) in sounds().items():
        pcm = b"".join(struct.pack("<h", int(max(-1.0, min(1.0, 0.7 * f(i / RATE))) * 32767)) for i in range(int(sec * RATE)))
        with wave.open(os.path.join(OUT, name + ".mp3"), "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(RATE)
            w.writeframes(pcm)


if __name__ == "__main__":
    main()
