/*
 * Defines the recording error cases as exceptions; the ErrorHandler companion lifts an error
 * buffer from a Rust call into a RecordingException through FfiConverterTypeRecordingError.
 */
package uniffi.ferrostar

sealed class RecordingException: Exception() {
    class RecordingNotEnabled(
        ): RecordingException() {
        override val message
            get() = ""
    }
    
    class SerializationException(
        val `error`: kotlin.String
    ): RecordingException() {
        /**
         * The message is the carried text after the prefix error=, and the deserialization case
         * uses the same form.
         */
        override val message
            get() = "error=${ `error` }"
    }
    
    class DeserializationException(
        val `error`: kotlin.String
    ): RecordingException() {
        override val message
            get() = "error=${ `error` }"
    }
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<RecordingException> {
        override fun lift(error_buf: RustBuffer.ByValue): RecordingException = FfiConverterTypeRecordingError.lift(error_buf)
    }
    
    
}
