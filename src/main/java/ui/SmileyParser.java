/*
 * Process-wide helper that turns smiley text codes into inline images. The first getInstance or
 * init call loads the codes from a string-array resource and pairs them by index with smileyIds.
 * It then compiles one alternation regex over all the codes. addSmileys marks each match in a text
 * with an ImageSpan.
 */
package ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.hala.R;

public class SmileyParser {

    public static final int[] smileyIds = new int[0];

    private static SmileyParser instance;

    private final String[] smileyTexts;
    private final Pattern smileyPattern;
    private final HashMap smileyIdMap;
    private final Context context;

    /**
     * Only the first call's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static SmileyParser getInstance(Context c) {
        if (instance != null) {
            return instance;
        }
        init(c);
        return instance;
    }

    public static void init(Context c) {
        if (instance == null) {
            instance = new SmileyParser(c);
        }
    }

    private SmileyParser(Context context) {
        this.context = context;
        smileyTexts = context.getResources().getStringArray(R.array.default_icon_help);
        smileyIdMap = buildSmileyMap();
        smileyPattern = buildSmileyPattern();
    }

    private HashMap buildSmileyMap() {

        final int[] smileyIds = SmileyParser.smileyIds;
        final String[] smileyTexts = this.smileyTexts;
        // Codes and ids are paired by index, so both arrays must have equal length or construction
        // throws IllegalStateException. A duplicate code keeps the id of its last occurrence.
        if (smileyIds.length != smileyTexts.length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap smileyIdMap = new HashMap<>(smileyTexts.length);
        for (int i = 0, n = smileyTexts.length; i < n; i++) {
            smileyIdMap.put(smileyTexts[i], smileyIds[i]);
        }
        return smileyIdMap;
    }

    private Pattern buildSmileyPattern() {

        final String[] smileyTexts = this.smileyTexts;
        // No codes means no pattern, and addSmileys then returns its input unchanged.
        if (smileyTexts.length == 0) {
            return null;
        }

        StringBuilder patternString = new StringBuilder(smileyTexts.length * 3);
        patternString.append('(');
        for (String s : smileyTexts) {
            // Quoting makes characters such as ) or | inside a code match literally instead of
            // acting as regex syntax.
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }

        // Swaps the trailing separator for the closing parenthesis, so codes a and b give
        // (\Qa\E|\Qb\E). When one code is a prefix of another, whichever comes first in the array
        // wins at that position.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    public CharSequence addSmileys(CharSequence text) {

        if (smileyPattern == null) {
            return text;
        }

        // Replace each occurrence of smiley text with an image span.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = smileyPattern.matcher(text);
        while (matcher.find()) {
            // The matched text is always a key in the map, because the map and the pattern are
            // built from the same codes.
            final int resId = (Integer) smileyIdMap.get(matcher.group());
            // Exclusive span bounds keep text inserted at either edge out of the image.
            builder.setSpan(new ImageSpan(context, resId, ImageSpan.ALIGN_BASELINE),
                    matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
