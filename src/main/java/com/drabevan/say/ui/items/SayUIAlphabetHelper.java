package com.drabevan.say.ui.items;

import android.util.Range;

import com.github.houbb.pinyin.constant.enums.PinyinStyleEnum;
import com.github.houbb.pinyin.util.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that turn Hangul and Chinese text into searchable Latin or jamo forms.
 */
public class SayUIAlphabetHelper {

    private static final String[] leadingConsonants = {
            "\u3131", "\u3132", "\u3134", "\u3137", "\u3138",
            "\u3139", "\u3141", "\u3142", "\u3143", "\u3145",
            "\u3146", "\u3147", "\u3148", "\u3149", "\u314a",
            "\u314b", "\u314c", "\u314d", "\u314e"
    };

    private static final String[] vowels = {
            "\u314f","\u3150","\u3151","\u3152","\u3153","\u3154","\u3155","\u3156","\u3157","\u3158",
            "\u3159","\u315a","\u315b","\u315c","\u315d","\u315e","\u315f","\u3160","\u3161","\u3162",
            "\u3163"
    };

    // There is no trailing consonant ("") for vowel-only combos.
    private static final String[] trailingConsonants = {
            "", "\u3131", "\u3132", "\u3133", "\u3134",
            "\u3135", "\u3136", "\u3137", "\u3139", "\u313a",
            "\u313b", "\u313c", "\u313d", "\u313e", "\u313f",
            "\u3140", "\u3141", "\u3142", "\u3144", "\u3145",
            "\u3146", "\u3147", "\u3148", "\u314a", "\u314b",
            "\u314c", "\u314d", "\u314e"
    };


    public SayUIAlphabetHelper() {}

