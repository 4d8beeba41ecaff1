/*
 * Pins AccountPresentation's title rules: the first argument picks Russian text, signed out gives
 * the sign-in prompt, and a null signed-in state gives the generic title.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccountPresentationTest {
    @Test
    public void signedOutShowsTheSignInPrompt() {
        assertEquals("Sign in to Xiaomi Account", AccountPresentation.title(false, false, "Ann", null));
        assertEquals("Войти в аккаунт Xiaomi", AccountPresentation.title(true, false, "Ann", null));
    }

    @Test
    public void signedInShowsTheCleanedName() {
        // Runs of whitespace, including line breaks and tabs, fold to one space and the ends are
        // trimmed.
        assertEquals("A B", AccountPresentation.title(false, true, " A\r\n\tB ", "a@b.c"));
    }

    @Test
    public void unusableOrUnknownNamesGiveTheGenericTitle() {
        // A name equal to the fourth argument apart from case, or one of 101 characters, is
        // replaced by the generic title.
        assertEquals("Xiaomi Account", AccountPresentation.title(false, true, "A@B.C", "a@b.c"));
        assertEquals("Xiaomi Account", AccountPresentation.title(false, true, "x".repeat(101), null));
        assertEquals("Аккаунт Xiaomi", AccountPresentation.title(true, null, "Ann", null));
    }

    @Test
    public void titleStaysHiddenWhileTheNameIsPendingUntilTheFallback() {
        // A blank name shows nothing while the last argument is false, and the generic title once
        // it is true.
        assertEquals("", AccountPresentation.visibleTitle(false, true, "  ", null, false));
        assertEquals("Xiaomi Account", AccountPresentation.visibleTitle(false, true, "  ", null, true));
        assertEquals("Ann", AccountPresentation.visibleTitle(false, true, "Ann", null, false));
    }
}
