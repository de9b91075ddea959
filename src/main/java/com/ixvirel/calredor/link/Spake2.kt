package com.ixvirel.calredor.link

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * SPAKE2 密码认证密钥交换（SHA-256 / P-256）。
 *
 *   Side A: X* = x·G + w·M ; Side B: Y* = y·G + w·N
 *   K = s·(peer − w·(对端掩码))
 *   TT = len_A || A || len_B || B || len_X* || X* || len_Y* || Y* || len_K || K || len_w || w
 *   SHA-256(TT)[0:16] = Ke, [16:32] = Kc
 *   ConfirmationKeys = HKDF(SHA-256, salt=null, ikm=Kc, info="ConfirmationKeys"||aad, L=32)
 *                      [0:16]=KcA [16:32]=KcB
 *   myConfirm = HMAC-SHA256(KcA,TT)（A）/ HMAC-SHA256(KcB,TT)（B）
 */
class Spake2(
    private val isA: Boolean, // true=A 侧（用 M 掩码），false=B 侧（用 N 掩码）
    private val idA: ByteArray,
    private val idB: ByteArray,
    private val w: BigInteger,
    fixedScalar: BigInteger? = null, // 固定标量；null 则随机生成
) {
    /**
     * 40 random bytes are reduced mod n−1 and then one is added, giving a scalar in [1, n). The
     * extra bytes keep the modular bias small.
     */
    private val s = fixedScalar ?: BigInteger(1, MmCrypto.random(40))
        .mod(P256.n.subtract(BigInteger.ONE)).add(BigInteger.ONE) // [1,n)

    /** 自己这一侧要发给对端的 SEC1 编码点（A→X*，B→Y*）；掩码点 A 用 M，B 用 N。 */
    val myMsg: ByteArray = P256.encode(
        P256.add(P256.mul(s, P256.G), P256.mul(w, if (isA) P256.M else P256.N))
    )

    class Result(
        val ke: ByteArray,
        val myConfirm: ByteArray,
        val peerConfirm: ByteArray,
        val tt: ByteArray,
        val k: ByteArray,
    )

    /**
     * 收到对端点后算共享点并导出会话/确认密钥。[aad] 绑到确认密钥（不进 TT）。
     */
    fun finish(peerMsg: ByteArray, aad: ByteArray = ByteArray(0)): Result {
        val W = P256.decode(peerMsg)
        val wP = P256.mul(w, if (isA) P256.N else P256.M) // 去对端的 M 或 N 掩码
        val k = P256.mul(s, P256.add(W, P256.neg(wP)))
        // require throws IllegalArgumentException, so no keys are derived from a degenerate shared
        // point.
        require(!k.inf) { "SPAKE2：K 为无穷远点" }
        val kBytes = P256.encode(k)

        // The transcript order follows the roles, not which side is local, so both sides hash
        // identical bytes.
        val msgA = if (isA) myMsg else peerMsg
        val msgB = if (isA) peerMsg else myMsg
        // TT = len(A) || A || len(B) || B || len(X*) || X* || len(Y*) || Y* || len(K) || K || len(w) || w
        val bt = ByteArrayOutputStream()
        fun part(b: ByteArray) {
            // 小端 u64 长度前缀
            val n = b.size.toLong()
            for (i in 0..7) bt.write(((n ushr (8 * i)) and 0xFFL).toInt())
            bt.write(b)
        }
        part(idA); part(idB); part(msgA); part(msgB); part(kBytes); part(P256.fixed(w, 32))
        val tt = bt.toByteArray()

        val kec = MmCrypto.sha256(tt)
        val ke = kec.copyOfRange(0, 16)
        val kc = kec.copyOfRange(16, 32)
        val ck = MmCrypto.hkdf(kc, null, "ConfirmationKeys".toByteArray() + aad, 32)
        val kca = ck.copyOfRange(0, 16); val kcb = ck.copyOfRange(16, 32)
        val confA = MmCrypto.hmac(kca, tt)
        val confB = MmCrypto.hmac(kcb, tt)
        // Each side confirms with its own role's key, so A's myConfirm equals B's peerConfirm.
        return if (isA) Result(ke, confA, confB, tt, kBytes)
        else Result(ke, confB, confA, tt, kBytes)
    }
}