    public String hangulToJamo(String hangul) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < hangul.length(); i++) {
            char eumjeolLetter = hangul.charAt(i);

            // This is the offset from the first Hangul syllable. Syllables are laid out as 19
            // leading × 21 vowel × 28 trailing, giving 11172 in total.
            double leadingConsonant = eumjeolLetter - 44032; // 0xAC00, the first Hangul syllable

            // Check if the current character is a Hangul syllable
            if ((0 <= leadingConsonant) && !(leadingConsonant >= 11172)) {
                // Example: offset 600 gives 600/588 = 1 leading, (600 % 588)/28 = 0 vowel, and 600
                // % 28 = 12 trailing.
                int leadingConsonantIndex = (int) Math.floor(leadingConsonant / (21 * 28));
                int vowelIndex = (int) Math.floor((leadingConsonant % (21 * 28)) / 28);
                // Index 0 selects "", so syllables without a final consonant add nothing here.
                int trailingConsonantIndex = (int) (leadingConsonant % 28);

                result.append(leadingConsonants[leadingConsonantIndex]);
                result.append(vowels[vowelIndex]);
                result.append(trailingConsonants[trailingConsonantIndex]);
            }
            else {
                // if the character isn't Hangul, just append it as is
                result.append(eumjeolLetter);
            }
        }

        return result.toString();
    }

    public String chineseToPinyin(String chineseText) {
        // Guards the conversion call; empty input is returned unchanged.
        if (chineseText.isEmpty()) {
            return chineseText;
        }

        // Characters other than a-z, 0-9 and '-' are removed, so the spaces between syllables are
        // dropped too.
        return PinyinHelper.toPinyin(chineseText.trim(), PinyinStyleEnum.NORMAL)
                .toLowerCase()
                .replaceAll("[^a-z0-9-]", "");
    }

    public boolean containsChinese(String s) {
        // N.B. There are many ranges of characters representing the Chinese language.

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the basic CJK block is checked; extension blocks count as non-Chinese.
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true on the first character outside the basic CJK block, and false for an empty
     * string.
     */
    public boolean containsNonChinese(String s) {
        // N.B. There are many ranges of characters representing the Chinese language.

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
        }

        return false;
    }


    /**
     * Data object for holding both the Romanized Pinyin conversion and
     * the matching indices corresponding to each String portion of a
     * given Chinese String.
     */
    public static class PinyinString {

        private final String contents;
        // To know which pinyin Ranges correspond to which syllable.
        private final List<Range<Integer>> pinyinRanges;

        public PinyinString(String contents, List<Range<Integer>> pinyinRanges) {
            this.contents = contents;
            this.pinyinRanges = pinyinRanges;
        }

        /**
         * Non-Hanzi characters are copied through as they are. Each run of Hanzi is replaced by
         * space-separated syllables, and each syllable's inclusive index range is recorded.
         */
        public static PinyinString convertToPinyinString(String input) {
            // token -> String of consecutive hanzi characters and the corresponding pinyin
            //          representation of each syllable of that segment.
            StringBuilder tokenSb = new StringBuilder();
            List<Range<Integer>> ranges = new ArrayList<>();

            int i = 0, len = input.length();
            while (i < len) {
                char current = input.charAt(i);

                if (Character.UnicodeBlock.of(current)
                        == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                    // Seek out the next Hanzi token.
                    StringBuilder hanziToken = new StringBuilder();
                    hanziToken.append(current);
                    i++;

                    // Break once you end the Hanzi segment.
                    while (i < len && (Character.UnicodeBlock.of(input.charAt(i))
                            == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)) {
                        char h = input.charAt(i);
                        hanziToken.append(h);
                        i++;
                    }

                    // Convert the recorded Hanzi segment into pinyin and record the
                    // representational range value for the matching algorithm's sake.
                    String pinyinized = PinyinHelper.toPinyin(hanziToken.toString(), PinyinStyleEnum.NORMAL);
                    // Assumes the library separates syllables with single spaces, giving one range
                    // per syllable.
                    String[] splitted = pinyinized.split(" ");

                    for (int j=0; j<splitted.length; j++) {
                        String e = splitted[j];
                        int startIdx = tokenSb.length();
                        // Inclusive end index. Example: syllables "ab" then "cde" give ranges
                        // [0,1] and [3,5].
                        int range = (startIdx+e.length()-1);

                        ranges.add(new Range<>(startIdx, range));

                        tokenSb.append(e);
                        // Our algorithm relies on defined start and end indices
                        // for each romanized syllable.
                        if (j < splitted.length - 1) {
                            // No space is added after the last syllable of a run, so the following
                            // text or the next run starts immediately.
                            tokenSb.append(' ');
                        }
                    }
                    continue;
                }

                tokenSb.append(current);
                i++;
            }

            return new PinyinString(tokenSb.toString(), ranges);
        }

        /**
         * Takes in a search term and processes if the romanized pinyin String
         * captured by the object contains the term. Every occurrence of the term is
         * checked in turn until one wholly covers each pinyin syllable it touches,
         * or no further occurrence is found.
         * @param term the string to search for
         * @return boolean designating if the term was found
         */
        public boolean search(String term) {
            // A match counts only if every syllable it overlaps lies fully inside it. In "ab cde",
            // "ab" matches but "b c" does not.
            int termLen = term.length();
            // An empty term matches, as every string contains it.
            if (termLen == 0) {
                return true;
            }

            int idx = contents.indexOf(term);
            while (idx != -1) {
                int range = (idx + termLen - 1);
                Range<Integer> seen = new Range<>(idx, range);

                boolean captured = true;
                // Ranges of the pinyin syllables that overlap the match
                List<Range<Integer>> connectedRanges = getPinyinRangesConnectedToMatch(seen);
                for (Range<Integer> connected : connectedRanges) {
                    // If the possible matching term doesn't wholly encompass
                    // a connected Range, i.e. the syllable is either under- or overshot.
                    if (!seen.contains(connected)) {
                        captured = false;
                        break;
                    }
                }
                // Full overlap reached!
                if (captured) {
                    return true;
                }
                // Searches again from idx+1 so that overlapping occurrences are also tried.
                idx = contents.indexOf(term, idx+1);
            }
            return false;
        }

        /**
         * Returns every syllable range that shares at least one index with the match, in insertion
         * order.
         */
        public List<Range<Integer>> getPinyinRangesConnectedToMatch(Range<Integer> found) {
            List<Range<Integer>> ret = new ArrayList<>();

            for (Range<Integer> captured : this.pinyinRanges) {
                // Standard closed-interval overlap test for inclusive bounds.
                if ((captured.getLower() <= found.getUpper())
                        && (found.getLower() <= captured.getUpper())) {
                    // captured overlaps found; add it
                    ret.add(captured);
                }
            }

            return ret;
        }
    }
}
