/*
 * stubs: a stand-in for Google's sign-in service, for runs and tests only (the manifest for runs
 * names it through stubs/credentials/service.xml). CredentialManager finds it as it finds a
 * provider library; it signs in one stand-in account without asking. Its ID token is an unsigned
 * JWT carrying the request's nonce, the account's email and name, which the stub server checks.
 */
package com.altara.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class StandInCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    /**
     * Fixed at true, whereas the Google Play services provider reports availability from the
     * device's Play services.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().first()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val claims = JSONObject().put("email", EMAIL).put("name", NAME).put("nonce", option.nonce)
        val idToken = listOf(header, claims).joinToString(".") { encoder.encodeToString(it.toString().toByteArray()) } + "."
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idToken).build()
        executor.execute {
            callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.data)))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Every create request fails here, whereas the Play services provider can save passwords
        // and passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in creates no credentials")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // Reports success without clearing anything, unlike the Play services provider, which
        // clears its stored sign-in state.
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val EMAIL = "ada.stand-in@example.com"
        const val NAME = "Ada Stand-in"
    }
}
