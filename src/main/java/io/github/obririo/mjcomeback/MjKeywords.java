/*
 * Pure string checks that decide whether text counts as a trigger. matches trims the text and
 * rejects empty input, then tries the built-in m-j pair pattern before the user's list.
 */
package io.github.obririo.mjcomeback;

/**
 * 关键词判定：mj 链 + 自定义扩展。
 * <p>
 * mj 链：{@code mj / mjmj / mjmjmj ...}——长度为偶数且每 2 位（大小写不敏感）都是 m+j。
 */
public final class MjKeywords {

    private MjKeywords() {
    }

    /** true 表示 {@code text} 应当视为彩蛋命中。 */
    public static boolean matches(String text, String extraListStr) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return false;
        if (isMjChain(t)) return true;
        return matchesExtra(t, extraListStr);
    }

    /** 是否全由 m+j 组成（偶数长度，逐对都是 m、j）。 */
    public static boolean isMjChain(String s) {
        int n = s.length();
        if (n < 2 || (n & 1) != 0) return false;
        // Steps by two; odd lengths were rejected above, so i + 1 is always in range. "MjMJ"
        // passes, while "mjm" and "jm" fail.
        for (int i = 0; i < n; i += 2) {
            char a = Character.toLowerCase(s.charAt(i));
            char b = Character.toLowerCase(s.charAt(i + 1));
            if (a != 'm' || b != 'j') return false;
        }
        return true;
    }

    private static boolean matchesExtra(String t, String extra) {
        if (extra == null || extra.isEmpty()) return false;
        // Separators are runs of ASCII or full-width commas and semicolons, or whitespace, so
        // "hi，yo; ok" yields hi, yo, ok. A leading separator produces an empty first part, which
        // the loop skips.
        String[] parts = extra.split("[,，;；\\s]+");
        for (String p : parts) {
            p = p.trim();
            if (!p.isEmpty() && p.equalsIgnoreCase(t)) return true;
        }
        return false;
    }
}
