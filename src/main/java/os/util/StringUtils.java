package os.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StringUtils
{
    /**
     * Trims s and turns every run of white space into a single space.
     */
    public static String collapseWhitespace(String s)
    {
        // \s covers only ASCII white space, and null input throws NullPointerException.
        return s.trim().replaceAll("\\s+", " ");
    }

    /**
     * URL-encodes one part of a query string, as UTF-8.
     */
    public static String encode(String s)
    {
        // This is form encoding, so a space becomes "+" rather than "%20".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * @return the name of the class without its package
     */
    public static String getBaseName(Class<?> c)
    {
        String name = c.getName();
        // For a class without a package, lastIndexOf gives -1 and the whole name is kept. Nested
        // classes keep their "$".
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
