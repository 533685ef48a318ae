/*
 * Builds and refreshes the recording screen, which is made of titled cards of rows with an action
 * chip or a switch. addButton, addSwitchRow and addTextField create single rows or fields, and
 * addSection wraps rows into a rounded card under a caption. refreshStatus then copies the
 * recorder's static state and two preferences into the switch and row fields. Those fields are not
 * set by the constructor, so they must be assigned before refreshStatus runs.
 */
package com.torbemex;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ActivityActions;
import unnamed.AppUtils;
import unnamed.SensorState;
import unnamed.Strings;
import unnamed.TripUtils;
import unnamed.UiTask;
import unnamed.ViewFactory;

/**
 * Pantalla de grabación: filas de estado, almacenamiento y enlace, con sus botones y conmutadores.
 */
public final class MainScreenPanel {

    public static int pendingCount;

    public final MainActivity activity;
    public final ActivityActions units;
    /**
     * Created once per panel from the activity and used for all label sizes and scaled pixel
     * values.
     */
    public final ViewFactory theme;

    /** Conmutador de grabación: refleja si el servicio está grabando. */
    public Kit.SwitchView recordSwitch;
    public SummaryRow statusRow;
    public SummaryRow storageRow;
    public SummaryRow infoRow;

    /** Conmutador del enlace: refleja la preferencia "link_enabled". */
    public Kit.SwitchView linkSwitch;

    /** Conmutador de la copia automática: refleja la preferencia "auto_backup". */
    public Kit.SwitchView backupSwitch;

    /** Fila del enlace: solo visible con el enlace activado. */
    public SummaryRow linkRow;

    public MainScreenPanel(MainActivity a, ActivityActions units) {
        activity = a;
        this.units = units;
        theme = new ViewFactory(a);
    }

    /**
     * Can be called from any thread; it posts a UiTask with code 8 to the main looper.
     */
    public static void postUpdate(MainScreenPanel panel, String text) {
        new Handler(Looper.getMainLooper()).post(new UiTask(panel, text, 8));
    }

    /**
     * whenOn is the chip text. active picks both the chip's text tone and its fill, and the click
     * listener goes on the whole row rather than the chip.
     */
    public final SummaryRow addButton(String title, String sub, String whenOn, boolean active, View.OnClickListener click) {
        int tone = active ? ViewFactory.textPrimary : ViewFactory.textSecondary;
        ViewFactory theme = this.theme;
        TextView action = theme.createLabel(whenOn, 14f, tone, 2);
        action.setGravity(Gravity.CENTER);
        // The minimum width keeps short chip texts at least 96 scaled units wide.
        action.setMinWidth(theme.scaledPx(96f));
        action.setPadding(theme.scaledPx(16f), 0, theme.scaledPx(16f), 0);
        action.setBackground(AppUtils.roundedBackground(active ? ViewFactory.primaryColor : ViewFactory.chipBackground, theme.scale * 20f, theme.context));

        SummaryRow row = new SummaryRow(theme, title, sub, action);
        ((LinearLayout) row.row).setOnClickListener(click);
        return row;
    }

    /**
     * Appends a caption and then a single-line field to parent, in that order. With numbers set,
     * the field accepts decimals but has no sign flag, so negative values cannot be typed.
     */
    public final EditText addTextField(LinearLayout parent, String label, boolean numbers) {
        TextView caption = AppUtils.createTextView(activity, label, 15f, ViewFactory.dividerColor);
        caption.setPadding(0, AppUtils.dpToPx(activity, 10f), 0, AppUtils.dpToPx(activity, 2f));
        parent.addView(caption);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // Forces left-to-right entry even in right-to-left locales.
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setInputType(numbers
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT);
        parent.addView(field);
        return field;
    }

    /**
     * Pinta el estado de la grabación, del almacenamiento y del enlace.
     */
    public final void refreshStatus() {
        // Read straight from the recorder's static field on each refresh.
        SensorState st = RecorderService.sensorState;
        recordSwitch.setChecked(st.running);
        String msg;
        if (!st.running) {
            msg = "Stopped";
        } else if (st.lowStorage) {
            msg = "Running \u00b7 storage almost full: the route is not recorded";
        } else {
            msg = "Running";
        }
        statusRow.setValueText(Strings.translate(msg));
        storageRow.setValueText(ActivityActions.sourceLabel(st.sourceName));
        // When the preferences are absent, the link defaults to off and automatic backup to on.
        boolean linkOn = AppUtils.getPrefs(activity).getBoolean("link_enabled", false);
        linkSwitch.setChecked(linkOn);
        backupSwitch.setChecked(AppUtils.getPrefs(activity).getBoolean("auto_backup", true));
        infoRow.setValueText(TripUtils.linkStatusText(activity));
        ((LinearLayout) linkRow.host).setVisibility(linkOn ? View.VISIBLE : View.GONE); // solo con el enlace activado
    }

    /**
     * The caption's top margin is 0 for an empty parent and 12 otherwise, so the first section
     * sits flush. Each row's host view is moved into the card, and a host that already has a
     * parent makes Android throw. Every row after the first gets a divider as its first child, so
     * passing the same row twice adds a second divider.
     */
    public final void addSection(LinearLayout parent, String title, SummaryRow... rows) {
        int dividerColor = ViewFactory.dividerColor;
        ViewFactory theme = this.theme;
        TextView label = theme.createLabel(title, 13f, dividerColor, 2);
        label.setPadding(theme.scaledPx(6f), 0, theme.scaledPx(6f), theme.scaledPx(6f));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = theme.scaledPx((parent.getChildCount() == 0) ? 0f : 12f);
        parent.addView(label, labelParams);

        LinearLayout card = theme.createColumn();
        card.setBackground(AppUtils.roundedBackground(ViewFactory.panelBackground, theme.scale * 18f, theme.context));
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                SummaryRow r = rows[i];
                ViewGroup rowLayout = (LinearLayout) r.host;
                ViewFactory ctx = r.factory;
                // Separador fino encima de cada fila salvo la primera, con margen a los lados.
                View v = new View(ctx.context);
                v.setBackgroundColor(ViewFactory.overlayTint);
                // The height is 1 raw pixel, not scaled like the side margins.
                ViewGroup.MarginLayoutParams viewLayoutParams = new LinearLayout.LayoutParams(-1, 1);
                viewLayoutParams.setMarginStart(ctx.scaledPx(16));
                viewLayoutParams.setMarginEnd(ctx.scaledPx(16f));
                v.setLayoutParams(viewLayoutParams);
                rowLayout.addView(v, 0); // insert at index 0
            }
            card.addView((LinearLayout) rows[i].host, new LinearLayout.LayoutParams(-1, -2));
        }
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The listener goes on the whole row, so tapping anywhere on it fires click.
     */
    public final SummaryRow addSwitchRow(String title, String sub, Kit.SwitchView sw, View.OnClickListener click) {
        SummaryRow row = new SummaryRow(theme, title, sub, sw);
        ((LinearLayout) row.row).setOnClickListener(click);
        return row;
    }
}
