package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's UI kit: the theme palette and small view builders. The colours are plain statics
 * rather than constants, because Strings.loadSettings switches them between the dark and the
 * light palette. Names that different screens use for the same colour hold the same value.
 */
public final class ViewFactory {
    public final Context context;
    /** Extra size factor on top of the screen density; 1 for normal screens. */
    public final float scale;

    // The palette. Set by applyPalette; the initial values are the dark palette.
    public static int pageBackground, panelBackground, accentLight, dividerColor, textSecondary,
            primaryColor, cautionColor, alertColor, neutralColor, borderColor, overlayTint,
            toggleBackground, linkColor, ribbonColor, highlightColor, chipBackground,
            selectedChipColor, overlayBackground, darkTextColor, textPrimary, shadowColor, scrimColor,
            chargingColor, chargingBackground, partialColor, partialBackground, recordingColor,
            rangeBarColor, textAccentColor;
    // Synonyms used by TriGaugeView and LiveChart.
    public static int accent, neutral, warning, critical, good, highlight, secondaryText, primaryText,
            background, accentColor, surfaceColor;
    /** The "ink" colour that whiteWithAlpha tints: white on dark, near black on light. */
    public static int inkColor;

    static {
        applyPalette(false);
    }

    public ViewFactory(Context context, float scale) {
        this.context = context;
        this.scale = scale;
    }

    public ViewFactory(Context context) {
        this(context, 1.0f);
    }

    /** Sets every theme colour for the light or the dark palette. */
    public static void applyPalette(boolean light) {
        if (light) {
            pageBackground = 0xFFEEF1F4;
            panelBackground = 0xFFFFFFFF;
            accentLight = 0xFF111417;
            dividerColor = 0xFF5A626B;
            textSecondary = 0xFF3A4148;
            primaryColor = 0xFF0E8F7E;
            cautionColor = 0xFFB26A00;
            alertColor = 0xFFD03B3B;
            neutralColor = 0xFF1E8E55;
            borderColor = 0xFF3B6FD8;
            overlayTint = 0x22000000;
            toggleBackground = 0xFFF5F7F9;
            linkColor = 0xFF1F78D1;
            ribbonColor = 0xFF6A5ACD;
            highlightColor = 0xFF9A5B00;
            chipBackground = 0xFFE3E7EB;
            selectedChipColor = 0xFFCBEDE6;
            overlayBackground = 0xFFF8DEDE;
            darkTextColor = 0xFF9AA1A9;
            textPrimary = 0xFFFFFFFF;
            shadowColor = 0xFFDCEBFA;
            scrimColor = 0xFFF6E7CF;
            chargingColor = 0xFF1E8E55;
            chargingBackground = 0xFFD7F0E2;
            partialColor = 0xFFB26A00;
            partialBackground = 0xFFF6E7CF;
            recordingColor = 0xFFD03B3B;
            rangeBarColor = 0xFF1E8E55;
            textAccentColor = 0xFF0E8F7E;
            inkColor = 0xFF111417;
        } else {
            pageBackground = 0xFF0A0B0D;
            panelBackground = 0xFF16181C;
            accentLight = 0xFFF4F6F8;
            dividerColor = 0xFFA3ABB4;
            textSecondary = 0xFFD5DBE1;
            primaryColor = 0xFF35D0BA;
            cautionColor = 0xFFF2B24C;
            alertColor = 0xFFEB5757;
            neutralColor = 0xFF3FD18B;
            borderColor = 0xFF5B8DEF;
            overlayTint = 0x26FFFFFF;
            toggleBackground = 0xFF1C1F24;
            linkColor = 0xFF4AA3FF;
            ribbonColor = 0xFF8B7CF6;
            highlightColor = 0xFFFFD166;
            chipBackground = 0xFF262A31;
            selectedChipColor = 0xFF1E4D45;
            overlayBackground = 0xFF4A2326;
            darkTextColor = 0xFF5C636B;
            textPrimary = 0xFF0A0B0D;
            shadowColor = 0xFF15283F;
            scrimColor = 0xFF3A2D12;
            chargingColor = 0xFF3FD18B;
            chargingBackground = 0xFF143324;
            partialColor = 0xFFF2B24C;
            partialBackground = 0xFF3A2D12;
            recordingColor = 0xFFEB5757;
            rangeBarColor = 0xFF3FD18B;
            textAccentColor = 0xFF35D0BA;
            inkColor = 0xFFFFFFFF;
        }
        // AppUtils' older colour set follows the theme too: its "white" family is the ink.
        AppUtils.colorBackground = light ? 0xFFE6E9ED : 0xFF0A0B0D;
        AppUtils.colorSurface = light ? 0xFFFFFFFF : 0xFF16181C;
        int ink = inkColor & 0x00FFFFFF;
        AppUtils.colorWhite = 0xFF000000 | ink;
        AppUtils.colorWhite80 = 0xCC000000 | ink;
        AppUtils.colorWhite60 = 0x99000000 | ink;
        AppUtils.colorWhite40 = 0x66000000 | ink;
        AppUtils.colorWhite20 = 0x33000000 | ink;
        accent = primaryColor;
        neutral = textSecondary;
        warning = cautionColor;
        critical = alertColor;
        good = neutralColor;
        highlight = borderColor;
        secondaryText = dividerColor;
        primaryText = accentLight;
        background = panelBackground;
        accentColor = accentLight;
        surfaceColor = panelBackground;
    }

