/*
 * Computes how much extra bottom offset brings the gap between two card groups up to a desired
 * size, never negative.
 */
package io.github.torratia.settingslayout;

final class CardGroupGap {
    private CardGroupGap() {}

    static int extra(int desiredGap, int currentBottom, int nextTopMargin,
            int nextTopPadding) {
        return Math.max(0, desiredGap
                - (currentBottom + nextTopMargin - nextTopPadding));
    }
}
