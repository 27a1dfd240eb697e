/*
 * Turns HTML into TextView text whose links post EventBus events instead of opening URLs, and
 * builds the HTML fragments for mentions and notification dates. setTextViewHTML parses the HTML
 * and passes each URLSpan to makeLinkClickable, which swaps it for a ClickableSpan over the same
 * range. The prefix of the span's URL picks both the event and the link color.
 * convertNumbersToEnglish maps Arabic-Indic and Persian digits to ASCII.
 */
package com.bravenex.bravenex.utility;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.bravenex.bravenex.events.HashTagAndMentionClickedEvent;
import com.bravenex.bravenex.events.NotificationTextClickedEvent;

import org.greenrobot.eventbus.EventBus;

public class TextUtils {

    public static void setTextViewHTML(TextView text, String html) {

        if (html == null)
            html = "";
        CharSequence sequence;
        // FROM_HTML_MODE_LEGACY on API 24 and up matches the one-argument fromHtml used below that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            sequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            sequence = Html.fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }

        text.setText(strBuilder);
        // Without LinkMovementMethod, the TextView would not pass taps to the clickable spans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The range and flags are read before the URLSpan is removed, because a removed span no
        // longer has them.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                // "notif=<n>" posts the row position n, and parseInt throws if n is not numeric.
                // URLs containing "search_by" post the text after "term=" with '#' removed.
                // Anything else drops its first character and any '@', so "/some_user" from
                // makeLinkUsername yields "some_user".
                if (span.getURL().startsWith("notif")) {
                    EventBus.getDefault().post(new NotificationTextClickedEvent(Integer.parseInt(span.getURL().replace("notif=", ""))));
                } else if (span.getURL().contains("search_by")) {
                    // "term=" is five characters long, so pos + 5 starts right after it.
                    int pos = span.getURL().indexOf("term=");
                    EventBus.getDefault().post(new HashTagAndMentionClickedEvent(span.getURL().substring(pos + 5).replace("#", ""), null));
                } else {
                    EventBus.getDefault().post(new HashTagAndMentionClickedEvent(null, span.getURL().substring(1).replace("@", "")));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Colors follow the same prefixes as onClick, except that gray depends on "term="
                // instead of "search_by". All links lose their underline.
                if (span.getURL().startsWith("notif")) {
                    ds.setColor(Color.WHITE);
                } else if (span.getURL().contains("term=")) {
                    ds.setColor(Color.GRAY);
                } else {
                    ds.setColor(Color.rgb(170, 85, 206));
                }
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }


    public static String makeLinkUsername(String username, boolean isLTR) {
        // The href starts with '/' so that onClick can strip it. A left-to-right or right-to-left
        // mark before the name sets its direction in mixed text.
        return "<a class='mention' style='display: inline-block; text-decoration:none; direction: rtl;' href='/" + username + "'>" + (isLTR ? "&#x200e;" : "&#x200f;") + username + " : " + "</a>";
    }

    public static String makeNotificationDate(String text) {
        // Wraps " - " and the text in a gray font tag.
        return "<font style='display: inline-block; direction: ltr;'  color=\"#808080\"> - " + text + " " + "</font>";
    }

    public static String convertNumbersToEnglish(String text) {
        // Each replaceAll pattern is one literal character, so the regex matches it directly.
        // Arabic-Indic digits and then Persian digits map to 0 through 9, and a null text throws.
        return text.replaceAll("١","1").replaceAll("٢","2").replaceAll("٣","3").replaceAll("٤","4").replaceAll("٥","5").replaceAll("٦","6").replaceAll("٧","7").replaceAll("٨","8").replaceAll("٩","9").replaceAll("٠","0").replaceAll("۱","1").replaceAll("۲","2").replaceAll("۳","3").replaceAll("۴","4").replaceAll("۵","5").replaceAll("۶","6").replaceAll("۷","7").replaceAll("۸","8").replaceAll("۹","9").replaceAll("۰","0");
    }

    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
