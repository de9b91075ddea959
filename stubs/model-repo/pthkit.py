#!/usr/bin/python3
# Stand-in for the .pth import kit (src/main/assets/pthkit.zip, which PthConvert reads) and .pth voices to import with
# it (stubs/model-repo/pth/). Not the real kit: its templates are tiny generators at the sizes of models.py's stream
# models (phone [1,T,768] for v2 or [1,T,256] for v1, pitch, pitchf → 48 kHz audio [1,1,T·480]), whose weights come
# from the .pth as each plan names them; the same tiny graph serves every rate and both tiers (L35, L55).
# Kit entries: cal.bin, and per version, rate and tier a plan, an f32 template and a qdq (int8) template.
#   plan lines:  copy|t TARGET KEY   (a .pth weight as it is | transposed), wn TARGET KEY_G KEY_V (weight norm folded),
#                q TARGET AXIS       (TARGET_quantized/_scale/_zero_point in the qdq template: int8 per channel),
#                act TENSOR          (TENSOR_scale/_zero_point in the qdq template, from the calibrated range)
#   cal.bin:     "PCAL", int32 version 1, int32 count, then per segment int32 dim, int32 T, float32 phone[T·dim],
#                int32 pitch[T] (coarse bins), float32 pitchf[T] (Hz); little-endian
# A .pth here is a PyTorch zip checkpoint written without torch: <stem>/data.pkl (pickle protocol 2, each tensor a
# torch._utils._rebuild_tensor_v2 over a persistent ('storage', torch.HalfStorage, key, 'cpu', numel)) and
# <stem>/data/<key> (the raw little-endian values), as torch.load reads it; the dict holds weight, config, info, sr,
# f0 and version, as RVC saves a voice. Needs Debian's python3-onnx (models.py); the outputs are committed.
#     /usr/bin/python3 stubs/model-repo/pthkit.py
import collections
import io
import math
import os
import pickle
import struct
import sys
import types
import zipfile

import numpy as np
from onnx import helper, numpy_helper

import models
from models import F, I64, _c, _save

HERE = os.path.dirname(os.path.abspath(__file__))
KIT = os.path.join(HERE, "..", "..", "src", "main", "assets", "pthkit.zip")
PTH = os.path.join(HERE, "pth")
H = 8                                   # the tiny generator's hidden width
W_PHONE, W_POST = "onnx::MatMul_601", "onnx::Conv_612"   # template names, as an export numbers them
ACT = "/enc_p/lrelu/LeakyRelu_output_0"
DATE = (2024, 1, 1, 0, 0, 0)


def plan(tag):
    return "\n".join([
        "# %s: template initializers from the .pth weights, then what the qdq template quantizes" % tag,
        "t    %s  enc_p.emb_phone.weight" % W_PHONE,
        "copy enc_p.emb_phone.bias  enc_p.emb_phone.bias",
        "copy enc_p.emb_pitch.weight  enc_p.emb_pitch.weight",
        "wn   %s  dec.conv_post.weight_g  dec.conv_post.weight_v" % W_POST,
        "q    %s  1" % W_PHONE,
        "q    %s  0" % W_POST,
        "act  phone",
        "act  %s" % ACT,
    ]) + "\n"


