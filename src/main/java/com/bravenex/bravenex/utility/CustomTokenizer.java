/*
 * Splits text in a MultiAutoCompleteTextView at any of a given set of characters, so each stretch
 * between separators is completed on its own. findTokenStart and findTokenEnd find the token
 * around the cursor, and terminateToken adds a separator and a space to a chosen completion unless
 * it already ends in a separator.
 */
package com.bravenex.bravenex.utility;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class CustomTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    ArrayList<Character> splitChar;
    public CustomTokenizer(char[] splitChars) {
        splitChar=new ArrayList<Character>(splitChars.length);
        for(char c:splitChars){
            splitChar.add(c);
        }
    }

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        // Walks back to just after the nearest split character, then skips spaces: for "a, @bo"
        // with splitChars {','} and cursor 6 it stops at 2, then moves to 3.
        while (i > 0 && !splitChar.contains(text.charAt(i - 1)))
            i--;
        while (i > 0 && i<text.length() && text.charAt(i) == ' ')
            i++;
        return i;
    }


    public int findTokenEnd(CharSequence text, int cursor) {
        // Scans forward to the next split character, or to the end of the text if there is none.
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (splitChar.contains(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }


    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
        // Trailing spaces are ignored in this check, so "bob, " with splitChars {','} is returned
        // unchanged.
        if (i > 0 && splitChar.contains(text.charAt(i - 1))) {
            return text;
        } else {
            // A leading space in the list is passed over when another character follows it, so {'
            // ', ','} gives ", ". With an empty list, get(0) throws IndexOutOfBoundsException.
            String separator =splitChar.size()>1 && splitChar.get(0)==' '? splitChar.get(1)+" ": splitChar.get(0)+" ";
            if (text instanceof Spanned) {
                // The spans of the completion are copied onto the longer text so its styling is
                // kept.
                SpannableString sp = new SpannableString(text + separator);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                // For plain text, newlines are removed from the separator.
                return text + separator.replace("\n","");
            }
        }
    }
}
