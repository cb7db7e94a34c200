/*
 * Runs a sign-in flow in dialogs hosted by MainActivity.mainActivity. RequestLoginDialog asks
 * whether to sign in, LoginDialogWindow shows the credential form, and ConfirmLogin hands the
 * typed username and password to FirebaseLogin.LoginOrCreateAccount. A view in the form opens a
 * second prompt whose button passes the typed address to FirebaseLogin.instance.ResetPassword. All
 * state is static: the isLogging guard and the most recently created form and reset prompt.
 * ConfirmLogin and ResetPassword read their fields from those dialogs, so each may run only after
 * its dialog has been created.
 */
package app.norvinia.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class LoginDialog {

    /**
     * Set when the prompt opens; cleared by either Cancel button, by closing the prompt or the
     * sign-in form with back or a tap outside, or after ConfirmLogin, so prompts never stack while
     * one flow is open.
     */
    static boolean isLogging;
    /**
     * Latest reset prompt; null until ShowResetPasswordDialog has run, and ResetPassword reads its
     * username field.
     */
    static Dialog resetPassDialog;
    /**
     * Latest sign-in form; each LoginDialogWindow call replaces it, and ConfirmLogin pulls both
     * credentials from it.
     */
    public static Dialog loginDialog;

    public static void RequestLoginDialog() {
        // A second request while a flow is open is dropped without any feedback.
        if (isLogging) return;
        isLogging = true;
        new AlertDialog.Builder(MainActivity.mainActivity, R.style.AlertDialogCustomColored)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Entre com sua conta")
                .setMessage("Acesse o conteúdo completo entrando com sua conta")
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The button closes this prompt, but isLogging stays true until the form
                        // that opens next is confirmed or dismissed.
                        LoginDialogWindow();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isLogging = false;
                    }
                })
                .setOnCancelListener(dialog -> isLogging = false)
                .show();
    }

    /**
     * When called directly rather than through RequestLoginDialog, this method does not set
     * isLogging, though closing the form still clears it.
     */
    public static void LoginDialogWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity, R.style.AlertDialogCustomColored);
        LayoutInflater inflater = MainActivity.mainActivity.getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.dialog_signin, null))
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmLogin();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isLogging = false;
                    }
                })
                .setOnCancelListener(dialog -> isLogging = false);

        loginDialog = builder.create();
        // The lookup below runs after show(), when the dialog's content, including the inflated
        // dialog_signin view, is in place.
        loginDialog.show();
        // Clicking this view opens the reset prompt on top of the form, which stays open beneath
        // it.
        Button signUp = loginDialog.findViewById(R.id.resetpassword);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.ShowResetPasswordDialog();
            }
        });
    }

    /**
     * isLogging is cleared as soon as LoginOrCreateAccount returns, whatever the sign-in outcome.
     */
    static void ConfirmLogin() {
        EditText usernameEdit = loginDialog.findViewById(R.id.username);
        EditText passwordEdit = loginDialog.findViewById(R.id.password);
        Log.e("CONFIRM LOGIN", "ConfirmLogin: " + usernameEdit.getText().toString());
        FirebaseLogin.LoginOrCreateAccount(usernameEdit.getText().toString(), passwordEdit.getText().toString());

        isLogging = false;

    }

    /**
     * The reset layout uses the same R.id.username id as the sign-in form, but the lookup is made
     * on resetPassDialog, so it reads the reset field.
     */
    static void ResetPassword() {
        EditText usernameEdit = resetPassDialog.findViewById(R.id.username);
        FirebaseLogin.instance.ResetPassword(usernameEdit.getText().toString());
    }

    /**
     * This prompt never touches isLogging, so cancelling it leaves the guard as the form set it.
     */
    static void ShowResetPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity, R.style.AlertDialogCustomColored);
        LayoutInflater inflater = MainActivity.mainActivity.getLayoutInflater();
        builder.setTitle("Recuperar Senha");
        builder.setMessage("Vamos enviar um email para recuperar a sua senha");
        builder.setView(inflater.inflate(R.layout.dialog_resetpass, null))
                .setPositiveButton("Enviar Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ResetPassword();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Stored before show so that ResetPassword can find the address field when the positive
        // button is pressed.
        resetPassDialog = builder.create();
        resetPassDialog.show();
    }
}
