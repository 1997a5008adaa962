package smileys;

import live.hala.R;

/**
 * The array resources of the smiley table.
 */
public final class SmileyArrays {
    public static final int smiley_texts = R.array.smiley_texts;
}
