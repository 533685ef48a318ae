package com.torbemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.ActionClickListener;
import unnamed.ActivityActions;
import unnamed.ActivityTask;
import unnamed.AppUtils;
import unnamed.ChargeSession;
import unnamed.Costs;
import unnamed.DateFormatter;
import unnamed.DialogClickHandler;
import unnamed.DialogClickListener;
import unnamed.LicenseManager;
import unnamed.MainTabClickListener;
import unnamed.MainTask;
import unnamed.MetricToggleListener;
import unnamed.SettingsClickListener;
import unnamed.Strings;
import unnamed.TimestampedList;
import unnamed.TripActionListener;
import unnamed.TripStats;
import unnamed.TripUtils;
import unnamed.UiTask;
import unnamed.ViewFactory;

/**
 * The app's one screen: a title bar, six tabs (This Trip, My Trips, Attainment, Statistics,
 * Charging, Setting) and a content area into which each page, or a sub-page such as the guide or a
 * trip's details, is built in code. Without an active licence it hands over to ActivationActivity,
 * unless it was opened with the extra view_only, which shows the recorded trips and records nothing.
 */
public class MainActivity extends Activity {
    /** Tab titles in tab order; the Guide lists the pages in the same order. */
    public static final String[] TAB_NAMES = {"This Trip", "My Trips", "Attainment", "Statistics", "Charging", "Setting"};
    /** Petrol a petrol car needs per 100 km, CO2 per litre of petrol and per kWh of grid power, CO2 a tree takes up a year. */
    public static final double PETROL_L_PER_100KM = 8.0, CO2_KG_PER_LITRE = 2.31, CO2_KG_PER_KWH = 0.4, CO2_KG_PER_TREE_YEAR = 21.0;
    /** Driving levels step by this many recorded km. */
    public static final double LEVEL_STEP_KM = 1000.0;
    /** The day-group header of My Trips and Charging (the rows give the times). */
    public static final String DAY_HEADER = "EEEE d MMMM";

