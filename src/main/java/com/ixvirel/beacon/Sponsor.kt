/*
 * Parses the public sponsor wall JSON into plain value objects and checks sponsor signatures with
 * an EC public key. SponsorWall.parse reads the "sponsors", "plans" and "contributors" arrays
 * through the objects() helper and maps each JSON object to an Entry, Plan or Contributor. Text
 * fields that must exist use optString, and optional ones become null through the optStringOrNull
 * and optLongOrNull helpers. SponsorSig.verify rebuilds the signed text from its own arguments and
 * returns false instead of throwing when anything fails.
 */
package com.ixvirel.beacon

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/** `GET …/sponsors` 的公开赞助墙：方案、赞助者、贡献者。 */
class SponsorWall(
    val count: Int,
    val total: Double,
    val plans: List<Plan>,
    val sponsors: List<Entry>,
    val contributors: List<Contributor>,
) {
    class Plan(val id: String, val title: String, val price: Double, val desc: String)

    /** kind：sponsor / contributor；时间均为秒。 */
    class Entry(
        val kind: String, val name: String, val avatar: String, val qq: String?, val remark: String?,
        val amount: Double?, val since: Long, val last: Long?, val expire: Long?,
    )

    class Contributor(
        val login: String, val name: String, val avatarUrl: String, val htmlUrl: String,
        val contributions: Int, val remark: String?,
    )

    companion object {
        /**
         * count falls back to the number of parsed sponsors when the key is absent, and total
         * falls back to 0.0. Each array is fetched with optJSONArray, which yields null for a
         * missing key, before objects() turns it into objects.
         */
        fun parse(j: JSONObject): SponsorWall {
            val sponsors = j.optJSONArray("sponsors").objects().map {
                // amount is null when the key is absent or holds JSON null, so "no amount" stays
                // apart from 0.0. since uses plain optLong and becomes 0 when absent, while last
                // and expire become null.
                Entry(it.optString("kind", "sponsor"), it.optString("name"), it.optString("avatar"),
                    it.optStringOrNull("qq"), it.optStringOrNull("remark"),
                    if (it.has("amount") && !it.isNull("amount")) it.optDouble("amount") else null,
                    it.optLong("since"), it.optLongOrNull("last"), it.optLongOrNull("expire"))
            }
            return SponsorWall(
                count = j.optInt("count", sponsors.size),
                total = j.optDouble("total", 0.0),
                plans = j.optJSONArray("plans").objects().map {
                    Plan(it.optString("id"), it.optString("title"), it.optDouble("price", 0.0), it.optString("desc"))
                },
                sponsors = sponsors,
                contributors = j.optJSONArray("contributors").objects().map {
                    Contributor(it.optString("login"), it.optString("name"), it.optString("avatar_url"),
                        it.optString("html_url"), it.optInt("contributions"), it.optStringOrNull("remark"))
                },
            )
        }
    }
}

/** 赞助绑定结果：成功带 until（毫秒）与被挤下线的设备数；失败带 error 与可重试时间 nextAt。 */
data class SponsorBindResult(
    val ok: Boolean,
    val until: Long?,
    val evicted: Int,
    val error: String?,
    val nextAt: Long?,
)

/**
 * 赞助签名校验：服务端用私钥对 `appId:installId:until:iat` 做 SHA256withECDSA，
 * 本地用 Options.sponsorPublicKey（X.509 DER 的 base64）验签。
 */
internal object SponsorSig {
    /**
     * The signed message is appId, installId, until and iat joined by colons in UTF-8; for example
     * "a:i1:200:100". getOrDefault turns any failure into false, including a bad key, bad Base64,
     * a bad signature encoding or a mismatch.
     */
    fun verify(publicKeyB64: String, appId: String, installId: String, until: Long, iat: Long, sig: String): Boolean =
        runCatching {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.DEFAULT)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update("$appId:$installId:$until:$iat".toByteArray(Charsets.UTF_8))
                // 签名兼容 URL-safe base64
                verify(Base64.decode(sig.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
            }
        }.getOrDefault(false)
}

/**
 * has plus isNull keeps an absent key and an explicit JSON null apart from 0, which optLong alone
 * would return for both.
 */
private fun JSONObject.optLongOrNull(key: String): Long? = if (!has(key) || isNull(key)) null else optLong(key)
