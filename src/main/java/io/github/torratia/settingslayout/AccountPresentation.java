/*
 * Builds the card title from the sign-in state and a raw name: visibleTitle hides the title while
 * a signed-in name is pending, title picks a sign-in prompt, the name or a generic label, and
 * displayName cleans names and rejects unusable ones.
 */
package io.github.torratia.settingslayout;

final class AccountPresentation {
    static String title(boolean ru, Boolean signedIn, String name, String email) {
        if (Boolean.FALSE.equals(signedIn)) return ru ? "Войти в аккаунт Xiaomi" : "Sign in to Xiaomi Account";
        String resolved = Boolean.TRUE.equals(signedIn) ? displayName(name, email) : null;
        return resolved != null ? resolved : (ru ? "Аккаунт Xiaomi" : "Xiaomi Account");
    }

    /**
     * Runs of CR, LF or tab become one space before trimming; an empty name, one equal to the
     * email ignoring case, or one longer than 100 chars gives null. Example: " A\tB " becomes "A
     * B".
     */
    static String displayName(String candidate, String email) {
        if (candidate == null) return null;
        String name = candidate.replaceAll("[\\r\\n\\t]+", " ").trim();
        return name.isEmpty() || name.equalsIgnoreCase(email) || name.length() > 100 ? null : name;
    }

    static String visibleTitle(boolean ru, Boolean signedIn, String name, String email,
                               boolean fallbackAllowed) {
        // While signed in, show nothing until a usable name is known or the fallback is allowed.
        if (Boolean.TRUE.equals(signedIn) && !fallbackAllowed && displayName(name, email) == null) {
            return "";
        }
        return title(ru, signedIn, name, email);
    }
}
