package a

/**
 * Argument assertions.
 */
object a_2 {
    /**
     * Throws [IllegalArgumentException] naming [name] when [value] is null or empty.
     */
    fun a(value: String?, name: String) {
        require(!value.isNullOrEmpty()) { "$name must not be null or empty" }
    }

    /**
     * Throws [IllegalArgumentException] naming [name] when [value] is null.
     */
    fun b(value: Any?, name: String) {
        requireNotNull(value) { "$name must not be null" }
    }
}
