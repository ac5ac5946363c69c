/*
 * Pins MjKeywords.matches. Text made only of "mj" pairs in any case, with outer whitespace,
 * matches; extra keywords split on ASCII and full-width commas and semicolons and on whitespace,
 * and match only whole and regardless of case; blank text never matches.
 */
package io.github.obririo.mjcomeback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MjKeywordsTest {

    @Test
    public void mjChainsOfAnyLengthAndCaseMatch() {
        for (String s : new String[]{"mj", "MJ", "mJmJmj", " mjmj \n"}) {
            assertTrue(s, MjKeywords.matches(s, ""));
        }
        for (String s : new String[]{"m", "mjm", "jm", "mjmk", "mj mj", "mjx"}) {
            assertFalse(s, MjKeywords.matches(s, ""));
        }
    }

    @Test
    public void extraKeywordsSplitAndMatchWhole() {
        String extra = "spider， Man;蜘蛛侠；web\tsling,,";
        for (String s : new String[]{"spider", "MAN", "蜘蛛侠", "web", "Sling"}) {
            assertTrue(s, MjKeywords.matches(s, extra));
        }
        for (String s : new String[]{"spiderman", "spider man", "we", "webs"}) {
            assertFalse(s, MjKeywords.matches(s, extra));
        }
        // A null keyword list leaves only the mj rule.
        assertFalse(MjKeywords.matches("spider", null));
    }

    @Test
    public void blankTextNeverMatches() {
        for (String s : new String[]{null, "", "  \t"}) {
            // The blank entry in "a, ,b" must not let blank text through.
            assertFalse(MjKeywords.matches(s, "a, ,b"));
        }
    }
}
