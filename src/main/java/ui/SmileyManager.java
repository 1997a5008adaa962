/*
 * Turns textual smileys into pictures or emoji. A lazily created singleton loads the smiley texts
 * from resources, pairs each one by index with smileyResIds in smileyMap, and compiles one
 * alternation regex. addSpans and getSpannable scan text with that regex and attach ImageSpans.
 * replaceWithEmoji instead rewrites the string, replacing each text listed in smileyCodePoints
 * with its emoji character. The order of the texts array must match both smileyResIds and the
 * 1-based indexes in smileyCodePoints.
 */
package ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smileys.SmileyArrays;
import smileys.SmileyDrawables;

public class SmileyManager {
    /**
     * The context that first created the singleton; each ImageSpan is built from it.
     */
    private final Context context;
    private final Pattern pattern;
    private final String[] smileyTexts;
    /**
     * Raw map from a smiley's text to its boxed drawable id; readers cast the value to Integer.
     */
    private final HashMap smileyMap;

    /**
     * These should match the string array smiley_texts.
     */
	public static final int[] smileyResIds = {
    	SmileyDrawables.smiley_1,
    	SmileyDrawables.smiley_2,
    	SmileyDrawables.smiley_3,
    	SmileyDrawables.smiley_4,
    	SmileyDrawables.smiley_5,
    	SmileyDrawables.smiley_6,
    	SmileyDrawables.smiley_7,
    	SmileyDrawables.smiley_8,
    	SmileyDrawables.smiley_9,
    	SmileyDrawables.smiley_10,
    	SmileyDrawables.smiley_11,
    	SmileyDrawables.smiley_12,
    	SmileyDrawables.smiley_13,
    	SmileyDrawables.smiley_14,
    	SmileyDrawables.smiley_15,
    	SmileyDrawables.smiley_16,
    	SmileyDrawables.smiley_17,
    	SmileyDrawables.smiley_18,
    	SmileyDrawables.smiley_19,
    	SmileyDrawables.smiley_20,
    	SmileyDrawables.smiley_21,
    	SmileyDrawables.smiley_22,
    	SmileyDrawables.smiley_23,
    	SmileyDrawables.smiley_24,
    	SmileyDrawables.smiley_25,
    	SmileyDrawables.smiley_26,
    	SmileyDrawables.smiley_27,
    	SmileyDrawables.smiley_28,
    	SmileyDrawables.smiley_29,
    	SmileyDrawables.smiley_30,
    	SmileyDrawables.smiley_31,
    	SmileyDrawables.smiley_32,
    	SmileyDrawables.smiley_33,
    	SmileyDrawables.smiley_34,
    	SmileyDrawables.smiley_35,
    	SmileyDrawables.smiley_36,
    	SmileyDrawables.smiley_37,
    	SmileyDrawables.smiley_38,
    	SmileyDrawables.smiley_39,
    	SmileyDrawables.smiley_40,
    	SmileyDrawables.smiley_41,
    	SmileyDrawables.smiley_42,
    	SmileyDrawables.smiley_43,
    	SmileyDrawables.smiley_44,
    	SmileyDrawables.smiley_45,
    	SmileyDrawables.smiley_46,
    	SmileyDrawables.smiley_47,
    	SmileyDrawables.smiley_48,
    	SmileyDrawables.smiley_49,
    	SmileyDrawables.smiley_50,
    	SmileyDrawables.smiley_51,
    	SmileyDrawables.smiley_52,
    	SmileyDrawables.smiley_53,
    	SmileyDrawables.smiley_54,
    	SmileyDrawables.smiley_55,
    	SmileyDrawables.smiley_56,
    	SmileyDrawables.smiley_57,
    	SmileyDrawables.smiley_58,
    	SmileyDrawables.smiley_59,
    	SmileyDrawables.smiley_60,
    	SmileyDrawables.smiley_61,
    	SmileyDrawables.smiley_62,
    	SmileyDrawables.smiley_63,
    	SmileyDrawables.smiley_64,
    	SmileyDrawables.smiley_65,
    	SmileyDrawables.smiley_66,
    	SmileyDrawables.smiley_67,
    	SmileyDrawables.smiley_68,
    	SmileyDrawables.smiley_69,
    	SmileyDrawables.smiley_70,
    	SmileyDrawables.smiley_71,
    	SmileyDrawables.smiley_72,
    	SmileyDrawables.smiley_73,
    	SmileyDrawables.smiley_74,
    	SmileyDrawables.smiley_75,
    	SmileyDrawables.smiley_76,
    	SmileyDrawables.smiley_77,
    	SmileyDrawables.smiley_78,
    	SmileyDrawables.smiley_79,
    	SmileyDrawables.smiley_80,
    	SmileyDrawables.smiley_81,
    	SmileyDrawables.smiley_82,
    	SmileyDrawables.smiley_83,
    	SmileyDrawables.smiley_84,
    	SmileyDrawables.smiley_85,
    	SmileyDrawables.smiley_86,
    	SmileyDrawables.smiley_87,
    	SmileyDrawables.smiley_88,
    	SmileyDrawables.smiley_89,
    	SmileyDrawables.smiley_90,
    	SmileyDrawables.smiley_91,
    	SmileyDrawables.smiley_92,
    	SmileyDrawables.smiley_93,
    	SmileyDrawables.smiley_94,
    	SmileyDrawables.smiley_95,
    	SmileyDrawables.smiley_96,
    	SmileyDrawables.smiley_97,
    	SmileyDrawables.smiley_98,
    	SmileyDrawables.smiley_99,
    	SmileyDrawables.smiley_100,
    	SmileyDrawables.smiley_101,
    	SmileyDrawables.smiley_102,
    	SmileyDrawables.smiley_103,
    	SmileyDrawables.smiley_104,
    	SmileyDrawables.smiley_105,
    	SmileyDrawables.smiley_106,
    	SmileyDrawables.smiley_107,
    	SmileyDrawables.smiley_108,
    };

