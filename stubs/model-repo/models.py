# Stand-in model files for the local model repository (stubs/model-repo): tiny but real ONNX graphs with the
# names, inputs and outputs LiveRvc feeds them. Not trained voices: small random weights in the shape of each
# stage (HuBERT features, FCPE pitch salience, a sine-source generator), so the engine's whole path runs.
# make.py calls build() for site/files/ (Debian's python3-onnx); run by itself, this file writes the packaged
# calibration speech (src/main/resources/calredor/bench-speech.wav). Both outputs are committed.
import os
import struct

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

HERE = os.path.dirname(os.path.abspath(__file__))
F = TensorProto.FLOAT
I64 = TensorProto.INT64


def _save(nodes, name, inputs, outputs, inits, path):
    g = helper.make_graph(nodes, name, inputs, outputs, inits)
    m = helper.make_model(g, opset_imports=[helper.make_opsetid("", 13)], producer_name="calredor-stub")
    m.ir_version = 7
    onnx.checker.check_model(m)
    onnx.save(m, path)


def _w(rng, shape, scale, name):
    return numpy_helper.from_array((rng.normal(0, scale, shape)).astype(np.float32), name)


def _c(value, name, dtype=np.float32):
    return numpy_helper.from_array(np.array(value, dtype=dtype), name)


def hubert(path):
    """source [1,T] 16 kHz → feat [1,T/320,768] (v2) and feat9 [1,T/320,256] (v1): one 20 ms frame per row."""
    rng = np.random.default_rng(1)
    nodes = [
        helper.make_node("Unsqueeze", ["source", "ax1"], ["x3"]),
        helper.make_node("Conv", ["x3", "wc"], ["c"], strides=[320], kernel_shape=[320]),
        helper.make_node("Transpose", ["c"], ["ct"], perm=[0, 2, 1]),
        helper.make_node("MatMul", ["ct", "w12"], ["h12"]),
        helper.make_node("Tanh", ["h12"], ["feat"]),
        helper.make_node("MatMul", ["ct", "w9"], ["h9"]),
        helper.make_node("Tanh", ["h9"], ["feat9"]),
    ]
    _save(nodes, "hubert", [helper.make_tensor_value_info("source", F, [1, "T"])],
          [helper.make_tensor_value_info("feat", F, [1, "F", 768]), helper.make_tensor_value_info("feat9", F, [1, "F", 256])],
          [_c([1], "ax1", np.int64), _w(rng, (8, 1, 320), 0.2, "wc"), _w(rng, (8, 768), 0.5, "w12"),
           _w(rng, (8, 256), 0.5, "w9")], path)


def fcpe(path):
    """mel [1,T,128] → salience [1,T,360], peaking in 100–400 Hz; near zero where the mel is silent."""
    rng = np.random.default_rng(2)
    b = rng.normal(0, 1.0, (8, 360)).astype(np.float32)
    bias = np.full(360, -8.0, np.float32)
    bias[98:220] = 0.0
    nodes = [
        helper.make_node("MatMul", ["mel", "a"], ["h"]),
        helper.make_node("Tanh", ["h"], ["ht"]),
        helper.make_node("MatMul", ["ht", "b"], ["s"]),
        helper.make_node("Add", ["s", "bias"], ["sb"]),
        helper.make_node("Sigmoid", ["sb"], ["sal"]),
        helper.make_node("ReduceMean", ["mel"], ["lvl"], axes=[2], keepdims=1),
        helper.make_node("Mul", ["lvl", "two"], ["lvl2"]),
        helper.make_node("Add", ["lvl2", "twelve"], ["lvl3"]),
        helper.make_node("Sigmoid", ["lvl3"], ["gate"]),
        helper.make_node("Mul", ["sal", "gate"], ["salience"]),
    ]
    _save(nodes, "fcpe", [helper.make_tensor_value_info("mel", F, [1, "T", 128])],
          [helper.make_tensor_value_info("salience", F, [1, "T", 360])],
          [_w(rng, (128, 8), 0.1, "a"), numpy_helper.from_array(b, "b"), numpy_helper.from_array(bias, "bias"),
           _c(2.0, "two"), _c(12.0, "twelve")], path)


