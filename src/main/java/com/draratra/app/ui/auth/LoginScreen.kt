/*
 * Collects a username and password, then signs in or registers through the auth repository, with
 * both buttons sharing one submit path. Field values, a busy flag and the error text live in
 * remembered Compose state. submit validates the fields locally, then launches the request in the
 * composition's coroutine scope. When the request returns, it re-enables the buttons and either
 * calls onAuthed or shows the repository's error message.
 */
package com.draratra.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.draratra.app.di.ServiceLocator
import com.draratra.app.ui.components.ScreenHeader
import com.draratra.app.util.ApiResult
import kotlinx.coroutines.launch

/** Sign in, or create an account. */
@Composable
fun LoginScreen(onAuthed: () -> Unit) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Blank fields stop here with a local message and no network call; whitespace-only input
    // counts as blank.
    fun submit(register: Boolean) {
        if (username.isBlank() || password.isBlank()) {
            error = "Enter a username and a password."
            return
        }
        // busy is set before launching so both buttons disable at once and a second tap cannot
        // start a parallel request.
        busy = true
        error = null
        // This scope is cancelled when the screen leaves composition, which cancels the coroutine
        // waiting on the request.
        scope.launch {
            val repo = ServiceLocator.authRepository
            val r = if (register) repo.register(username, password) else repo.login(username, password)
            // busy is cleared before branching, so the buttons come back after an error as well as
            // after success.
            busy = false
            when (r) {
                is ApiResult.Success -> onAuthed()
                is ApiResult.Error -> error = r.message
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Sign in", "Your walks and badges, kept with your account.")
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = username, onValueChange = { username = it }, label = { Text("Username") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
            // Shown only while error is non-null; each new submit clears it first.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            Button(onClick = { submit(register = false) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
            OutlinedButton(onClick = { submit(register = true) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Create an account")
            }
        }
    }
}
