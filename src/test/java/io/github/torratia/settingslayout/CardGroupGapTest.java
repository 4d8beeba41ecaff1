package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardGroupGapTest {
    @Test
    public void extraBringsTheGapUpToTheDesiredSizeAndNeverBelowZero() {
        // bottom 10 + next margin 8 - next padding 4 = 14 already there, 30 wanted.
        assertEquals(16, CardGroupGap.extra(30, 10, 8, 4));
        assertEquals(0, CardGroupGap.extra(10, 10, 8, 4));
    }
}
