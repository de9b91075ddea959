/*
 * Runs the repository check on url and turns any thrown error into a Check holding mu and its
 * message.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.repo.ModelRepo

/** 检查模型仓；出错时不抛出，而是返回带错误信息（无信息时为 "?"）的 Check。 */
internal suspend fun checkRepo(repo: ModelRepo, url: String, mu: String): ModelRepo.Check =
    try {
        repo.check(url)
    } catch (t: Throwable) {
        ModelRepo.Check(mu, t.message ?: "?")
    }
