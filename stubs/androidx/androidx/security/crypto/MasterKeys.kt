// Stand-in for androidx.security-crypto's MasterKeys (Google's repository is not reachable here): names the one key alias.
package androidx.security.crypto

object MasterKeys {
    const val AES256_GCM_SPEC = "AES256_GCM"

    /**
     * No keystore key is created here, unlike the library.
     */
    @JvmStatic
    fun getOrCreate(spec: String): String = "_androidx_security_master_key_$spec"
}
