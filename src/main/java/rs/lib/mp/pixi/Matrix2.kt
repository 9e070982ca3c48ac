/*
 * Works on plain float arrays used as matrices. A 2D affine transform is a 3x3 stored row by row:
 * a, c and tx sit at 0 to 2, and b, d and ty at 3 to 5. rotate, scale, skew and translate change
 * that transform in place and apply the new step after the existing one, translation included.
 * toMatrix4 widens it to 4x4, and multiply and transpose work on 4x4 arrays.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object Matrix2 {

    fun create(): FloatArray {
        return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }

    /**
     * A 4x4 identity, unlike the 3x3 from create.
     */
    fun identity(): FloatArray {
        return floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    }

    /**
     * Resets only the six affine entries; the last row of a 3x3 is left as it is.
     */
    fun identity(m: FloatArray) {
        m[0] = 1f
        m[1] = 0f
        m[2] = 0f
        m[3] = 0f
        m[4] = 1f
        m[5] = 0f
    }


    /**
     * Column-major 4x4 product r = lhs * rhs. Each column of rhs is read in full before that
     * column of r is written, so r may be rhs, but not lhs, which is read again for every column.
     */
    fun multiply(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        for (i in 0 until 4) {
            val column = i * 4
            val b0 = rhs[column]
            var r0 = lhs[0] * b0
            var r1 = lhs[1] * b0
            var r2 = lhs[2] * b0
            var r3 = lhs[3] * b0
            for (j in 1 until 4) {
                val bj = rhs[column + j]
                val row = j * 4
                r0 += lhs[row] * bj
                r1 += lhs[row + 1] * bj
                r2 += lhs[row + 2] * bj
                r3 += lhs[row + 3] * bj
            }
            r[column] = r0
            r[column + 1] = r1
            r[column + 2] = r2
            r[column + 3] = r3
        }
    }

    /**
     * p and q are the sine and cosine of the angle; a quarter turn (1, 0) turns an identity into a
     * = 0, b = 1, c = -1, d = 0.
     */
    fun rotate(m: FloatArray, p: Float, q: Float) {
        val m1 = m[0]
        val m3 = m[3]
        val m2 = m[1]
        val m4 = m[4]
        val m0 = m[2]
        val m5 = m[5]
        m[0] = m1 * q - m3 * p
        m[3] = m1 * p + m3 * q
        m[1] = m2 * q - m4 * p
        m[4] = m2 * p + m4 * q
        m[2] = m0 * q - m5 * p
        m[5] = m0 * p + m5 * q
    }

    /**
     * p scales the whole first row, tx included, and q scales the second.
     */
    fun scale(m: FloatArray, p: Float, q: Float) {
        m[0] = m[0] * p
        m[3] = m[3] * q
        m[1] = m[1] * p
        m[4] = m[4] * q
        m[2] = m[2] * p
        m[5] = m[5] * q
    }

    fun set3(m: FloatArray, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) {
        m[0] = a
        m[3] = b
        m[1] = c
        m[4] = d
        m[2] = e
        m[5] = f
    }

    /**
     * p and q are angles in radians. Equal angles give the same result as rotate(m, sin, cos),
     * and unequal ones skew.
     */
    fun skew(m: FloatArray, p: Float, q: Float) {
        val s1 = sin(p)
        val c1 = cos(p)

        val s2 = sin(q)
        val c2 = cos(q)

        val m0 = m[0]
        val m3 = m[3]
        val m1 = m[1]
        val m4 = m[4]
        val m2 = m[2]
        val m5 = m[5]
        set3(m, m0 * c2 - m3 * s1, m0 * s2 + m3 * c1,
            m1 * c2 - m4 * s1, m1 * s2 + m4 * c1,
            m2 * c2 - m5 * s1, m2 * s2 + m5 * c1)
    }

    /**
     * Keeps the row-by-row order: tx and ty end the first two rows, and z passes through
     * unchanged.
     */
    fun toMatrix4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9] = 0f
        mat4[8] = 0f
        mat4[7] = mat3[5]
        mat4[6] = 0f
        mat4[5] = mat3[4]
        mat4[4] = mat3[3]
        mat4[3] = mat3[2]
        mat4[2] = 0f
        mat4[1] = mat3[1]
        mat4[0] = mat3[0]
    }

    fun translate(m: FloatArray, p: Float, q: Float) {
        m[2] += p
        m[5] += q
    }

    /**
     * Writes the 4x4 at srcOffset, transposed, into mTrans at transOffset; the two ranges must not
     * overlap, since some entries are read after others are written.
     */
    fun transpose(mTrans: FloatArray, transOffset: Int, m: FloatArray, srcOffset: Int) {
        for (i in 0..3) {
            val i0 = i * 4 + srcOffset
            mTrans[i + transOffset] = m[i0]
            mTrans[i + 4 + transOffset] = m[i0 + 1]
            mTrans[i + 8 + transOffset] = m[i0 + 2]
            mTrans[i + 12 + transOffset] = m[i0 + 3]
        }
    }
}