def template(path, dim, qdq):
    """The tiny generator: phone → Linear, + pitch embedding, LeakyRelu, 1×1 conv_post, sigmoid → the sine source's
    amplitude. Weights are zero placeholders; qdq quantizes phone and the LeakyRelu output (uint8) and both weights
    (int8 per channel)."""
    z = lambda shape, name, dt=np.float32: numpy_helper.from_array(np.zeros(shape, dt), name)
    inits = [z((H,), "enc_p.emb_phone.bias"), z((256, H), "enc_p.emb_pitch.weight"), _c([0.4], "gain")]
    nodes = []

    def quant(x, name):
        """x → QuantizeLinear → DequantizeLinear, its scale and zero point named after it; returns the new name."""
        inits.extend([_c(1.0, x + "_scale"), _c(0, x + "_zero_point", np.uint8)])
        nodes.append(helper.make_node("QuantizeLinear", [x, x + "_scale", x + "_zero_point"], [x + "_q"], name=name + "/Q"))
        nodes.append(helper.make_node("DequantizeLinear", [x + "_q", x + "_scale", x + "_zero_point"], [x + "_dq"], name=name + "/DQ"))
        return x + "_dq"

    def weight(w, shape, axis):
        if not qdq:
            inits.append(z(shape, w))
            return w
        inits.extend([z(shape, w + "_quantized", np.int8), numpy_helper.from_array(np.ones(shape[axis], np.float32), w + "_scale"),
                      z((shape[axis],), w + "_zero_point", np.int8)])
        nodes.append(helper.make_node("DequantizeLinear", [w + "_quantized", w + "_scale", w + "_zero_point"], [w + "_dq"],
                                      name=w + "/DQ", axis=axis))
        return w + "_dq"

    phone = quant("phone", "/enc_p/phone") if qdq else "phone"
    nodes += [
        helper.make_node("MatMul", [phone, weight(W_PHONE, (dim, H), 1)], ["/enc_p/emb_phone/MatMul_output_0"], name="/enc_p/emb_phone/MatMul"),
        helper.make_node("Add", ["/enc_p/emb_phone/MatMul_output_0", "enc_p.emb_phone.bias"], ["/enc_p/emb_phone/Add_output_0"], name="/enc_p/emb_phone/Add"),
        helper.make_node("Gather", ["enc_p.emb_pitch.weight", "pitch"], ["/enc_p/emb_pitch/Gather_output_0"], name="/enc_p/emb_pitch/Gather", axis=0),
        helper.make_node("Add", ["/enc_p/emb_phone/Add_output_0", "/enc_p/emb_pitch/Gather_output_0"], ["/enc_p/Add_output_0"], name="/enc_p/Add"),
        helper.make_node("LeakyRelu", ["/enc_p/Add_output_0"], [ACT], name="/enc_p/lrelu/LeakyRelu", alpha=0.1),
    ]
    h = quant(ACT, "/enc_p/lrelu") if qdq else ACT
    nodes += [
        helper.make_node("Transpose", [h], ["/dec/Transpose_output_0"], name="/dec/Transpose", perm=[0, 2, 1]),
        helper.make_node("Conv", ["/dec/Transpose_output_0", weight(W_POST, (1, H, 1), 0)], ["/dec/conv_post/Conv_output_0"],
                         name="/dec/conv_post/Conv", kernel_shape=[1]),
        helper.make_node("Transpose", ["/dec/conv_post/Conv_output_0"], ["a1"], name="/dec/Transpose_1", perm=[0, 2, 1]),
        helper.make_node("Sigmoid", ["a1"], ["a2"]),
        helper.make_node("Mul", ["a2", "gain"], ["amp"]),
    ]
    models._source(nodes, inits, 480, 48000, "amp")
    nodes.append(helper.make_node("Transpose", ["wave"], ["audio"], perm=[0, 2, 1]))
    _save(nodes, "pthkit", [helper.make_tensor_value_info("phone", F, [1, "T", dim]),
                            helper.make_tensor_value_info("pitch", I64, [1, "T"]),
                            helper.make_tensor_value_info("pitchf", F, [1, "T"])],
          [helper.make_tensor_value_info("audio", F, [1, 1, "N"])], inits, path)


def coarse(f0):
    """Hz → the generator's 1..255 pitch bins (mel scale; 50 Hz and unvoiced are 1), as the engine computes them."""
    lo, hi = 1127 * math.log(1 + 50 / 700), 1127 * math.log(1 + 1100 / 700)
    return 1 if f0 <= 0 else int(min(max((1127 * math.log(1 + f0 / 700) - lo) * 254 / (hi - lo) + 1, 1), 255))


def cal():
    """Calibration segments for both widths: HuBERT-like features (tanh of noise) and a gliding pitch with an
    unvoiced stretch, three segments of 12 frames each."""
    rng = np.random.default_rng(50)
    segs = []
    for dim in (768, 256):
        for k in range(3):
            t = 12
            phone = np.tanh(rng.normal(0, 0.8, (t, dim))).astype("<f4")
            f0 = np.linspace(120 + 40 * k, 260 - 30 * k, t).astype("<f4")
            f0[2 * k:2 * k + 2] = 0
            segs.append(struct.pack("<ii", dim, t) + phone.tobytes() + struct.pack("<%di" % t, *map(coarse, f0)) + f0.tobytes())
    return b"PCAL" + struct.pack("<ii", 1, len(segs)) + b"".join(segs)