    /** dp to pixels, with this factory's scale. */
    public final int scaledPx(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density * scale);
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout vertical() {
        return createColumn();
    }

    public final LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final LinearLayout horizontal() {
        return createRow();
    }

    /** A vertical card on the panel colour with rounded corners and 14 dp padding. */
    public final LinearLayout createCard() {
        LinearLayout card = createColumn();
        card.setBackground(AppUtils.roundedBackground(panelBackground, 18 * scale, context));
        int pad = scaledPx(14f);
        card.setPadding(pad, pad, pad, pad);
        return card;
    }

    public final LinearLayout card() {
        return createCard();
    }

    /** A text view; weight 0 regular, 1 medium, 2 bold. */
    public final TextView createText(String text, float sp, int color, int weight) {
        TextView tv = AppUtils.createTextView(context, text, sp, color);
        if (weight > 0)
            tv.setTypeface(weight >= 2 ? AppUtils.getBoldTypeface() : AppUtils.getMediumTypeface());
        return tv;
    }

    public final TextView text(String text, float sp, int color, int weight) {
        return createText(text, sp, color, weight);
    }

    /** Like createText, with the size multiplied by this factory's scale. */
    public final TextView createLabel(String text, float sp, int color, int weight) {
        return createText(text, sp * scale, color, weight);
    }

    /** A clickable rounded button: primary is filled with the brand colour. */
    public final TextView createButton(String text, boolean primary) {
        TextView button = createText(text, 18f * scale, primary ? textPrimary : accentLight, 2);
        button.setGravity(Gravity.CENTER);
        button.setBackground(AppUtils.roundedBackground(primary ? primaryColor : chipBackground, 14 * scale, context));
        int h = scaledPx(16f), v = scaledPx(12f);
        button.setPadding(h, v, h, v);
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /** Full width, wrapped height, with the given top margin in dp. */
    public final LinearLayout.LayoutParams topMarginParams(float dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = scaledPx(dp);
        return params;
    }

    /** The ink colour with alpha 0..255. */
    public static int whiteWithAlpha(int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (inkColor & 0x00FFFFFF);
    }

    public static int withAlpha(int alpha) {
        return whiteWithAlpha(alpha);
    }

    /**
     * Big number, small unit: every character that is not part of a number (digits, sign, decimal
     * point, the isolate marks) is scaled by factor.
     */
    public static CharSequence scaleDigits(CharSequence text, float factor) {
        if (text == null)
            return "";
        SpannableString out = new SpannableString(text);
        int n = text.length();
        int i = 0;
        while (i < n) {
            if (isNumberChar(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && !isNumberChar(text.charAt(i)))
                i++;
            out.setSpan(new RelativeSizeSpan(factor), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    private static boolean isNumberChar(char c) {
        return Character.isDigit(c) || c == '.' || c == ',' || c == '-' || c == '+' || c == '\u2212'
                || c == '\u2066' || c == '\u2069' || c == '\u200e' || c == '\u200f';
    }

    /** The value followed by its unit in a smaller size. */
    public static CharSequence labelWithUnit(String value, String unit) {
        if (unit == null || unit.isEmpty())
            return value;
        SpannableString out = new SpannableString(value + " " + unit);
        out.setSpan(new RelativeSizeSpan(0.6f), value.length(), out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /** A 0..100 score as red (low) through amber to green (high); NaN gives the label grey. */
    public static int colorForValue(double score) {
        if (Double.isNaN(score))
            return dividerColor;
        double s = Math.max(0, Math.min(100, score));
        return s < 50 ? Strings.blendColors(alertColor, cautionColor, (float) (s / 50))
                : Strings.blendColors(cautionColor, neutralColor, (float) ((s - 50) / 50));
    }

    /** The view inside a frame with fadePx tall gradients in color over its top and bottom edges. */
    public static View wrapWithFade(Context context, View content, int fadePx, int color) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int clear = color & 0x00FFFFFF;
        View top = new View(context);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, clear}));
        frame.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fadePx, Gravity.TOP));
        View bottom = new View(context);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {color, clear}));
        frame.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fadePx, Gravity.BOTTOM));
        return frame;
    }
}
