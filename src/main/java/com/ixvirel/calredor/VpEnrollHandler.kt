package com.ixvirel.calredor

/**
 * Reports the result of a voiceprint enrollment: a toast for success (with a re-record hint
 * when the consistency is low) or for the failure, then `done` with whether it succeeded.
 */
internal class VpEnrollHandler(
    private val result: Result<Voiceprint.Data>,
    private val done: (Boolean) -> Unit,
    private val model: MainViewModel,
) {
    fun handle() {
        // Consistency below 0.60 still counts as success. Only the toast text changes, and `done`
        // still gets true.
        result.onSuccess {
            model.toast(
                tr(
                    if (it.consistency < 0.60f) "声纹已录入，但录音里杂音或别人的声音偏多，建议安静环境重录" else "声纹已录入",
                ),
            )
        }
        result.onFailure { model.toast(tr("录入失败：{0}", it.message ?: it.javaClass.simpleName)) }
        // Runs after the single toast on both paths, since a Result is either success or failure.
        done(result.isSuccess)
    }
}
