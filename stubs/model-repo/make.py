#!/usr/bin/python3
# Stand-in for a model repository (what a user's GitHub / ModelScope / CNB repository serves): writes site/,
# a models.json with the fields ModelRepo.parse reads and the small files it lists, each with its real sha256
# and size. Served with the rest of stubs/model-repo (README), the repository address is http://127.0.0.1:8765/site/
# Needs Debian's python3-onnx (models.py); the generated site/ is committed, so CI needs no Python package.
import hashlib
import io
import json
import math
import os
import struct
import wave
import zipfile

import models

HERE = os.path.dirname(os.path.abspath(__file__))
SITE = os.path.join(HERE, "site")
FILES = os.path.join(SITE, "files")


def tone(hz, sec, rate=16000):
    """A 16-bit mono WAV of a sine tone."""
    n = int(sec * rate)
    pcm = b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * hz * i / rate))) for i in range(n))
    b = io.BytesIO()
    with wave.open(b, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(pcm)
    return b.getvalue()


def write(rel, data):
    p = os.path.join(SITE, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "wb") as f:
        f.write(data)
    return rel


def entry(rel, **extra):
    with open(os.path.join(SITE, rel), "rb") as f:
        data = f.read()
    return dict(extra, url=rel, sha256=hashlib.sha256(data).hexdigest(), size=len(data))


def split(rel, n):
    """Cuts a file into n parts beside it (parts-NN); the entry keeps the whole file's sha256 and size."""
    with open(os.path.join(SITE, rel), "rb") as f:
        data = f.read()
    step = (len(data) + n - 1) // n
    return [write("%s.part%02d" % (rel, i), data[i * step:(i + 1) * step]) for i in range(n)]


def main():
    models.build(FILES)
    f = lambda name: entry("files/" + name, name=name)
    voices = []
    for vid, title, gender, hz in [("atri48", "亚托莉", "female", 660), ("yui", "由依", "female", 550)]:
        prev = {k: entry(write("previews/%s_%s.wav" % (vid, k), tone(hz if k == "female" else hz / 2, 0.5)),
                         duration=0.5, pitch=0 if k == "female" else -12) for k in ("male", "female")}
        files = [f(vid + "_stream_netg.onnx")]
        if vid == "yui":
            files[0]["parts"] = split(files[0]["url"], 2)
        voices.append(dict(id=vid, name=title, author="CalreDor 测试仓库", desc="本地替身仓库的小模型", license="CC0",
                           gender=gender, files=files, preview=prev))
    mim3 = io.BytesIO()
    with zipfile.ZipFile(mim3, "w") as z:
        # A fixed date, so that the pack (and its sha256) comes out the same on every run
        z.writestr(zipfile.ZipInfo("manifest.json", (2024, 1, 1, 0, 0, 0)), json.dumps(dict(format="mim3", version=1, group="铃声", author="CalreDor 测试仓库",
                                                    sounds=[dict(file="ding.wav", name="叮")]), ensure_ascii=False))
        z.writestr(zipfile.ZipInfo("ding.wav", (2024, 1, 1, 0, 0, 0)), tone(880, 0.3))
    sounds = [entry(write("sounds/beep.wav", tone(440, 0.4)), pack="测试", name="嘀"),
              entry(write("sounds/chime.mim3", mim3.getvalue()), pack="铃声", name="铃声包")]
    # The TTS pack: TtsAssetStore.FILES, then each emotion's reference features (RefFeatureStore.EMOTIONS), which
    # the stand-in synthesizer (stubs/tts) reads as pitch, pitch range and rate, in percent of espeak-ng's own.
    refs = [("ref/%s.refbin" % e, struct.pack("<3f", *f)) for e, f in [
        ("neutral", (100, 100, 100)), ("happy", (125, 160, 110)), ("sad", (85, 50, 85)), ("angry", (110, 140, 120))]]
    tts = [entry(write("tts/" + p, data), path=p) for p, data in [
        ("tts.onnx", open(os.path.join(FILES, "hubert_base.onnx"), "rb").read()),
        ("tokens.txt", "\n".join("%s %d" % (c, i) for i, c in enumerate("_abcdefghijklmnopqrstuvwxyz")).encode()),
    ] + refs]
    man = dict(base=[f("hubert_base.onnx")], models=voices, file=[f("file_stream_full.onnx")],
               pitch=[f("fcpe_q8.onnx")], tts=tts, sounds=sounds)
    with open(os.path.join(SITE, "models.json"), "w") as out:
        json.dump(man, out, ensure_ascii=False, indent=1)


if __name__ == "__main__":
    main()
