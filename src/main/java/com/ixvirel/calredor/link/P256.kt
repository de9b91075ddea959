/*
 * Implements P-256 elliptic-curve arithmetic on BigInteger in affine coordinates: addition,
 * doubling, negation, scalar multiplication, and SEC1 point encoding and decoding. Points are
 * immutable Pt values, and null coordinates mark the point at infinity. decode checks every result
 * with onCurve. The constant points M and N are decoded when the object is initialized, so an
 * invalid constant would make initialization fail.
 */
package com.ixvirel.calredor.link

import java.math.BigInteger

/**
 * 自己实现的 NIST P-256（secp256r1）椭圆曲线运算。
 *
 * 点编码：未压缩 `04 || X || Y`（65 字节），解码另支持 33 字节压缩格式。
 */
object P256 {
    val p: BigInteger = BigInteger(
        "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
        16,
    )
    /**
     * The curve's coefficient a is p − 3.
     */
    val a: BigInteger = p.subtract(BigInteger.valueOf(3))
    val b: BigInteger = BigInteger(
        "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
        16,
    )
    /**
     * n is the order of the group generated by G, and mul reduces scalars modulo n.
     */
    val n: BigInteger = BigInteger(
        "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
        16,
    )
    val G: Pt = Pt(
        BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16),
        BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16),
    )

    /** 两个固定常量点（压缩编码）。 */
    val M: Pt =
        decode(hex("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f"))
    val N: Pt =
        decode(hex("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49"))

    /** 无穷远点（群单位元）。 */
    val INF: Pt = Pt(null, null)

    /**
     * 仿射点。[x]/[y] 为 null 表示无穷远点；其余为椭圆曲线方程上的仿射坐标。
     */
    class Pt(val x: BigInteger?, val y: BigInteger?) {
        val inf: Boolean get() = x == null

        // Equality compares coordinates, so any two infinity points are equal.
        override fun equals(other: Any?): Boolean = other is Pt && other.x == x && other.y == y
        override fun hashCode(): Int = (x?.hashCode() ?: 0) * 31 + (y?.hashCode() ?: 0)
    }

    /** 判定点是否在曲线 y²=x³+ax+b (mod p) 上。无穷远点固定为 false。 */
    fun onCurve(q: Pt): Boolean {
        if (q.inf) return false
        val x = q.x!!
        val y = q.y!!
        // Coordinates outside 0..p−1 are rejected before the equation is evaluated.
        if (x.signum() < 0 || x >= p || y.signum() < 0 || y >= p) return false
        val lhs = y.multiply(y).mod(p)
        val rhs = x.pow(3).add(a.multiply(x)).add(b).mod(p)
        return lhs == rhs
    }

    /** 取反：(x, -y)。群单位元取反仍为自身。 */
    fun neg(q: Pt): Pt {
        if (q.inf) return q
        // The final mod p keeps a y of 0 at 0 instead of turning it into p.
        return Pt(q.x, p.subtract(q.y!!).mod(p))
    }

    /** 群加法：仿射坐标；x 相同时用切线公式（倍点）。 */
    fun add(u: Pt, v: Pt): Pt {
        if (u.inf) return v
        if (v.inf) return u
        val ux = u.x!!
        val uy = u.y!!
        val vx = v.x!!
        val vy = v.y!!
        val lam: BigInteger
        if (ux == vx) {
            // Equal x with y values that sum to 0 mod p means v = −u, which includes doubling a
            // point with y = 0. The sum is infinity, and the division by 2y below is never
            // reached.
            if (uy.add(vy).mod(p).signum() == 0) return INF
            // Doubling slope: (3x² + a)/(2y) mod p.
            lam = ux.multiply(ux).multiply(BigInteger.valueOf(3)).add(a)
                .multiply(uy.shiftLeft(1).modInverse(p)).mod(p)
        } else {
            // Chord slope: (vy − uy)/(vx − ux). The x values differ here, so the inverse exists.
            lam = vy.subtract(uy).multiply(vx.subtract(ux).modInverse(p)).mod(p)
        }
        val ax = lam.multiply(lam).subtract(ux).subtract(vx).mod(p)
        val ay = lam.multiply(ux.subtract(ax)).subtract(uy).mod(p)
        return Pt(ax, ay)
    }

    /** 二进制倍加：从最低位向上逐位处理。标量按 P-256 的 n 规约。 */
    fun mul(k0: BigInteger, q: Pt): Pt {
        // A scalar of 0 or n has bitLength 0 after reduction, so the loop never runs and INF is
        // returned.
        val k = k0.mod(n)
        var result = INF
        var addend = q
        var i = 0
        val lim = k.bitLength()
        while (i < lim) {
            // For k = 5 (binary 101), bit 0 adds q while the addend doubles to 2q and then 4q; bit
            // 2 then adds 4q, giving 5q.
            if (k.testBit(i)) result = add(result, addend)
            addend = add(addend, addend)
            i++
        }
        return result
    }

    /** 65 字节未压缩编码 04||X||Y。无穷远点抛异常。 */
    fun encode(q: Pt): ByteArray {
        require(!q.inf) { "无穷远点不能编码" }
        // Each coordinate is padded or trimmed to exactly 32 bytes, for 1 + 32 + 32 = 65 bytes.
        return byteArrayOf(0x04) + fixed(q.x!!, 32) + fixed(q.y!!, 32)
    }

    /** 65 字节未压缩 / 33 字节压缩 → Pt，并校验在曲线上。 */
    fun decode(b: ByteArray): Pt {
        val q: Pt
        if (b.size == 65 && b[0] == 0x04.toByte()) {
            q = Pt(BigInteger(1, b.copyOfRange(1, 33)), BigInteger(1, b.copyOfRange(33, 65)))
        } else if (b.size == 33 && (b[0] == 0x02.toByte() || b[0] == 0x03.toByte())) {
            val x = BigInteger(1, b.copyOfRange(1, 33))
            // The right-hand side of the curve equation for this x.
            val rhs = x.pow(3).add(a.multiply(x)).add(P256.b).mod(p)
            // p ≡ 3 (mod 4)，模平方根 = rhs^((p+1)/4)
            var y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
            // SEC1：02 = even y，03 = odd y。
            val wantOdd = b[0] == 0x03.toByte()
            val oddY = y.testBit(0)
            if (oddY xor wantOdd) y = p.subtract(y) // 取另一个根
            q = Pt(x, y)
        } else {
            throw IllegalArgumentException("点编码长度/前缀不对")
        }
        // If a compressed x has no square root, the exponentiation above yields a y that fails
        // this check, so such an x is rejected here.
        require(onCurve(q)) { "点不在 P-256 上" }
        return q
    }

    // ── 辅助 ────────────────────────────────────────────────
    /** 大端定长：超长取低 len 字节，不足在前面补零。 */
    fun fixed(v: BigInteger, len: Int): ByteArray {
        val s = v.toByteArray()
        // toByteArray can add a leading sign byte, giving 33 bytes for a 32-byte value whose top
        // bit is set; only the low len bytes are kept.
        val x = if (s.size > len) s.copyOfRange(s.size - len, s.size) else s
        return ByteArray(len - x.size) + x
    }

    /**
     * Reads two hex digits per byte. An odd trailing character is dropped, because the size is
     * length / 2.
     */
    fun hex(s: String): ByteArray = ByteArray(s.length / 2) {
        ((Character.digit(s[it * 2], 16) shl 4) or Character.digit(s[it * 2 + 1], 16)).toByte()
    }
}
