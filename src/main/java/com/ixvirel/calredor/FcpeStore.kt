/*
 * Finds, downloads and deletes the FCPE pitch model file through the ModelStore directories and
 * ModelRepo. A missing or empty file counts as not installed, and download failures surface as
 * Missing.
 */
package com.ixvirel.calredor

import android.content.Context
import com.ixvirel.calredor.repo.ModelRepo
import java.io.File
import java.io.IOException

/**
 * FCPE 音高模型(fcpe_q8.onnx)的查找、下载与删除。
 */
object FcpeStore {

    const val FILE = "fcpe_q8.onnx"

    /** 已装好的 FCPE，没有或是空文件都当没有 */
    fun file(ctx: Context): File? {
        val f = ModelStore.locate(ctx, FILE)
        return f?.takeIf { it.length() > 0 }
    }

    fun ready(ctx: Context): Boolean = file(ctx) != null

    /** 已就绪直接报完成；否则从模型仓库下载 FCPE，装进内部目录 */
    @Throws(Missing::class)
    fun download(ctx: Context, man: ModelRepo.Manifest?, progress: (Float) -> Unit) {
        if (ready(ctx)) { progress(1f); return }
        // A null manifest is reported as having no enabled repository.
        man ?: throw Missing(noRepo = true)
        val dest = File(ModelStore.internalDir(ctx), FILE)
        // A false result from downloadPitch is reported as the repositories lacking the model.
        if (!ModelRepo.downloadPitch(man, FILE, dest, progress)) throw Missing(noRepo = false)
    }

    /** 删除 FCPE，在所有候选目录里都清一遍 */
    fun delete(ctx: Context) {
        // Every candidate root is cleared, so copies in several directories all go; each delete
        // result is ignored.
        for (root in ModelStore.candidateDirs(ctx)) File(root, FILE).delete()
    }

    /** FCPE 下载不了 → 区分是"没有启用的仓库"还是"仓库里没有 FCPE" */
    class Missing(val noRepo: Boolean) : IOException(
        if (noRepo) tr("没有启用的模型仓库") else tr("已添加的模型仓库里没有 FCPE 模型")
    )
}