def _source(nodes, inits, hop, rate, amp):
    """The sine source of an NSF generator: pitchf [1,T] → sin(2π·cumsum(f0/rate) + ph) [1,T·hop,1], unvoiced
    frames silent. The start phase is a ScatterND in l_sin_gen, which PhaseLock swaps for its ph0 input."""
    inits += [_c([2], "ax2", np.int64), _c(np.ones((1, 1, hop)), "up"), _c([1, -1, 1], "flat", np.int64),
              _c(1.0 / rate, "inv"), _c(2 * np.pi, "tau"), _c(1, "axis1", np.int64), _c(0.0, "zero"),
              _c(np.zeros((1, 1, 1)), "ini"), _c([[0, 0, 0]], "ini_at", np.int64), _c([0.0], "ini_v")]
    nodes += [
        helper.make_node("Unsqueeze", ["pitchf", "ax2"], ["f3"]),
        helper.make_node("Mul", ["f3", "up"], ["fu"]),
        helper.make_node("Reshape", ["fu", "flat"], ["fs"]),
        helper.make_node("Mul", ["fs", "inv"], ["rad"]),
        helper.make_node("CumSum", ["rad", "axis1"], ["cyc"]),
        helper.make_node("ScatterND", ["ini", "ini_at", "ini_v"], ["rand_ini"], name="/l_sin_gen/ScatterND"),
        helper.make_node("Add", ["cyc", "rand_ini"], ["ph"], name="/l_sin_gen/Add"),
        helper.make_node("Mul", ["ph", "tau"], ["arg"]),
        helper.make_node("Sin", ["arg"], ["sine"]),
        helper.make_node("Greater", ["fs", "zero"], ["vb"]),
        helper.make_node("Cast", ["vb"], ["voiced"], to=F),
        helper.make_node("Mul", [amp, "up"], ["au"]),
        helper.make_node("Reshape", ["au", "flat"], ["af"]),
        helper.make_node("Mul", ["sine", "voiced"], ["sv"]),
        helper.make_node("Mul", ["sv", "af"], ["wave"]),
    ]


def netg(path, emb, seed):
    """Stream generator (48 kHz, 480 samples per 10 ms frame): phone [1,T,emb], pitch [1,T] (coarse bins),
    pitchf [1,T] (Hz) → audio [1,1,T·480]. The phone and pitch bin set each frame's loudness."""
    rng = np.random.default_rng(seed)
    inits = [_w(rng, (emb, 1), 0.05, "wa"), _w(rng, (256, 1), 0.3, "pe"), _c([0.4], "gain")]
    nodes = [
        helper.make_node("MatMul", ["phone", "wa"], ["a0"]),
        helper.make_node("Gather", ["pe", "pitch"], ["pb"], axis=0),
        helper.make_node("Add", ["a0", "pb"], ["a1"]),
        helper.make_node("Sigmoid", ["a1"], ["a2"]),
        helper.make_node("Mul", ["a2", "gain"], ["amp"]),
    ]
    _source(nodes, inits, 480, 48000, "amp")
    nodes.append(helper.make_node("Transpose", ["wave"], ["audio"], perm=[0, 2, 1]))
    _save(nodes, "netg", [helper.make_tensor_value_info("phone", F, [1, "T", emb]),
                          helper.make_tensor_value_info("pitch", I64, [1, "T"]),
                          helper.make_tensor_value_info("pitchf", F, [1, "T"])],
          [helper.make_tensor_value_info("audio", F, [1, 1, "N"])], inits, path)


def full(path, seed):
    """Sentence-level generator (40 kHz, 400 samples per frame), the whole-file RVC inputs: phone [1,T,768],
    phone_lengths [1], pitch, pitchf, ds [1] (speaker id), rnd [1,192,T] (noise) → audio [1,1,T·400]."""
    rng = np.random.default_rng(seed)
    inits = [_w(rng, (768, 1), 0.05, "wa"), _w(rng, (256, 1), 0.3, "pe"), _w(rng, (4, 1), 0.5, "spk"),
             _c([0.4], "gain"), _c([1], "ax1", np.int64), _c(0.01, "nz")]
    nodes = [
        helper.make_node("MatMul", ["phone", "wa"], ["a0"]),
        helper.make_node("Gather", ["pe", "pitch"], ["pb"], axis=0),
        helper.make_node("Gather", ["spk", "ds"], ["sb"], axis=0),
        helper.make_node("ReduceMean", ["rnd"], ["rm"], axes=[1], keepdims=0),
        helper.make_node("Mul", ["rm", "nz"], ["rn"]),
        helper.make_node("Unsqueeze", ["rn", "ax2"], ["rn3"]),
        helper.make_node("Add", ["a0", "pb"], ["a1"]),
        helper.make_node("Add", ["a1", "sb"], ["a2"]),
        helper.make_node("Add", ["a2", "rn3"], ["a3"]),
        helper.make_node("Sigmoid", ["a3"], ["a4"]),
        helper.make_node("Mul", ["a4", "gain"], ["amp"]),
    ]
    _source(nodes, inits, 400, 40000, "amp")
    nodes.append(helper.make_node("Transpose", ["wave"], ["audio"], perm=[0, 2, 1]))
    _save(nodes, "full", [helper.make_tensor_value_info("phone", F, [1, "T", 768]),
                          helper.make_tensor_value_info("phone_lengths", I64, [1]),
                          helper.make_tensor_value_info("pitch", I64, [1, "T"]),
                          helper.make_tensor_value_info("pitchf", F, [1, "T"]),
                          helper.make_tensor_value_info("ds", I64, [1]),
                          helper.make_tensor_value_info("rnd", F, [1, 192, "T"])],
          [helper.make_tensor_value_info("audio", F, [1, 1, "N"])], inits, path)


