package a

/**
 * Argument assertions.
 */
object Assertions {
    /**
     * Throws [IllegalArgumentException] naming [name] when [value] is null or empty.
     */
    fun assertNotEmpty(value: String?, name: String) {
        require(!value.isNullOrEmpty()) { "$name must not be null or empty" }
    }

    /**
     * Throws [IllegalArgumentException] naming [name] when [value] is null.
     */
    fun assertNotNull(value: Any?, name: String) {
        requireNotNull(value) { "$name must not be null" }
    }
}
