/*
 * Drives the sign-in and password-reset dialogs that MainActivity's menu opens, and checks the
 * toast each outcome leaves. Every helper reads the main field, so each test must assign it from
 * startMain before calling any of them. Each UI step is followed by idling the main looper, so
 * that posted dialog work finishes before the next latestDialog lookup. signIn and reset share
 * their first step: menu item 3 opens a prompt whose positive button leads on to the form.
 */
package app.norvinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppSandbox {

    /**
     * Null until a test assigns it; openLoginPrompt would fail on it before then.
     */
    private MainActivity main;

    private void openLoginPrompt() {
        // Item 3 is the login entry; MainActivityTest shows it opening the "Entre com sua conta"
        // dialog.
        shadowOf(main).clickMenuItem(3);
        shadowOf(getMainLooper()).idle();
    }

    private String signIn(String email, String password) {
        openLoginPrompt();
        // The prompt's positive button opens the credentials form, which then becomes the latest
        // dialog.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog form = latestDialog();
        ((EditText) form.findViewById(R.id.username)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        press(form, DialogInterface.BUTTON_POSITIVE);
        // The outcome is read only from the most recent toast, not from any account state.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Closes dialog as back or a tap outside does. */
    private static void cancel(Dialog dialog) {
        dialog.cancel();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aNewEmailCreatesTheAccountAndAWrongPasswordIsRefused() {
        main = startMain();
        // The calls depend on their order: the first creates the account for a new email, and the
        // later calls hit that account with the same password, a wrong one and an empty one.
        assertEquals("Conta criada! Você já está conectado.", signIn("ana@mail.example", "segredo1"));
        assertEquals("Login realizado com sucesso!", signIn("ana@mail.example", "segredo1"));
        assertEquals("Não foi possível entrar: email ou senha incorretos.", signIn("ana@mail.example", "outra"));
        assertEquals("Preencha o email e a senha!", signIn("ana@mail.example", ""));
    }

    @Test
    public void theResetFormSendsTheMailOnlyToAnExistingAccount() {
        main = startMain();
        // Creates bia's account first, so the first reset targets an existing account while
        // ninguem has none.
        signIn("bia@mail.example", "segredo2");
        assertEquals("Enviamos um email para recuperar a sua senha.", reset("bia@mail.example"));
        assertEquals("Não foi possível enviar o email de recuperação.", reset("ninguem@mail.example"));
        assertEquals("Preencha o email!", reset(""));
    }

    private String reset(String email) {
        openLoginPrompt();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog signIn = latestDialog();
        // The reset link sits on the sign-in form and opens a third dialog on top of it.
        signIn.findViewById(R.id.resetpassword).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog form = latestDialog();
        ((EditText) form.findViewById(R.id.username)).setText(email);
        press(form, DialogInterface.BUTTON_POSITIVE);
        // The sign-in form stays open beneath the reset form, so its negative button closes it;
        // otherwise, as the last test shows, an open flow would block the next reset call's
        // prompt.
        press(signIn, DialogInterface.BUTTON_NEGATIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void noSecondPromptOpensWhileAFlowIsOpenButOneClosedByBackDoesNotBlock() {
        main = startMain();
        openLoginPrompt();
        Dialog prompt = latestDialog();
        // A second menu click while the prompt is showing must not create a new dialog, so the
        // latest one is still the same instance.
        openLoginPrompt();
        assertSame(prompt, latestDialog());

        // Closing through the negative button ends the flow, so the next click opens a fresh
        // prompt.
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        openLoginPrompt();
        assertNotSame(prompt, latestDialog());

        Dialog second = latestDialog();
        // Cancelling the first-step prompt must free the flow just as the negative button does.
        cancel(second);
        openLoginPrompt();
        assertNotSame(second, latestDialog());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog form = latestDialog();
        // Cancelling at the second step, the credentials form, must also free the flow.
        cancel(form);
        openLoginPrompt();
        assertNotSame(form, latestDialog());
    }
}
