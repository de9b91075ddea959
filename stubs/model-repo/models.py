# Stand-in model files for the local model repository (stubs/model-repo): tiny ONNX graphs under the
# names ModelStore looks for. Not real voices: they only let the app's download, install and load paths run.
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper


def _save(graph, path):
    m = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    m.ir_version = 7
    onnx.checker.check_model(m)
    onnx.save(m, path)


def _dense(name, inp, out, n_in, n_out, seed):
    w = np.random.default_rng(seed).normal(0, 0.1, (n_in, n_out)).astype(np.float32)
    g = helper.make_graph(
        [helper.make_node("MatMul", [inp, "w"], ["h"]), helper.make_node("Tanh", ["h"], [out])], name,
        [helper.make_tensor_value_info(inp, TensorProto.FLOAT, ["B", "T", n_in])],
        [helper.make_tensor_value_info(out, TensorProto.FLOAT, ["B", "T", n_out])],
        [numpy_helper.from_array(w, "w")])
    return g


def build(out_dir):
    """Writes the base, pitch, voice and sentence-level models into out_dir."""
    os.makedirs(out_dir, exist_ok=True)
    _save(_dense("hubert", "source", "feats", 1, 8, 1), os.path.join(out_dir, "hubert_base.onnx"))
    _save(_dense("fcpe", "mel", "sal", 8, 4, 2), os.path.join(out_dir, "fcpe_q8.onnx"))
    for i, voice in enumerate(["atri48", "yui"]):
        _save(_dense(voice, "phone", "audio", 8, 1, 10 + i), os.path.join(out_dir, voice + "_stream_netg.onnx"))
    _save(_dense("file", "phone", "audio", 8, 1, 20), os.path.join(out_dir, "file_stream_full.onnx"))
