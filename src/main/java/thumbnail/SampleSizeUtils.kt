package thumbnail

object SampleSizeUtils {
    /** The largest power of two not above n, and 1 for n below 2 (BitmapFactory's inSampleSize). */
    @JvmStatic
    fun toPowerOfTwo(n: Int): Int {
        if (n < 2) return 1
        return Integer.highestOneBit(n)
    }
}