def kit():
    tmp = os.path.join(HERE, "pthkit.tmp.onnx")
    with zipfile.ZipFile(KIT, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr(zipfile.ZipInfo("cal.bin", DATE), cal(), zipfile.ZIP_DEFLATED)
        for version, dim in (("v1", 256), ("v2", 768)):
            for rate in ("32k", "40k", "48k"):
                for tier in ("L35", "L55"):
                    tag = "%s_%s_%s" % (version, rate, tier)
                    z.writestr(zipfile.ZipInfo(tag + ".plan", DATE), plan(tag), zipfile.ZIP_DEFLATED)
                    for kind in ("f32", "qdq"):
                        template(tmp, dim, kind == "qdq")
                        with open(tmp, "rb") as f:
                            z.writestr(zipfile.ZipInfo("%s_%s.onnx" % (tag, kind), DATE), f.read(), zipfile.ZIP_DEFLATED)
    os.remove(tmp)


# ---- a PyTorch zip checkpoint, written without torch ----

class _Storage:
    def __init__(self, key, data):
        self.key, self.data = key, data


def _rebuild_tensor_v2(*args):
    raise RuntimeError("stand-in: only pickled, never called")


class HalfStorage:
    pass


def _torch_names():
    """Module objects under the names a checkpoint refers to, so that pickle writes them by name."""
    torch, utils = types.ModuleType("torch"), types.ModuleType("torch._utils")
    _rebuild_tensor_v2.__module__, _rebuild_tensor_v2.__qualname__ = "torch._utils", "_rebuild_tensor_v2"
    HalfStorage.__module__ = "torch"
    torch.HalfStorage, utils._rebuild_tensor_v2, torch._utils = HalfStorage, _rebuild_tensor_v2, utils
    sys.modules.setdefault("torch", torch)
    sys.modules.setdefault("torch._utils", utils)


class _Tensor:
    def __init__(self, storage, shape):
        self.storage, self.shape = storage, shape

    def __reduce__(self):
        stride = tuple(int(np.prod(self.shape[i + 1:])) for i in range(len(self.shape)))
        return _rebuild_tensor_v2, (self.storage, 0, tuple(self.shape), stride, False, collections.OrderedDict())


class _Pickler(pickle.Pickler):
    def persistent_id(self, obj):
        if isinstance(obj, _Storage):
            return "storage", HalfStorage, obj.key, "cpu", obj.data.size
        return None


def pth(path, version, sr, f0, dim, seed):
    """A tiny RVC voice: the weights the plans name (half precision, as RVC saves them) and the fields PthImport reads."""
    _torch_names()
    rng = np.random.default_rng(seed)
    weights = collections.OrderedDict([
        ("enc_p.emb_phone.weight", rng.normal(0, 0.05, (H, dim))),
        ("enc_p.emb_phone.bias", rng.normal(0, 0.1, (H,))),
        ("enc_p.emb_pitch.weight", rng.normal(0, 0.3, (256, H))),
        ("dec.conv_post.weight_g", np.full((1, 1, 1), 1.5)),
        ("dec.conv_post.weight_v", rng.normal(0, 1.0, (1, H, 1))),
    ])
    storages, obj = [], collections.OrderedDict()
    for k, v in weights.items():
        s = _Storage(str(len(storages)), v.astype("<f2"))
        storages.append(s)
        obj[k] = _Tensor(s, list(v.shape))
    # RVC's config list (spec channels, segment size, widths, heads, layers, kernel, dropout, resblock kind and
    # sizes, upsample rates [12], initial channels, upsample kernels, speakers, gin channels, rate), here tiny
    config = [1025, 32, H, H, H, 2, 1, 3, 0, "1", [3], [[1]], [10, 10, 2, 2], H, [16, 16, 4, 4], 1, H, int(sr[:-1]) * 1000]
    ckpt = {"weight": obj, "config": config, "info": "stand-in voice", "sr": sr, "f0": f0, "version": version}
    data = io.BytesIO()
    _Pickler(data, protocol=2).dump(ckpt)
    stem = os.path.splitext(os.path.basename(path))[0]
    with zipfile.ZipFile(path, "w", zipfile.ZIP_STORED) as z:
        z.writestr(zipfile.ZipInfo(stem + "/data.pkl", DATE), data.getvalue())
        z.writestr(zipfile.ZipInfo(stem + "/byteorder", DATE), "little")
        for s in storages:
            z.writestr(zipfile.ZipInfo(stem + "/data/" + s.key, DATE), s.data.tobytes())
        z.writestr(zipfile.ZipInfo(stem + "/version", DATE), "3\n")


if __name__ == "__main__":
    kit()
    os.makedirs(PTH, exist_ok=True)
    pth(os.path.join(PTH, "demo.pth"), "v2", "40k", 1, 768, 60)
    pth(os.path.join(PTH, "nof0.pth"), "v2", "40k", 0, 768, 62)
