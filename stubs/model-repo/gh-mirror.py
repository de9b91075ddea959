#!/usr/bin/env python3
"""Stand-in for a GitHub download mirror (a proxy that serves <mirror>/<GitHub URL>), for the app's update
check, update download and manual fetch. The app reaches it only through its own setting: add
http://127.0.0.1:PORT/gh as a custom mirror (关于 › 下载镜像 › 自定义镜像) while stubs/model-repo is served.

Writes under gh/ the files at the paths the app asks for (the GitHub URL after the mirror, as
http.server maps it): the update feeds (stable, beta, latest update.json) announcing newer versions
than the app's 2.1.4-alpha.2, their release files, the manual with a revision one above the bundled
src/main/assets/manual.md and a note that it is the fetched copy, and the Tailscale plugin's release (its manifest
and the stand-in plugin, which the build makes). The plugin's manifest counts only when two mirrors agree: add the
mirror twice, as http://127.0.0.1:PORT/gh and http://localhost:PORT/gh.

    python3 stubs/model-repo/gh-mirror.py
"""
import json
import re
import shutil
from pathlib import Path

HERE = Path(__file__).resolve().parent
ROOT = HERE.parent.parent
OUT = HERE / "gh"
REPO = "https://github.com/example-owner/CalreDor"          # Updater.REPO
TS_PLUGIN = "https://github.com/example-owner/example-app/releases/download/ts-plugin-v0.1.1/"  # LinkTailscale
MANUAL = "https://raw.githubusercontent.com/example-owner/example-repo/main/docs/manual.md"  # ManualStore.URL


def local(url):
    """Where http.server finds <mirror>/<url>: it collapses the double slash of https://."""
    return OUT / url.replace("://", ":/", 1)


def release(version, notes, size):
    name = "CalreDor-%s.apk" % version
    url = "%s/releases/download/v%s/%s" % (REPO, version, name)
    f = local(url)
    f.parent.mkdir(parents=True, exist_ok=True)
    # The release file: bytes of the announced size (no real APK is built here).
    f.write_bytes(bytes((i * 31 + 7) % 251 for i in range(size)))
    return {"tag": "v" + version, "notes": notes, "assets": [{"name": name, "url": url, "size": size}]}


def feed(path, rel):
    f = local(REPO + path)
    f.parent.mkdir(parents=True, exist_ok=True)
    f.write_text(json.dumps(rel, ensure_ascii=False, indent=2), encoding="utf-8")


shutil.rmtree(OUT, ignore_errors=True)
stable = release("2.2.0", "## 2.2.0\n- 新增：日志导出带问题类型\n- 修复：下载中断后无法继续", 3 * 1024 * 1024)
beta = release("2.3.0-beta.1", "## 2.3.0-beta.1\n- 测试：新的变声调度", 2 * 1024 * 1024)
feed("/releases/download/update-feed/stable.json", stable)
feed("/releases/download/update-feed/beta.json", beta)
feed("/releases/latest/download/update.json", stable)

text = (ROOT / "src/main/assets/manual.md").read_text(encoding="utf-8")
rev = int(re.search(r"<!--\s*manual-rev:\s*(\d+)\s*-->", text).group(1))
text = text.replace("manual-rev: %d" % rev, "manual-rev: %d" % (rev + 1), 1)
text = text.replace("\n\n", "\n\n> 这是从镜像取到的线上版（修订 %d）。\n\n" % (rev + 1), 1)
local(MANUAL).parent.mkdir(parents=True, exist_ok=True)
local(MANUAL).write_text(text, encoding="utf-8")
# The Tailscale plugin's release (LinkTailscale.MANIFEST_GH): the stand-in plugin and its manifest, as the build makes
# them (target/ts-plugin/, stubs/tailscale/).
for name in ("manifest.json", "libmicmask_tailscale.so"):
    built = ROOT / "target/ts-plugin" / name
    if not built.is_file():
        print("no", built, "- build first (mvn -B -q -o compile) for the Tailscale plugin")
        break
    f = local(TS_PLUGIN + name)
    f.parent.mkdir(parents=True, exist_ok=True)
    shutil.copyfile(built, f)
print("wrote", OUT)
