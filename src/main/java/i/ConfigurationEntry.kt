package i

import b.Configuration

/**
 * The configuration's entries, each stored under [key]: [a] and [b] name the allowed packages,
 * [c], [d] and [e] certificate hashes.
 */
enum class ConfigurationEntry(private val key: String) {
    a("allowed_package_a"),
    b("allowed_package_b"),
    c("certificate_hash_c"),
    d("certificate_hash_d"),
    e("certificate_hash_e");

    /**
     * This entry's value in [configuration], empty when unset.
     */
    fun valueIn(configuration: Configuration): String = configuration.getString(key)
}
