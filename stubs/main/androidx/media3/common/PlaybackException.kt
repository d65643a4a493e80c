// Stand-in for AndroidX media3's PlaybackException (media3 is not served here).
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
    }

    /**
     * Any code other than IO_UNSPECIFIED is named ERROR_CODE_UNSPECIFIED here, while media3 names
     * each code.
     */
    val errorCodeName: String
        get() = if (errorCode == ERROR_CODE_IO_UNSPECIFIED) "ERROR_CODE_IO_UNSPECIFIED" else "ERROR_CODE_UNSPECIFIED"
}