    public Handler handler;
    /** Selected tab, 0 to 5. */
    public int currentTab;
    /** Name of the open sub-page ("guide", "detail", "trip"), null on a plain tab. */
    public String subPage;
    public Object pageState;
    public LinearLayout root;
    public ViewGroup content;
    public TextView titleText;
    public TextView backButton, guideButton, mapButton, deleteButton, greetingText;
    public TextView[] tabViews;
    public Dialog termsDialog, autostartDialog;
    /** Time the auto-start reminder was last shown; reminders are at least ten minutes apart. */
    public static long lastAutostartAlert;
    public long lastLocaleCheck;
    public String startLanguage;
    /** The light theme as it was when this activity was built. */
    public boolean startLightTheme;
    public long lastUpdate;
    /** Run every second by the ticker while This Trip is shown. */
    public Runnable tickListener;
    public Runnable startupRunnable;
    public MainTask ticker;
    public Object selectedItem;
    public int scrollIndex, scrollOffset;
    public boolean loading;
    public String listSignature;
    /** Newest first. */
    public ArrayList<TripStats> trips = new ArrayList<>();
    public ArrayList<ChargeSession> charges = new ArrayList<>();
    public boolean viewOnly;
    public ActivityActions actions;
    public TripPanel tripPanel;
    public View tripPanelView;
    public MainScreenPanel settings;
    public ListView listView;
    public ScrollView pageScroll;
    public TextView statusView;
    public String statusMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen has its own title bar: no action bar (as ActivationActivity), set before super.onCreate.
        Strings.loadSettings(this);
        setTheme(Strings.lightTheme ? android.R.style.Theme_DeviceDefault_Light_NoActionBar : android.R.style.Theme_DeviceDefault_NoActionBar);
        super.onCreate(savedInstanceState);
        handler = new Handler(getMainLooper());
        Intent intent = getIntent();
        viewOnly = intent != null && intent.getBooleanExtra("view_only", false);
        // Without an active licence only the activation screen opens, unless the user chose to
        // view the recorded trips there.
        if (!viewOnly && LicenseManager.getStatus(this) != LicenseManager.ACTIVATED) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        Strings.loadSettings(this);
        Strings.applyScreenSettings(this);
        startLanguage = Strings.language;
        startLightTheme = Strings.lightTheme;
        lastLocaleCheck = System.currentTimeMillis();
        SummaryRow.unitMode = AppUtils.getUiState(this, "stats.metric");
        SummaryRow.showRange = AppUtils.getUiState(this, "stats.monthly") != 0;
        actions = new ActivityActions(this);
        tripPanel = new TripPanel(this, actions);
        settings = new MainScreenPanel(this, actions);
        buildChrome();
        // View-only opens on the recorded trips.
        showTab(viewOnly ? 1 : 0);
        startRecorder();
        // On an emulator the demo trips and charges fill the lists (the recorder drives the demo car).
        if (AppUtils.isEmulator()) new Thread(new unnamed.DemoDataLoader(this, true, true), "demo-data").start();
        if (!viewOnly && AppUtils.isLinkEnabled(this)) TripUtils.ensureHelper(this, false);
        startupRunnable = new MainTask(this, 1);
        handler.post(startupRunnable);
        onDataChanged(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null || content == null) return;
        handler.removeCallbacks(ticker);
        ticker = new MainTask(this, 7);
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MainTask 7 re-posts itself, so it runs until it is removed here.
        if (handler != null) handler.removeCallbacks(ticker);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(ticker);
            handler.removeCallbacks(startupRunnable);
        }
        for (Dialog d : new Dialog[]{termsDialog, autostartDialog}) {
            if (d != null && d.isShowing()) d.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (subPage != null) {
            showTab(currentTab);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == 0;
        if (granted) {
            // The recorder is restarted so that it picks up the GPS, and the startup chain goes on
            // to the auto-start reminder.
            startRecorder();
            handler.postDelayed(startupRunnable, 600L);
        }
        refresh();
    }

    // ---------------------------------------------------------------- chrome

    /** Builds the title bar, the tab bar and the content area. */
    public final void buildChrome() {
        ViewFactory f = new ViewFactory(this, 1.0f);
        root = f.createColumn();
        root.setBackgroundColor(ViewFactory.pageBackground);
        root.setLayoutDirection(Strings.rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        LinearLayout bar = f.createRow();
        bar.setPadding(f.scaledPx(16f), f.scaledPx(8f), f.scaledPx(16f), f.scaledPx(8f));
        backButton = f.createButton(Strings.translate("Back"), false);
        backButton.setOnClickListener(new ActionClickListener(this, 1));
        bar.addView(backButton, new LinearLayout.LayoutParams(-2, f.scaledPx(44f)));
        titleText = f.createText("", 26f, ViewFactory.accentLight, 2);
        titleText.setSingleLine(true);
        titleText.setPaddingRelative(f.scaledPx(12f), 0, f.scaledPx(12f), 0);
        bar.addView(titleText, new LinearLayout.LayoutParams(0, -2, 1f));
        greetingText = f.createText("", 18f, ViewFactory.primaryColor, 1);
        if (Strings.festival != null) {
            greetingText.setText(TripUtils.holidayGreeting(Strings.festival));
            greetingText.setOnClickListener(new DialogClickListener(this, Strings.festival, 0));
        } else {
            greetingText.setVisibility(View.GONE);
        }
        bar.addView(greetingText);
        mapButton = f.createButton(Strings.translate("Map"), false);
        deleteButton = f.createButton(Strings.translate("Delete"), false);
        guideButton = f.createButton(Strings.translate("Guide"), false);
        guideButton.setOnClickListener(new com.torbemex.ActionClickListener(this, 0));
        for (TextView b : new TextView[]{mapButton, deleteButton, guideButton}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, f.scaledPx(44f));
            p.setMarginStart(f.scaledPx(10f));
            bar.addView(b, p);
        }
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout tabs = f.createRow();
        tabs.setPadding(f.scaledPx(12f), 0, f.scaledPx(12f), f.scaledPx(6f));
        tabViews = new TextView[TAB_NAMES.length];
        for (int i = 0; i < TAB_NAMES.length; i++) {
            TextView tab = f.createText(Strings.translate(TAB_NAMES[i]), 20f, ViewFactory.dividerColor, 1);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(f.scaledPx(8f), f.scaledPx(8f), f.scaledPx(8f), f.scaledPx(8f));
            tab.setOnClickListener(new MainTabClickListener(this, i, 0));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1f));
            tabViews[i] = tab;
        }
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout area = new FrameLayout(this);
        area.setPadding(f.scaledPx(16f), f.scaledPx(4f), f.scaledPx(16f), f.scaledPx(12f));
        content = area;
        root.addView(area, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    /**
     * Shows a plain tab: no sub-page, no back, map or delete button. Rebuilds that page; only This
     * Trip gets the ticker's redraw.
     */
    public void showTab(int tab) {
        subPage = null;
        pageState = null;
        currentTab = tab;
        tickListener = null;
        listView = null;
        pageScroll = null;
        statusView = null;
        backButton.setVisibility(View.GONE);
        mapButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        guideButton.setVisibility(View.VISIBLE);
        for (int i = 0; i < tabViews.length; i++) {
            boolean on = i == tab;
            tabViews[i].setTextColor(on ? ViewFactory.primaryColor : ViewFactory.dividerColor);
            tabViews[i].setBackground(AppUtils.roundedBackground(on ? ViewFactory.selectedChipColor : 0, 22f, this));
        }
        titleText.setText(Strings.translate(TAB_NAMES[tab]));
        content.removeAllViews();
        switch (tab) {
            case 0: {
                if (tripPanelView == null) tripPanelView = tripPanel.build();
                ViewGroup old = (ViewGroup) tripPanelView.getParent();
                if (old != null) old.removeView(tripPanelView);
                content.addView(tripPanelView);
                tickListener = new unnamed.ExportTask(tripPanel, 0);
                tickListener.run();
                break;
            }
            case 1: buildTrips(); break;
            case 2: buildAttainment(); break;
            case 3: refreshStats(); break;
            case 4: buildCharging(); break;
            default: buildSettings(); break;
        }
    }

    /** Switches the chrome to a sub-page: back button shown, tab bar unselected. */
    public void enterPage(boolean back) {
        keepScroll();
        tickListener = null;
        listView = null;
        pageScroll = null;
        statusView = null;
        backButton.setVisibility(back ? View.VISIBLE : View.GONE);
        guideButton.setVisibility(View.GONE);
        mapButton.setText(Strings.translate("Map"));
        deleteButton.setText(Strings.translate("Delete"));
        mapButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /** Remembers the list position, so a rebuilt list or a return from a sub-page keeps it. */
    public final void keepScroll() {
        if (listView != null && listView.getChildCount() > 0) {
            scrollIndex = listView.getFirstVisiblePosition();
            scrollOffset = listView.getChildAt(0).getTop();
        } else if (pageScroll != null) {
            scrollIndex = 0;
            scrollOffset = pageScroll.getScrollY();
        }
    }

    /** Rebuilds the current tab in place, keeping its scroll position. */
    public final void rebuildPage() {
        if (subPage != null || content == null) return;
        keepScroll();
        showTab(currentTab);
    }

    /** Shows a message as a long toast; may be called from any thread. */
    public void showMessage(String message) {
        handler.post(new UiTask(this, message, 4));
    }

    /** The status line on the Setting page. */
    public void setStatus(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> setStatus(message));
            return;
        }
        statusMessage = message == null ? "" : message;
        if (statusView != null) {
            statusView.setText(statusMessage);
            statusView.setVisibility(statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** Rebuilds the current page on the UI thread; may be called from any thread. */
    public void refresh() {
        handler.post(this::rebuildPage);
    }

    /** Rebuilds the Setting page (MainTask 0 calls it only there). */
    public void refreshScreen() {
        rebuildPage();
    }

    /** Redraws the list pages after the trip and charge lists changed. */
    public void refreshTrip() {
        rebuildPage();
    }

    /** Theme changed without a recreate: the colours are read again by a new chrome and page. */
    public void refreshUi() {
        Strings.loadSettings(this);
        tripPanel = new TripPanel(this, actions);
        tripPanelView = null;
        buildChrome();
        showTab(currentTab);
    }

    /**
     * Marks the time, updates the Setting page's status rows, asks the helper for its diagnostics
     * status when the link is on, and reloads the lists unless a reload is running.
     */
    public void refreshStatus() {
        lastUpdate = System.currentTimeMillis();
        if (subPage == null && currentTab == 5 && settings.recordSwitch != null) {
            settings.refreshStatus();
            if (AppUtils.isLinkEnabled(this)) new Thread(new UiTask(this, new ActivityTask(this), 0), "diag-status").start();
        }
        if (!loading) {
            loading = true;
            new Thread(new MainTask(this, 8), "trip-list").start();
        }
    }

    public static void refreshStatus(MainActivity activity) {
        activity.refreshStatus();
    }

    /** Starts the recorder; never in view-only mode and never without an active licence. */
    public void startRecorder() {
        if (viewOnly || LicenseManager.getStatus(this) != LicenseManager.ACTIVATED) return;
        try {
            startForegroundService(new Intent(this, RecorderService.class));
        } catch (Throwable e) {
            unnamed.DiagLog.logError("could not start the recorder", e);
        }
    }

    /** The location permission row: asks for the permission, or says it is granted. */
    public void requestLocationPermission(boolean userAsked) {
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
            if (userAsked) showMessage(Strings.translate("Location permission is granted"));
            return;
        }
        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1);
    }

    /** Asks for the missing runtime permissions; true when a request was made. */
    public static boolean askForPermissions(MainActivity activity) {
        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) return false;
        activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1);
        return true;
    }

    /**
     * Opens the head unit's list of apps allowed to start by themselves. The code names no
     * component for it, so the app's own details settings open instead.
     */
    public static void openAutostartSettings(MainActivity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable e) {
            activity.showMessage(Strings.translate("Could not open the settings"));
        }
    }

    /** Consent for the Vehicle data link; read-only shows it without the turn-on button. */
    public void showLinkConsent(boolean readOnly) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(Strings.translate("Vehicle data link"))
                .setMessage(Strings.translate("The app starts a small helper through the car's network debugging (ADB) to read the car's own data: battery level, energy counter, odometer, gear, the battery's voltage and current and the cell voltages. The car may ask you to allow the connection. You can turn the link off at any time."));
        if (readOnly) {
            b.setPositiveButton(Strings.translate("OK"), null);
        } else {
            b.setPositiveButton(Strings.translate("Turn on"), new DialogClickHandler(this, 0)).setNegativeButton(Strings.translate("Cancel"), null);
        }
        AppUtils.showDialog(b);
    }

    /** Adds a caption and, right after it, a field with a hint and a starting value. */
    public EditText addLabeledField(LinearLayout parent, String label, String hint, String value, boolean numeric) {
        EditText field = settings.addTextField(parent, label, numeric);
        field.setHint(hint);
        field.setText(value);
        return field;
    }

    /** The restore prompt: the number of backup files is counted off the UI thread. */
    public static void showRestorePrompt(MainActivity activity) {
        TextView message = AppUtils.createTextView(activity, Strings.translate("Looking for backup files..."), 18f, AppUtils.colorWhite80);
        int pad = AppUtils.dpToPx(activity, 24f);
        message.setPadding(pad, pad / 2, pad, 0);
        new Thread(new UiTask(message, new Controller(activity, activity.actions), 7)).start();
        AppUtils.showDialog(new AlertDialog.Builder(activity).setTitle(Strings.translate("Restore from backup")).setView(message)
                .setPositiveButton(Strings.translate("Restore"), new DialogClickHandler(activity, 1)).setNegativeButton(Strings.translate("Cancel"), null));
    }

    /** A language's own name. */
    public static String languageLabel(String code) {
        switch (code) {
            case "fa": return "\u0641\u0627\u0631\u0633\u06cc";
            case "ar": return "\u0627\u0644\u0639\u0631\u0628\u064a\u0629";
            case "ru": return "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
            case "en": return "English";
            default: return Strings.translate("Automatic (follows the head unit)");
        }
    }

    /** A price for a text field: no trailing zeros, no exponent, 0 as "0". */
    public static String formatAmount(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "";
        if (value == 0.0) return "0";
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Trims a typed number and turns Persian and Arabic digits and separators into a plain number
     * that Double.parseDouble reads. A single comma with one or two digits after it is a decimal
     * comma; other commas group thousands. Anything that is still not a number gives "".
     */
    public static String normalizeNumber(String text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            if (c >= '\u06f0' && c <= '\u06f9') b.append((char) ('0' + c - '\u06f0'));
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660'));
            else if (c == '\u066b' || c == '/') b.append('.');
            else if (c == ',' || c == '\u060c') b.append(',');
            else if (c != '\u066c' && c != '\u00a0' && c != '\u200c' && c != '\u202f' && c != ' ' && c != '\'') b.append(c);
        }
        String s = b.toString();
        int comma = s.indexOf(',');
        if (comma >= 0 && comma == s.lastIndexOf(',') && s.indexOf('.') < 0 && s.length() - comma - 1 <= 2 && s.length() - comma - 1 > 0) {
            s = s.replace(',', '.');
        }
        s = s.replace(",", "");
        if (s.isEmpty()) return "";
        try {
            Double.parseDouble(s);
            return s;
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Drops the kept prices, so the costs use the saved ones. */
    public static void reloadPrices(MainActivity activity) {
        Costs.reloadPrices();
    }

    /** Reloads the trip and charge lists (after a delete, a restore or demo data). */
    public static void onDataChanged(MainActivity activity) {
        activity.loading = true;
        new Thread(new MainTask(activity, 8), "trip-list").start();
    }

    /** Exports the trip as GPX off the UI thread. */
    public static void exportTrip(MainActivity activity, TripStats trip) {
        new Thread(new UiTask(activity, trip, 5)).start();
    }

    /**
     * The trip's details: three tabs (Consumption, Trip, Driving advice), the route map and the
     * charts, loaded off the UI thread. Export GPX and Delete sit in the title bar.
     */
    public static void openTrip(MainActivity a, TripStats trip) {
        a.subPage = "trip";
        a.pageState = trip;
        a.selectedItem = trip;
        a.enterPage(true);
        a.content.removeAllViews();
        TripSummaryBuilder builder = new TripSummaryBuilder(a, trip);
        a.titleText.setText(Strings.translate("Trip details"));
        ViewFactory f = builder.styles;
        LinearLayout page = f.createRow();
        LinearLayout left = f.createColumn();
        builder.titleView.setText(AppUtils.formatDateRange(new DateFormatter("d MMM HH:mm"), trip.startMillis, trip.finished ? trip.endMillis : 0, Strings.translate("Recording")));
        left.addView(builder.titleView);
        LinearLayout tabs = f.createRow();
        String[] names = {"Consumption", "Trip", "Driving advice"};
        builder.tabViews = new TextView[names.length];
        builder.tabIndicators = new View[names.length];
        for (int i = 0; i < names.length; i++) {
            LinearLayout cell = f.createColumn();
            TextView t = f.createText(Strings.translate(names[i]), 20f, ViewFactory.dividerColor, 1);
            t.setGravity(Gravity.CENTER);
            t.setPadding(f.scaledPx(10f), f.scaledPx(6f), f.scaledPx(10f), f.scaledPx(6f));
            View line = new View(a);
            line.setBackgroundColor(ViewFactory.primaryColor);
            cell.addView(t);
            cell.addView(line, new LinearLayout.LayoutParams(-1, f.scaledPx(2f)));
            cell.setOnClickListener(new MainTabClickListener(builder, i, 1));
            tabs.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
            builder.tabViews[i] = t;
            builder.tabIndicators[i] = line;
        }
        left.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        builder.summaryLayout = f.createColumn();
        left.addView(builder.wrapInFrame(builder.summaryLayout), new LinearLayout.LayoutParams(-1, 0, 1f));
        page.addView(left, new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout right = f.createColumn();
        RouteView route = new RouteView(a);
        route.setOnClickListener(new com.torbemex.ActionClickListener(route, 1));
        right.addView(route, new LinearLayout.LayoutParams(-1, 0, 1.2f));
        TripChartsPanel charts = new TripChartsPanel(a);
        charts.routeView = route;
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, 0, 1f);
        cp.topMargin = f.scaledPx(10f);
        right.addView(charts, cp);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -1, 1.2f);
        rp.setMarginStart(f.scaledPx(12f));
        page.addView(right, rp);
        a.content.addView(page);
        int tab = AppUtils.getUiState(a, "detail.tab");
        builder.selectTab(tab >= 0 && tab < names.length ? tab : 0);
        a.mapButton.setText(Strings.translate("Export GPX"));
        a.mapButton.setOnClickListener(new TripActionListener(a, trip, 0));
        a.deleteButton.setOnClickListener(new TripActionListener(a, trip, 1));
        a.mapButton.setVisibility(View.VISIBLE);
        a.deleteButton.setVisibility(View.VISIBLE);
        new Thread(new TripDetailLoader(builder, route, charts, trip), "trip-detail").start();
    }

    // ---------------------------------------------------------------- pages

    /** My Trips: day groups of trips, newest first, and Export CSV. */
    public final void buildTrips() {
        ViewFactory f = new ViewFactory(this, 1.0f);
        LinearLayout page = f.createColumn();
        LinearLayout head = f.createRow();
        head.addView(f.createText(Strings.format("%d trip(s)", trips.size()), 18f, ViewFactory.dividerColor, 0), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView export = f.createButton(Strings.translate("Export CSV"), false);
        export.setOnClickListener(v -> new Thread(new MainTask(this, 3)).start());
        head.addView(export, new LinearLayout.LayoutParams(-2, f.scaledPx(44f)));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));
        Controller controller = new Controller(this, actions);
        if (trips.isEmpty()) {
            page.addView(emptyText(f, loading ? "Loading..." : "No trips recorded yet. A trip is recorded by itself when you drive."));
            TextView backups = f.createText("", 16f, ViewFactory.dividerColor, 0);
            page.addView(backups);
            if (!loading) new Thread(new UiTask(backups, controller, 7)).start();
        } else {
            ArrayList<TimestampedList> days = groupByDay(trips);
            addList(page, new TripListAdapter(controller, days, new DateFormatter(DAY_HEADER), 1));
        }
        content.addView(page);
    }

    /** Charging: day groups of sessions with a top line adding them up. */
    public final void buildCharging() {
        DetailRowBuilder builder = new DetailRowBuilder(this, actions);
        ViewFactory f = builder.styles;
        LinearLayout page = f.createColumn();
        if (charges.isEmpty()) {
            page.addView(emptyText(f, loading ? "Loading..." : "No charging sessions recorded yet."));
        } else {
            double percent = 0, energy = 0;
            for (ChargeSession s : charges) {
                double span = s.levelSpan();
                if (!Double.isNaN(span) && span > 0) percent += span;
                double e = s.estimateAmount(builder.energyRate);
                if (!Double.isNaN(e)) energy += e;
            }
            LinearLayout head = f.createRow();
            head.addView(builder.createValueView(0, Strings.format("%d session(s)", charges.size())));
            head.addView(builder.createValueView(0, Strings.separator() + "+" + AppUtils.formatDouble(percent, "%.0f") + "%"));
            if (energy > 0) head.addView(builder.createValueView(0, Strings.separator() + Strings.format("about %s", AppUtils.formatDouble(energy, "%.1f") + " " + Strings.translate("kWh"))));
            double range = TripUtils.ratioOrNaN(energy, builder.distanceRate);
            if (energy > 0 && !Double.isNaN(range)) head.addView(builder.createValueView(0, Strings.separator() + "\u2248 " + Strings.format("%s km", AppUtils.formatDouble(range, "%.0f"))));
            page.addView(head, new LinearLayout.LayoutParams(-1, -2));
            addList(page, new TripListAdapter(builder, groupByDay(charges), new DateFormatter(DAY_HEADER), 0));
        }
        content.addView(page);
    }

    public final TextView emptyText(ViewFactory f, String text) {
        TextView t = f.createText(Strings.translate(text), 20f, ViewFactory.textSecondary, 0);
        t.setPadding(0, f.scaledPx(24f), 0, f.scaledPx(8f));
        return t;
    }

    /** Adds a list that fills the rest of the page, at the remembered position. */
    public final void addList(LinearLayout page, TripListAdapter adapter) {
        ListView list = new ListView(this);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(adapter);
        list.setSelectionFromTop(scrollIndex, scrollOffset);
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        listView = list;
    }

    /** Groups trips or sessions, newest first, into one list per calendar day. */
    public static ArrayList<TimestampedList> groupByDay(ArrayList items) {
        ArrayList<TimestampedList> days = new ArrayList<>();
        TimestampedList day = null;
        for (Object item : items) {
            long time = item instanceof TripStats ? ((TripStats) item).startMillis : ((ChargeSession) item).startTime;
            long start = AppUtils.startOfDay(time);
            if (day == null || day.startTime != start) {
                day = new TimestampedList(start);
                days.add(day);
            }
            day.samples.add(item);
        }
        return days;
    }

    /** The start of each chart bucket: the last 14 days, or the last 12 months, oldest first. */
    public static long[] bucketStarts(boolean monthly, long now) {
        int n = monthly ? 12 : 14;
        long[] starts = new long[n + 1];
        // In Persian the months are Persian months, as the labels (DateFormatter) show them; the
        // ICU field numbers are the same as java.util.Calendar's.
        android.icu.util.Calendar cal = android.icu.util.Calendar.getInstance(new android.icu.util.ULocale(Strings.isPersian ? "fa_IR@calendar=persian" : "en_US@calendar=gregorian"));
        cal.setTimeInMillis(AppUtils.startOfDay(now));
        if (monthly) cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(monthly ? Calendar.MONTH : Calendar.DAY_OF_MONTH, 1);
        for (int i = n; i >= 0; i--) {
            starts[i] = cal.getTimeInMillis();
            cal.add(monthly ? Calendar.MONTH : Calendar.DAY_OF_MONTH, -1);
        }
        return starts;
    }

    /**
     * One metric for a group of trips: 0 mileage (km), 1 consumption (kWh/100km over the trips
     * that measured energy), 2 mean drive score, 3 number of trips, 4 cost, 5 petrol saved (L).
     * NaN when the group gives no figure.
     */
    public final double metricValue(int metric, ArrayList<TripStats> group) {
        double sum = 0, km = 0, kwh = 0;
        int n = 0;
        for (TripStats t : group) {
            double v;
            switch (metric) {
                case 1: {
                    double e = t.effectiveEnergyUsed();
                    if (!Double.isNaN(e) && t.distanceKm >= 0.5) { kwh += e; km += t.distanceKm; }
                    continue;
                }
                case 2: v = Costs.tripScore(t); break;
                case 3: v = 1; break;
                case 4: v = Costs.totalCost(t, this); break;
                case 5: v = t.distanceKm * PETROL_L_PER_100KM / 100.0; break;
                default: v = t.distanceKm; break;
            }
            if (!Double.isNaN(v)) { sum += v; n++; }
        }
        if (metric == 1) return km > 0 ? kwh / km * 100.0 : Double.NaN;
        if (n == 0) return metric == 3 ? 0 : Double.NaN;
        return metric == 2 ? sum / n : sum;
    }

    /**
     * Statistics: the chosen metric by day (the last 14 days) or by month (the last 12 months),
     * with metric chips, a day/month switch, and the average, highest, lowest and total.
     */
    public void refreshStats() {
        if (subPage != null || currentTab != 3 || content == null) return;
        content.removeAllViews();
        SummaryRow row = new SummaryRow(this, trips, actions);
        ViewFactory f = row.factory;
        boolean showCost = AppUtils.getPrefs(this).getBoolean("show_cost", false);
        SummaryRow.showCost = showCost;
        if (SummaryRow.unitMode < 0 || SummaryRow.unitMode > 5 || (SummaryRow.unitMode == 4 && !showCost)) SummaryRow.unitMode = 0;
        int metric = SummaryRow.unitMode;
        boolean monthly = SummaryRow.showRange;
        LinearLayout page = f.createColumn();
        LinearLayout chips = f.createRow();
        String[] metricNames = {"Mileage", "Consumption", "Drive score", "Trips", "Cost", "Petrol saved"};
        for (int i = 0; i < metricNames.length; i++) {
            if (i == 4 && !showCost) continue;
            chips.addView(chip(f, metricNames[i], i == metric, new MetricToggleListener(row, i, monthly)));
        }
        View gap = new View(this);
        chips.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        chips.addView(chip(f, "Days", !monthly, new MetricToggleListener(row, -1, false)));
        chips.addView(chip(f, "Months", monthly, new MetricToggleListener(row, -1, true)));
        page.addView(chips, new LinearLayout.LayoutParams(-1, -2));

        long[] starts = bucketStarts(monthly, System.currentTimeMillis());
        int n = starts.length - 1;
        ArrayList<ArrayList<TripStats>> groups = new ArrayList<>();
        for (int i = 0; i < n; i++) groups.add(new ArrayList<>());
        ArrayList<TripStats> all = new ArrayList<>();
        for (TripStats t : trips) {
            for (int i = 0; i < n; i++) {
                if (t.startMillis >= starts[i] && t.startMillis < starts[i + 1]) {
                    groups.get(i).add(t);
                    all.add(t);
                    break;
                }
            }
        }
        double[] values = new double[n];
        String[] labels = new String[n];
        DateFormatter fmt = new DateFormatter(monthly ? "MMM" : "d");
        double high = Double.NaN, low = Double.NaN, sum = 0;
        int counted = 0;
        for (int i = 0; i < n; i++) {
            double v = groups.get(i).isEmpty() ? Double.NaN : metricValue(metric, groups.get(i));
            labels[i] = fmt.format2(starts[i]);
            values[i] = Double.isNaN(v) ? 0 : v;
            if (!Double.isNaN(v)) {
                high = Double.isNaN(high) ? v : Math.max(high, v);
                low = Double.isNaN(low) ? v : Math.min(low, v);
                sum += v;
                counted++;
            }
        }
        BarChartView chart = new BarChartView(this);
        chart.values = values;
        chart.labels = labels;
        chart.barColor = ViewFactory.primaryColor;
        chart.decimals = metric == 2 || metric == 3 ? 0 : 1;
        boolean portrait = AppUtils.isPortrait(this);
        LinearLayout body = portrait ? f.createColumn() : f.createRow();
        LinearLayout card = f.createCard();
        card.addView(chart, new LinearLayout.LayoutParams(-1, portrait ? AppUtils.dpToPx(this, 260f) : -1));
        body.addView(card, portrait ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -1, 2f));
        LinearLayout tiles = portrait ? f.createRow() : f.createColumn();
        // Consumption and drive score are ratios: their "total" is the figure over the whole period.
        double total = metric == 1 || metric == 2 ? metricValue(metric, all) : sum;
        double[] tileValues = {counted > 0 ? sum / counted : Double.NaN, high, low, total};
        String[] tileNames = {"Average", "Highest", "Lowest", "Total"};
        for (int i = 0; i < 4; i++) {
            CharSequence text = Double.isNaN(tileValues[i]) ? "--" : row.formatValue(tileValues[i]);
            tiles.addView(row.createTile(new int[]{7, 13, 12, 0}[i], text, Strings.translate(tileNames[i])), row.rowParams(portrait, i > 0));
        }
        LinearLayout.LayoutParams tp = portrait ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -1, 1f);
        if (portrait) tp.topMargin = AppUtils.dpToPx(this, 12f); else tp.setMarginStart(AppUtils.dpToPx(this, 12f));
        body.addView(tiles, tp);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, 0, 1f);
        bp.topMargin = AppUtils.dpToPx(this, 10f);
        page.addView(body, bp);
        content.addView(page);
    }

    public final TextView chip(ViewFactory f, String name, boolean on, View.OnClickListener click) {
        TextView chip = f.createText(Strings.translate(name), 18f, on ? ViewFactory.primaryColor : ViewFactory.dividerColor, on ? 2 : 1);
        chip.setPadding(f.scaledPx(14f), f.scaledPx(6f), f.scaledPx(14f), f.scaledPx(6f));
        chip.setBackground(AppUtils.roundedBackground(on ? ViewFactory.selectedChipColor : ViewFactory.chipBackground, 18f, this));
        chip.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMarginEnd(f.scaledPx(8f));
        chip.setLayoutParams(p);
        return chip;
    }

    /**
     * Attainment: totals over all trips, the driving level (a level per LEVEL_STEP_KM recorded;
     * the stock level names are not in the code), petrol and CO2 avoided, and the records.
     */
    public final void buildAttainment() {
        SummaryRow row = new SummaryRow(this, trips, actions);
        ViewFactory f = row.factory;
        boolean showCost = AppUtils.getPrefs(this).getBoolean("show_cost", false);
        double km = 0, kwh = 0, cost = 0;
        long seconds = 0;
        boolean hasCost = false;
        TripStats longest = null, longestDrive = null, fastest = null, efficient = null, best = null;
        for (TripStats t : trips) {
            km += t.distanceKm;
            seconds += t.effectiveDurationSeconds();
            double e = t.effectiveEnergyUsed();
            if (!Double.isNaN(e)) kwh += e;
            double c = Costs.totalCost(t, this);
            if (!Double.isNaN(c)) { cost += c; hasCost = true; }
            if (longest == null || t.distanceKm > longest.distanceKm) longest = t;
            if (longestDrive == null || t.effectiveDurationSeconds() > longestDrive.effectiveDurationSeconds()) longestDrive = t;
            if (fastest == null || t.maxSpeed > fastest.maxSpeed) fastest = t;
            if (t.distanceKm >= 2 && !Double.isNaN(t.consumption()) && (efficient == null || t.consumption() < efficient.consumption())) efficient = t;
            double s = Costs.tripScore(t);
            if (!Double.isNaN(s) && (best == null || s > Costs.tripScore(best))) best = t;
        }
        int level = 1 + (int) Math.floor(km / LEVEL_STEP_KM);
        double toNext = level * LEVEL_STEP_KM - km;
        double petrol = km * PETROL_L_PER_100KM / 100.0;
        double co2 = Math.max(0, petrol * CO2_KG_PER_LITRE - kwh * CO2_KG_PER_KWH);
        // Tile icons are Kit.IconView shapes: 2 clock, 3 road, 4 bolt, 7 gauge, 9 leaf, 11 flag, 13 arrow up.
        ArrayList<View> tiles = new ArrayList<>();
        tiles.add(row.createTile(3, Strings.format("%s km", AppUtils.formatDouble(km, "%.0f")), Strings.translate("Distance")));
        tiles.add(row.createTile(2, AppUtils.formatDuration(seconds), Strings.translate("Drive time")));
        tiles.add(row.createTile(11, String.valueOf(trips.size()), Strings.translate("Trips")));
        if (showCost) tiles.add(row.createTile(4, hasCost ? Costs.formatPriceWithCurrency(this, cost) : "--", Strings.translate("Cost")));
        tiles.add(row.createTile(13, Strings.format("Level %d", level), Strings.format("%s km to the next level", AppUtils.formatDouble(toNext, "%.0f"))));
        tiles.add(row.createTile(7, Strings.format("%s L", AppUtils.formatDouble(petrol, "%.0f")), Strings.translate("Petrol saved")));
        tiles.add(row.createTile(9, Strings.format("%s kg", AppUtils.formatDouble(co2, "%.0f")), Strings.translate("CO2 avoided")));
        tiles.add(row.createTile(9, AppUtils.formatDouble(co2 / CO2_KG_PER_TREE_YEAR, "%.1f"), Strings.translate("Trees for a year")));
        tiles.add(row.createTile(3, longest == null ? "--" : Strings.format("%s km", AppUtils.formatDouble(longest.distanceKm, "%.1f")), Strings.translate("Longest trip")));
        tiles.add(row.createTile(2, longestDrive == null ? "--" : AppUtils.formatDuration(longestDrive.effectiveDurationSeconds()), Strings.translate("Longest drive")));
        tiles.add(row.createTile(7, fastest == null ? "--" : Strings.format("%s km/h", AppUtils.formatDouble(fastest.maxSpeed, "%.0f")), Strings.translate("Top speed")));
        tiles.add(row.createTile(4, efficient == null ? "--" : Strings.format("%s kWh/100km", AppUtils.formatDouble(efficient.consumption(), "%.1f")), Strings.translate("Most efficient trip")));
        tiles.add(row.createTile(11, best == null ? "--" : AppUtils.formatDouble(Costs.tripScore(best), "%.0f"), Strings.translate("Best drive score")));
        LinearLayout column = f.createColumn();
        int perRow = AppUtils.isPortrait(this) ? 2 : 4;
        LinearLayout line = null;
        for (int i = 0; i < tiles.size(); i++) {
            if (i % perRow == 0) {
                line = f.createRow();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = AppUtils.dpToPx(this, i == 0 ? 0f : 12f);
                column.addView(line, lp);
            }
            line.addView(tiles.get(i), row.rowParams(true, i % perRow > 0));
        }
        addScroller(column);
    }

    /** Puts a page column into a scroller that keeps its position across rebuilds. */
    public final void addScroller(LinearLayout column) {
        ScrollView scroller = new ScrollView(this);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.addView(column, new ViewGroup.LayoutParams(-1, -2));
        content.addView(scroller);
        pageScroll = scroller;
        int y = scrollOffset;
        scroller.post(() -> scroller.scrollTo(0, y));
    }

    /** Setting: General, Trip recording, Vehicle data link, Backup and export, Diagnostics for testers. */
    public final void buildSettings() {
        MainScreenPanel p = settings;
        ViewFactory f = p.theme;
        LinearLayout column = f.createColumn();
        statusView = f.createText(statusMessage, 18f, ViewFactory.primaryColor, 1);
        statusView.setPadding(f.scaledPx(6f), 0, f.scaledPx(6f), f.scaledPx(8f));
        statusView.setVisibility(statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
        column.addView(statusView);
        android.content.SharedPreferences prefs = AppUtils.getPrefs(this);
        String lang = prefs.getString("lang", "fa"); // the default of Strings.resolveLanguage
        String theme = prefs.getString("theme", "dark");
        p.addSection(column, Strings.translate("General"),
                p.addButton(Strings.translate("Language"), languageLabel(lang), Strings.translate("Change"), false, new SettingsClickListener(p, 16)),
                p.addButton(Strings.translate("Theme"), Strings.translate("light".equals(theme) ? "Light" : "system".equals(theme) ? "Follows the head unit" : "Dark"), Strings.translate("Change"), false, new SettingsClickListener(p, 17)),
                switchRow(p, "Show costs", "", prefs.getBoolean("show_cost", false), 19),
                p.addButton(Strings.translate("Energy prices"), Strings.translate("Price of a kWh, used for the costs"), Strings.translate("Edit"), false, new SettingsClickListener(p, 18)),
                p.addButton(Strings.translate("Risks and responsibility"), "", Strings.translate("Read"), false, new SettingsClickListener(p, 20)));
        p.recordSwitch = new Kit.SwitchView(this);
        p.statusRow = p.addSwitchRow(Strings.translate("Recording service"), " ", p.recordSwitch, new SettingsClickListener(p, 21));
        p.storageRow = new SummaryRow(f, Strings.translate("Data source"), " ", null);
        boolean located = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
        p.addSection(column, Strings.translate("Trip recording"),
                p.statusRow,
                switchRow(p, "GPS route", Strings.translate("Record the route on the map"), prefs.getBoolean("record_route", true), 0),
                p.storageRow,
                p.addButton(Strings.translate("Location permission"), Strings.translate(located ? "Granted" : "Not granted"), Strings.translate(located ? "Granted" : "Allow"), !located, new SettingsClickListener(p, 2)),
                p.addButton(Strings.translate("Toyota auto-start apps"), Strings.translate("Allow the app to start by itself after a restart"), Strings.translate("Open"), false, new SettingsClickListener(p, 3)),
                p.addButton(Strings.translate("Trip ends after in P"), Strings.format("%d min", AppUtils.getParkHoldMinutes(this)), Strings.translate("Change"), false, new SettingsClickListener(p, 4)));
        p.linkSwitch = new Kit.SwitchView(this);
        p.infoRow = p.addSwitchRow(Strings.translate("Vehicle data link"), " ", p.linkSwitch, new SettingsClickListener(p, 5));
        p.linkRow = p.addButton(Strings.translate("Reconnect"), "", Strings.translate("Reconnect"), false, new SettingsClickListener(p, 6));
        p.addSection(column, Strings.translate("Vehicle data link"),
                p.infoRow,
                p.linkRow,
                p.addButton(Strings.translate("Remove key"), Strings.translate("Turns the link off and forgets the car's permission"), Strings.translate("Remove"), false, new SettingsClickListener(p, 7)));
        p.backupSwitch = new Kit.SwitchView(this);
        p.addSection(column, Strings.translate("Backup and export"),
                p.addSwitchRow(Strings.translate("Automatic backup"), Strings.translate("Each finished trip is saved in Documents"), p.backupSwitch, new SettingsClickListener(p, 12)),
                p.addButton(Strings.translate("Back up now"), "", Strings.translate("Back up"), false, new SettingsClickListener(p, 13)),
                p.addButton(Strings.translate("Restore from backup"), "", Strings.translate("Restore"), false, new SettingsClickListener(p, 14)),
                p.addButton(Strings.translate("Export CSV"), "", Strings.translate("Export"), false, new SettingsClickListener(p, 15)));
        long[] diag = Strings.helperStatus;
        String diagText = diag != null && diag.length > 2 ? Strings.format("%1$s KB in %2$d file(s)", String.valueOf(diag[1] / 1024L), diag[2]) : "";
        p.addSection(column, Strings.translate("Diagnostics for testers"),
                p.addButton(Strings.translate("Self-test"), "", Strings.translate("Run"), false, new SettingsClickListener(p, 1)),
                switchRow(p, "Collect diagnostics", diagText, prefs.getBoolean("diag_enabled", false), 8),
                p.addButton(Strings.translate("Add a note"), "", Strings.translate("Add"), false, new SettingsClickListener(p, 9)),
                p.addButton(Strings.translate("Export diagnostics"), "", Strings.translate("Export"), false, new SettingsClickListener(p, 10)),
                p.addButton(Strings.translate("Delete collected data"), "", Strings.translate("Delete"), false, new SettingsClickListener(p, 11)));
        column.addView(new View(this), new LinearLayout.LayoutParams(-1, f.scaledPx(16f)));
        addScroller(column);
        p.refreshStatus();
    }

    public final SummaryRow switchRow(MainScreenPanel p, String title, String sub, boolean on, int action) {
        Kit.SwitchView sw = new Kit.SwitchView(this);
        sw.setChecked(on);
        return p.addSwitchRow(Strings.translate(title), sub, sw, new SettingsClickListener(p, action));
    }
}
