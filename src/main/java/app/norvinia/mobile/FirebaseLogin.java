/*
 * Signs users in or up, or sends a reset email, through FirebaseAuth. Each method returns at once
 * and reports later from a completion listener.
 */
package app.norvinia.mobile;

import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Email sign-in for LoginDialog; every outcome is told with a Toast on MainActivity.
 */
public class FirebaseLogin {

    /**
     * ResetPassword is an instance method, so callers reach it through this shared instance.
     */
    static FirebaseLogin instance = new FirebaseLogin();

    /**
     * Signs in; when that fails, tries to create the account, which also signs it in.
     */
    static void LoginOrCreateAccount(String email, String password) {
        // Both arguments must be non-null. Empty ones stop here without any network call.
        if (email.isEmpty() || password.isEmpty()) {
            showMessage("Preencha o email e a senha!");
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(signIn -> {
            if (signIn.isSuccessful()) {
                showMessage("Login realizado com sucesso!");
                return;
            }
            // Any sign-in failure leads here, including a wrong password for an existing account.
            // Creating that account then fails as well, which produces the "incorrect" message.
            auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(create -> {
                if (create.isSuccessful()) {
                    showMessage("Conta criada! Você já está conectado.");
                } else {
                    showMessage("Não foi possível entrar: email ou senha incorretos.");
                }
            });
        });
    }

    void ResetPassword(String email) {
        if (email.isEmpty()) {
            showMessage("Preencha o email!");
            return;
        }
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                showMessage("Enviamos um email para recuperar a sua senha.");
            } else {
                showMessage("Não foi possível enviar o email de recuperação.");
            }
        });
    }

    private static void showMessage(String message) {
        // MainActivity must have been created first, because its static instance is the Toast's
        // context.
        Toast.makeText(MainActivity.mainActivity, message, Toast.LENGTH_LONG).show();
    }
}
