#!/usr/bin/env python3
"""Stand-in for a Maven mirror serving the QNN runtime AAR that the NPU runtime download (QnnPack) fetches by HTTP
Range: maven/com/qualcomm/qti/qnn-runtime/2.42.0/qnn-runtime-2.42.0.aar, a zip with the jni/arm64-v8a/ entries it
reads. Not the runtime: each .so is a few lines of text, so the download runs to its SHA-256 check against the
pinned values and stops there with the app's message. The app reaches it only through its own setting: 设置 ›
NPU 加速 › Maven 镜像 http://127.0.0.1:8765/maven while stubs/model-repo is served (serve.py). The AAR is committed.

    python3 stubs/model-repo/maven-mirror.py
"""
import os
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
AAR = os.path.join(HERE, "maven", "com", "qualcomm", "qti", "qnn-runtime", "2.42.0", "qnn-runtime-2.42.0.aar")
LIBS = ["libQnnSystem.so", "libQnnHtp.so", "libQnnHtpPrepare.so"] + \
       ["libQnnHtpV%d%s.so" % (v, k) for v in (68, 69, 73, 75, 79, 81) for k in ("Stub", "Skel")]

if __name__ == "__main__":
    os.makedirs(os.path.dirname(AAR), exist_ok=True)
    with zipfile.ZipFile(AAR, "w", zipfile.ZIP_DEFLATED) as z:
        date = (2024, 1, 1, 0, 0, 0)
        z.writestr(zipfile.ZipInfo("AndroidManifest.xml", date), '<manifest package="com.qualcomm.qti.qnn"/>\n')
        for name in LIBS:
            text = "".join("stand-in %s, line %d: not the QNN runtime (stubs/model-repo/maven-mirror.py)\n" % (name, i)
                           for i in range(40))
            z.writestr(zipfile.ZipInfo("jni/arm64-v8a/" + name, date), text, zipfile.ZIP_DEFLATED)