	/**
	 * Only init calls this. buildMap runs first, so a length mismatch throws before the pattern is
	 * compiled.
	 */
	private SmileyManager(Context context) {
		this.context = context;
		smileyTexts = context.getResources().getStringArray(SmileyArrays.smiley_texts);
		smileyMap = buildMap();
		pattern = buildPattern();
	}

	/**
	 * Builds the regular expression we use to find smileys in {@link #addSpans} and {@link #getSpannable}.
	 */
	private Pattern buildPattern() {
		// Capacity estimate of three characters per smiley.
		StringBuilder patternString = new StringBuilder(smileyTexts.length * 3);

		// Build a regex that looks like (:-)|:-(|...), but escaping the smilies
		// properly so they will be interpreted literally by the regex matcher.
		patternString.append('(');
		for (String s : smileyTexts) {
			// Quoting makes characters such as ')' or '|' inside a smiley match literally.
			// Alternatives are tried left to right, so at a given position an earlier text that is
			// a prefix of a later one wins.
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Replace the extra '|' with a ')'
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * Builds the hashtable we use for mapping the string version of a smiley (e.g. ":-)") to a resource ID for the icon version.
	 */
	private HashMap buildMap() {
		// A mismatch makes the constructor throw, and then getInstance and init throw as well.
		if (smileyResIds.length != smileyTexts.length) {
			throw new IllegalStateException("Smiley resource ID/text mismatch");
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>(smileyTexts.length);
		// If a text appears twice, the later index overwrites the earlier one in the map.
		for (int i = 0; i < smileyTexts.length; i++) {
			map.put(smileyTexts[i], smileyResIds[i]);
		}
		return map;
	}
	
	private static SmileyManager instance;
	
	/**
	 * The context is used only when no instance exists yet; later calls return the first instance
	 * whatever context is passed.
	 */
	public static SmileyManager getInstance(Context context) {
		if(instance != null) {
			return instance;
		}
		init(context);
		return instance;
	}
	public static void init(Context context) {	
		if ( instance == null) {
			instance = new SmileyManager(context);
		}
	}
	

    /**
     * Adds ImageSpans to a Spannable that replace textual emoticons such as :-) with a graphical version.
     *
     * @param spanText A Spannable possibly containing emoticons
     * @return The same Spannable annotated with ImageSpans covering any recognized emoticons.
     */
    public CharSequence addSpans(Spannable spanText) {
        Matcher matcher = pattern.matcher(spanText);
        while (matcher.find()) {
            // Every match is one of smileyTexts, so the lookup always finds a key.
            int resId = ((Integer) smileyMap.get(matcher.group()));
            // The span covers exactly the matched text; with EXCLUSIVE_EXCLUSIVE, text inserted at
            // either edge is not covered.
            spanText.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The argument is modified in place, and the same object is returned.
        return spanText;
    }
    
    public CharSequence getSpannable(CharSequence text) {
		// The input is copied so it stays unchanged. Match offsets still apply because the builder
		// holds the same characters.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			int resId = ((Integer) smileyMap.get(matcher.group()));
			builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
    }

    public String getText(int pos) {
    	// pos is a zero-based index in the same order as smileyResIds.
    	return smileyTexts[pos];
    }
    
	/**
	 * Pairs of (1-based smiley text index, emoji code point).
	 */
	private static final int[] smileyCodePoints = {
		1, 128538,
		2, 128530,
		3, 128526,
		4, 128544,
		5, 128518,
		6, 128559,
		7, 128565,
		8, 128515,
		9, 128531,
		10, 128533,
		11, 128546,
		12, 128578,
		13, 128567,
		14, 128543,
		15, 128545,
		16, 128554,
		17, 129297,
		18, 128525,
		19, 10084,
		20, 128148,
		21, 9925,
		22, 127802,
		23, 10024,
		24, 127817,
		25, 128167,
		26, 128081,
		27, 128169,
		28, 128298,
		29, 128123,
		30, 128163,
		31, 128128,
		32, 10052,
		33, 9728,
		34, 127752,
		35, 127747,
		36, 9729,
		37, 128562,
		38, 128518,
		39, 128561,
		40, 128527,
		41, 128524,
		42, 128523,
		43, 128521,
		44, 128532,
		45, 127881,
		46, 128516,
		47, 128549,
		48, 128540,
		49, 129301,
		50, 129303,
		51, 129300,
		52, 9996,
		53, 128076,
		54, 128077,
		55, 128078,
		56, 128075,
		57, 128074,
		58, 9994,
		59, 128073,
		60, 128170,
		61, 128588,
		62, 129304,
		63, 9749,
		64, 127853,
		65, 127852,
		66, 127854,
		67, 127850,
		68, 127849,
		69, 127856,
		70, 127848,
		71, 127863,
		72, 127865,
		73, 127862,
		74, 127867,
		75, 127866,
		76, 127831,
		77, 127873,
		78, 127874,
		79, 127801,
		80, 128144,
		81, 127804,
		82, 127799,
		83, 128142,
		84, 128141,
		85, 128159,
		86, 128157,
		87, 128147,
		88, 127872,
		89, 128091,
		90, 128717,
		91, 128140,
		92, 9731,
		93, 128151,
		94, 128049,
		95, 128048,
		96, 128118,
		97, 128568,
		98, 128570,
		99, 128035,
		100, 128059,
		101, 128056,
		102, 128025,
		103, 9924,
		104, 127888,
		105, 128367,
		106, 127868,
		107, 127870,
		108, 128191,
	};
	private static void replaceAll(StringBuilder sb, String a, String b) {
		// The search resumes after the inserted replacement, so text inside a replacement is never
		// matched again. Example: "a:)b:)" with ":)" and "X" becomes "aXb:)", then "aXbX".
		int index= sb.indexOf(a);
		while ( index != -1) {
			sb.replace(index, index+a.length(), b);
			index = sb.indexOf(a, index+b.length());
		}
	}
    public static String replaceWithEmoji(Context context, String content) {
    	try {
    		StringBuilder sb = new StringBuilder(content);
    		
    		// The texts come from the singleton, so it is created here if needed.
    		if ( SmileyManager.instance == null)
    			SmileyManager.init(context);
    		final String[] smileyTexts = SmileyManager.instance.smileyTexts;
    		// Each pair holds a 1-based index into smileyTexts followed by a code point. Pairs run
    		// in table order, and each one works on the result of the previous ones.
    		for(int i=0;i<smileyCodePoints.length/2;i++ ) {
    			String text = smileyTexts[ smileyCodePoints[i * 2] - 1 ];
    			// toChars gives two chars for code points above 0xFFFF and one char otherwise.
    			String e = new String(Character.toChars(smileyCodePoints[ i * 2 + 1]));
    			replaceAll(sb, text, e);
    		}
    		content = sb.toString();
    	} catch (Exception ex) {
    		// If an exception is thrown, such as an index beyond smileyTexts, the original content
    		// is returned unchanged.
    		ex.printStackTrace();
    	}
    	return content;
    }
}