def faiss_index(path, d, nlist, per_list, seed):
    """A FAISS IndexIVFFlat file (as RVC's training writes it, "IwFl"), L2, for IndexConvert to import."""
    rng = np.random.default_rng(seed)
    cen = rng.normal(0, 0.5, (nlist, d)).astype("<f4")
    hdr = lambda n: struct.pack("<iqqqBi", d, n, 1 << 20, 1 << 20, 1, 1)
    out = [b"IwFl", hdr(nlist * per_list), struct.pack("<qq", nlist, 1),
           b"IxF2", hdr(nlist), struct.pack("<q", nlist * d), cen.tobytes(),
           struct.pack("<Bq", 0, 0), b"ilar", struct.pack("<qq", nlist, d * 4), b"full",
           struct.pack("<q", nlist) + struct.pack("<%dq" % nlist, *([per_list] * nlist))]
    for k in range(nlist):
        vecs = (cen[k] + rng.normal(0, 0.1, (per_list, d))).astype("<f4")
        out += [vecs.tobytes(), struct.pack("<%dq" % per_list, *range(k * per_list, (k + 1) * per_list))]
    with open(path, "wb") as f:
        f.write(b"".join(out))


def speech(path, rate=48000, sec=6):
    """Synthetic voiced speech (syllables of a gliding pitch with vowel-like harmonics, short gaps, a pause):
    the calibration replay's input, 48 kHz 16-bit mono, 6 s."""
    rng = np.random.default_rng(7)
    y = np.zeros(rate * sec)
    t = 0.15
    while t < sec - 0.3:
        if 2.4 < t < 2.9:
            t = 3.0
        dur = rng.uniform(0.15, 0.32)
        n = int(dur * rate)
        f0 = np.linspace(rng.uniform(150, 230), rng.uniform(120, 200), n)
        ph = 2 * np.pi * np.cumsum(f0) / rate
        f1, f2 = rng.uniform(300, 800), rng.uniform(900, 2400)
        s = sum(np.sin(k * ph) / k * (np.exp(-((k * f0 - f1) / 300) ** 2) + 0.6 * np.exp(-((k * f0 - f2) / 500) ** 2) + 0.05)
                for k in range(1, 30))
        env = np.sin(np.linspace(0, np.pi, n)) ** 0.6
        i = int(t * rate)
        y[i:i + n] += s * env
        t += dur + rng.uniform(0.04, 0.14)
    y = (y / np.abs(y).max() * 0.5 * 32767).astype("<i2")
    with open(path, "wb") as f:
        f.write(struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + y.nbytes, b"WAVE", b"fmt ", 16, 1, 1, rate,
                            rate * 2, 2, 16, b"data", y.nbytes))
        f.write(y.tobytes())


def speaker(path):
    """x [1,T,80] (mean-subtracted fbank) → emb [1,192]: each band's variance over time less the bands' mean, tiled to
    192. Not a trained CAM++: voices with energy in other bands give far apart embeddings, so the gate has work."""
    nodes = [
        helper.make_node("Mul", ["x", "x"], ["x2"]),
        helper.make_node("ReduceMean", ["x2"], ["v"], axes=[1], keepdims=0),
        helper.make_node("ReduceMean", ["v"], ["m"], axes=[1], keepdims=1),
        helper.make_node("Sub", ["v", "m"], ["c"]),
        helper.make_node("Slice", ["c", "s0", "s32", "ax1"], ["c32"]),
        helper.make_node("Concat", ["c", "c", "c32"], ["emb"], axis=1),
    ]
    inits = [_c([0], "s0", np.int64), _c([32], "s32", np.int64), _c([1], "ax1", np.int64)]
    _save(nodes, "speaker", [helper.make_tensor_value_info("x", F, [1, "T", 80])],
          [helper.make_tensor_value_info("emb", F, [1, 192])], inits, path)


def build(out_dir):
    """Writes the base, pitch, voice and sentence-level models (and a FAISS index to import) into out_dir."""
    os.makedirs(out_dir, exist_ok=True)
    p = lambda n: os.path.join(out_dir, n)
    hubert(p("hubert_base.onnx"))
    fcpe(p("fcpe_q8.onnx"))
    for i, name in enumerate(["atri48_stream_netg.onnx", "atri48_stream_netg_b50_l55.onnx", "atri48_stream_netg_compat.onnx"]):
        netg(p(name), 768, 10 + i)
    netg(p("yui_stream_netg.onnx"), 256, 20)
    full(p("file_stream_full.onnx"), 30)
    faiss_index(p("atri48.index"), 768, 2, 8, 40)


if __name__ == "__main__":
    speech(os.path.join(HERE, "..", "..", "src", "main", "resources", "calredor", "bench-speech.wav"))
    speaker(os.path.join(HERE, "..", "..", "src", "test", "resources", "speaker.onnx"))
