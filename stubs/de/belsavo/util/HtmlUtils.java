// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {

    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>\\n?");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|lt|gt|quot|apos|amp|nbsp);");

    private HtmlUtils() {
    }

    /** The plain text as HTML: special characters escaped, each line break kept as a br tag. */
    public static String htmlFrom(final String plain) {
        final StringBuilder html = new StringBuilder();
        for (final char c : plain.toCharArray()) {
            switch (c) {
                case '&': html.append("&amp;"); break;
                case '<': html.append("&lt;"); break;
                case '>': html.append("&gt;"); break;
                case '"': html.append("&quot;"); break;
                case '\n': html.append("<br/>\n"); break;
                case '\r': break;
                default: html.append(c);
            }
        }
        return html.toString();
    }

    /** The text of the HTML: br tags become line breaks, other tags are dropped, entities decoded. */
    public static String plainTextFrom(final String html) {
        final String text = TAG.matcher(LINE_BREAK_TAG.matcher(html).replaceAll("\n")).replaceAll("");
        final Matcher entity = ENTITY.matcher(text);
        final StringBuffer plain = new StringBuffer();
        while (entity.find()) {
            entity.appendReplacement(plain, Matcher.quoteReplacement(decode(entity.group(1))));
        }
        entity.appendTail(plain);
        return plain.toString();
    }

    private static String decode(final String entity) {
        switch (entity) {
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "amp": return "&";
            case "nbsp": return "\u00a0";
            default:
                final boolean hex = entity.startsWith("#x");
                return new String(Character.toChars(Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10)));
        }
    }
}
