package eltabex;

/**
 * The user-visible text for an English text. The program ships no translations, so the text is
 * shown as it is.
 */
public final class Intl
{
    private Intl() { }

    /**
     * Returns text unchanged, so format strings passed in keep their %s placeholders.
     */
    public static String intl(String text)
    {
        return text;
    }
}
