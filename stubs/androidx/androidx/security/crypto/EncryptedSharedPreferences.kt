// Stand-in for androidx.security-crypto's EncryptedSharedPreferences (Google's repository is not reachable here):
// a working preferences store on the platform's SharedPreferences; it does not encrypt.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    /**
     * masterKeyAlias and both schemes are ignored here; the library uses them to encrypt keys and
     * values.
     */
    @JvmStatic
    fun create(
        fileName: String,
        masterKeyAlias: String,
        context: Context,
        keyScheme: PrefKeyEncryptionScheme,
        valueScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
}
