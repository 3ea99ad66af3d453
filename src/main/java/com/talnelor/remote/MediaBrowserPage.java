/*
 * Builds a camera file browser screen: connection controls, type filters, a list or grid of media
 * with checkboxes, export buttons and an export-task card. Every visible value is rebuilt from the
 * JSON state passed to update(). Clicks only forward to the Actions callbacks, and the page then
 * waits for the next update() to show the outcome. Thumbnails load lazily for on-screen rows: the
 * pump asks Actions.requestThumbnail, acceptThumbnail checks the reply, one daemon thread decodes
 * it, and a main-thread post puts the bitmap into an LRU cache. A generation counter discards
 * replies from an earlier list or an inactive period, and close() stops the decoder for good.
 */
package com.talnelor.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Page for camera files and the whole export workflow. */
public final class MediaBrowserPage extends LinearLayout {

    /**
     * Callbacks the host implements. The page calls them from click handlers and from the
     * thumbnail pump, so they run on the main thread. Results come back through a later update()
     * or acceptThumbnail(), not through return values.
     */
    public interface Actions {
        void refresh();
        void retryFailed();
        void cancelExport();
        void connectFiles(String cameraIp);
        /**
         * Receives a fresh list copy, either of the whole selection in the order it was checked or
         * of the currently filtered items in display order.
         */
        void export(List<String> ids);
        void preview(String id);
        void openExport(String uri, String mime);
        void networkSettings();

        /**
         * The USB button in the connection card calls this default no-op.
         */
        default void connectUsbFiles() {
        }

        /**
         * Under the default no-op, each request stays in pendingThumbnails until the next
         * invalidation. Because the pump stops at six pending keys, no further thumbnails are
         * asked for in that generation. An exception thrown here schedules a retry one second
         * later.
         */
        default void requestThumbnail(String itemId) {
        }
    }

    /**
     * Button labels for the four filters. The index of each label is the filter value that
     * matches() tests and that selects the scroll-anchor slot, so the order must stay in step with
     * matches().
     */
    private static final String[] FILTERS = {"\u5168\u90e8", "JPG", "RAW", "\u89c6\u9891"};
    /**
     * JSON keys that fileSignature hashes. A change in any of them in the incoming list forces a
     * full rebuild of the item lists. Changes to other keys are ignored.
     */
    private static final String[] ITEM_FIELDS = {
            "id", "name", "size", "type", "mime", "date", "storage", "handle"
    };

    /**
     * The palette is read once when the page is built. The colour fields below take their values
     * from it a single time per instance.
     */
    private final AppAppearance.Palette palette = AppAppearance.palette(getContext());
    private final int BLACK = palette.canvas;
    private final int PANEL = palette.surface;
    private final int WHITE = palette.text;
    private final int MUTED = palette.muted;
    private final int ACCENT = palette.accent;
    private final int RED = palette.danger;

    /**
     * Host callbacks. The constructor rejects null, so no call site checks for it.
     */
    private final Actions actions;
    private final SharedPreferences preferences;
    private final LinearLayout titleRow;
    private final Button viewModeButton;
    private final Button refreshButton;
    private final TextView connectionStatus;
    private final LinearLayout connectionCard;
    private final TextView connectionDescription;
    private final Button usbConnectButton;
    private final EditText address;
    private final Button connectButton;
    private final TextView errorView;
    private final LinearLayout filters;
    private final LinearLayout selectionRow;
    private final CheckBox selectVisible;
    private final TextView selectionStatus;
    private final LinearLayout exports;
    private final Button exportSelected;
    private final Button exportAll;
    private final TextView exportHint;
    private final FrameLayout listArea;
    private final ListView list;
    private final GridView grid;
    private final TextView emptyView;
    private final LinearLayout taskCard;
    private final TextView taskSummary;
    private final TextView currentFile;
    private final ProgressBar progress;
    private final Button historyButton;
    private final Button retryButton;
    private final Button cancelButton;

    /**
     * allItems holds each item with a unique, non-empty id, in incoming order. visibleItems is the
     * filtered subset that both adapters index by position. itemsById maps the same objects for
     * lookups by id.
     */
    private final ArrayList<MediaItem> allItems = new ArrayList<>();
    private final ArrayList<MediaItem> visibleItems = new ArrayList<>();
    private final HashMap<String, MediaItem> itemsById = new HashMap<>();
    /**
     * One entry per thumbnail request in flight, keyed by thumbnailKey. The pump keeps its size at
     * six or fewer. An entry is removed when the reply is handled, or when invalidation clears the
     * whole map.
     */
    private final LinkedHashMap<String, ThumbnailRequest> pendingThumbnails =
            new LinkedHashMap<>();
    /**
     * Keys that failed permanently: an error reply, an oversized payload or an undecodable image.
     * Insertion order lets rememberUnavailable drop the oldest key once more than 512 are held.
     */
    private final LinkedHashSet<String> unavailableThumbnails = new LinkedHashSet<>();
    /**
     * Maps a key to the elapsedRealtime time before which the pump must not ask for it again.
     * rememberRetry limits it to 128 entries.
     */
    private final LinkedHashMap<String, Long> thumbnailRetryAfter =
            new LinkedHashMap<>();
    private final Handler thumbnailUi =
            new Handler(Looper.getMainLooper());
    /**
     * One worker thread and a queue of six slots. The pending map is capped at six, so execute
     * normally finds room. A full queue or a shut-down pool shows up as the
     * RejectedExecutionException that acceptThumbnail handles.
     */
    private final ThreadPoolExecutor thumbnailDecoder = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_PENDING_THUMBNAILS),
            task -> {
                Thread decoder = new Thread(
                        task, "media-thumbnail-decoder");
                // A daemon thread does not keep the process's VM alive by itself.
                decoder.setDaemon(true);
                return decoder;
            });
    /**
     * The cache is bounded by bytes, not entries, because sizeOf returns each bitmap's allocation.
     * A 256x256 ARGB_8888 thumbnail takes 262,144 bytes, so about 16 full-size thumbnails fit in
     * the 4 MiB budget before the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> thumbnails =
            new LruCache<String, Bitmap>(THUMBNAIL_CACHE_BYTES) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * The flag is cleared before pumping so that the reschedule inside pumpVisibleThumbnails can
     * post a new run.
     */
    private final Runnable thumbnailPump = () -> {
        thumbnailPumpPosted = false;
        pumpVisibleThumbnails();
    };
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * Eight slots: four filters times two view modes. A slot index is filter plus 4 in grid mode.
     */
    private final ScrollAnchor[] anchors = new ScrollAnchor[8];
    private final Button[] filterButtons = new Button[FILTERS.length];
    private final ItemAdapter itemAdapter = new ItemAdapter();
    private final GridAdapter gridAdapter = new GridAdapter();
    private final RecordAdapter recordAdapter = new RecordAdapter();
    /**
     * Export rows shown in the history dialog. updateRecords reuses them where the same id stays
     * at the same position.
     */
    private final ArrayList<ExportRecord> records = new ArrayList<>();

    /**
     * The full error text for the detail dialog. errorView itself shows at most two lines.
     */
    private String errorDetails = "";
    private AlertDialog historyDialog;
    private TextView historySummary;
    private boolean mediaConnected;
    private boolean remoteConnected;
    private boolean usbConnection;
    private boolean busy;
    private boolean listing;
    private boolean exportRunning;
    private int exportFailed;
    /**
     * Set while updateSelectionUi changes selectVisible in code, so that its listener does not
     * select or clear every visible item in response.
     */
    private boolean changingCheck;
    private boolean gridMode;
    private boolean active;
    /**
     * closed and thumbnailGeneration are volatile because the decoder thread reads them in
     * applyThumbnail while the main thread changes them.
     */
    private volatile boolean closed;
    private volatile long thumbnailGeneration;
    private boolean thumbnailPumpPosted;
    /**
     * The elapsedRealtime time at which the posted pump will run. queueThumbnailPump uses it to
     * keep only the earliest run.
     */
    private long thumbnailPumpAt;
    /**
     * The canBrowse() value from the last update. Rows are rebound only when it flips, because
     * their text colour and enabled state depend on it.
     */
    private boolean interactionWasEnabled;
    /**
     * Hash of the last applied media_items. haveItemSignature separates the first update from a
     * real hash that happens to equal 0.
     */
    private long itemSignature;
    private boolean haveItemSignature;
    private int filter;
    private int listedCount;

    /**
     * Builds every section in single-column order. The arrangeColumns call at the end re-parents
     * the sections for the real layout. Until the first update() all state flags are false, so the
     * page starts disconnected with an empty list.
     */
    public MediaBrowserPage(Context context, Actions actions) {
        super(context);
        this.actions = Objects.requireNonNull(actions, "Media actions");
        // The last validated camera IP is kept in these private preferences. connectFiles writes
        // the value back only after it passes validIpv4.
        preferences = context.getSharedPreferences("zve10_remote", Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        setBackgroundColor(BLACK);
        setPadding(dp(12), dp(8), dp(12), dp(8));

        titleRow = row();
        TextView title = text("\u67e5\u770b\u76f8\u673a\u6587\u4ef6", 21, WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleRow.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        viewModeButton = button("\u7f51\u683c");
        viewModeButton.setTextSize(12);
        viewModeButton.setContentDescription("\u5207\u6362\u4e3a\u7f51\u683c\u89c6\u56fe");
        viewModeButton.setOnClickListener(view -> toggleViewMode());
        titleRow.addView(viewModeButton, new LayoutParams(dp(56), dp(48)));
        refreshButton = button("\u5237\u65b0");
        // canBrowse is checked again at click time because enabled states change only when
        // renderConnection runs.
        refreshButton.setOnClickListener(view -> { if (canBrowse()) actions.refresh(); });
        titleRow.addView(refreshButton, new LayoutParams(dp(56), dp(48)));
        addView(titleRow, new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(48)));

        connectionStatus = text("\u5c1a\u672a\u8fde\u63a5\u6587\u4ef6\u6d4f\u89c8", 12, MUTED);
        connectionStatus.setMaxLines(2);
        addView(connectionStatus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        connectionCard = new LinearLayout(context);
        connectionCard.setOrientation(VERTICAL);
        connectionCard.setPadding(dp(10), dp(8), dp(10), dp(8));
        connectionCard.setBackground(panel());
        connectionDescription = text("", 12, MUTED);
        connectionDescription.setMaxLines(6);
        connectionCard.addView(connectionDescription, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        usbConnectButton = button("USB \u8fde\u63a5\u6587\u4ef6");
        usbConnectButton.setContentDescription("\u901a\u8fc7 USB \u6570\u636e\u7ebf\u8fde\u63a5\u76f8\u673a\u6587\u4ef6\u6d4f\u89c8");
        usbConnectButton.setOnClickListener(view -> connectUsbFiles());
        connectionCard.addView(usbConnectButton, new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(48)));
        LinearLayout connectRow = row();
        address = new EditText(context);
        address.setSingleLine();
        address.setTextSize(13);
        address.setTextColor(WHITE);
        address.setHintTextColor(MUTED);
        address.setHint("\u76f8\u673a IP");
        // Prefills the field with the last saved IP, or with a fixed default if none has been
        // saved.
        address.setText(preferences.getString("media_camera_ip", "192.168.122.1"));
        address.setContentDescription("\u667a\u80fd\u624b\u673a\u6587\u4ef6\u8fde\u63a5\u7684\u76f8\u673a IP \u5730\u5740");
        address.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setPadding(dp(4), 0, dp(4), 0);
        connectRow.addView(address, new LinearLayout.LayoutParams(0, dp(48), 1));
        connectButton = button("\u8fde\u63a5\u6587\u4ef6");
        connectButton.setTextSize(12);
        connectButton.setOnClickListener(view -> connectFiles());
        connectRow.addView(connectButton, new LinearLayout.LayoutParams(dp(104), dp(48)));
        Button network = button("\u7f51\u7edc");
        network.setTextSize(12);
        network.setContentDescription("\u6253\u5f00 Wi-Fi \u4e0e\u7f51\u7edc\u8bbe\u7f6e");
        network.setOnClickListener(view -> actions.networkSettings());
        LinearLayout.LayoutParams networkParams = new LinearLayout.LayoutParams(dp(56), dp(48));
        networkParams.setMargins(dp(4), 0, 0, 0);
        connectRow.addView(network, networkParams);
        connectionCard.addView(connectRow, new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(48)));
        LayoutParams cardParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(6), 0, dp(4));
        addView(connectionCard, cardParams);

        errorView = text("", 12, RED);
        errorView.setMaxLines(2);
        errorView.setEllipsize(TextUtils.TruncateAt.END);
        errorView.setVisibility(GONE);
        // The dialog shows errorDetails, which includes every message and one line per warning,
        // while the inline view is cut after two lines.
        errorView.setOnClickListener(view -> new AlertDialog.Builder(getContext())
                .setTitle("\u6587\u4ef6\u4efb\u52a1\u63d0\u793a")
                .setMessage(errorDetails)
                .setPositiveButton("\u5173\u95ed", null)
                .show());
        addView(errorView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        filters = row();
        for (int i = 0; i < filterButtons.length; i++) {
            final int index = i;
            Button filterButton = button(FILTERS[i]);
            filterButton.setTextSize(12);
            filterButton.setOnClickListener(view -> changeFilter(index));
            filterButtons[i] = filterButton;
            filters.addView(filterButton, new LayoutParams(0, dp(48), 1));
        }
        addView(filters, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        selectionRow = row();
        selectVisible = new CheckBox(context);
        selectVisible.setTextSize(12);
        selectVisible.setTextColor(WHITE);
        selectVisible.setButtonTintList(ColorStateList.valueOf(ACCENT));
        selectVisible.setPadding(0, 0, 0, 0);
        // Select-all affects only the items in the current filter. Ids selected under other
        // filters stay in the set.
        selectVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (changingCheck) {
                return;
            }
            for (MediaItem item : visibleItems) {
                if (isChecked) {
                    selected.add(item.id);
                } else {
                    selected.remove(item.id);
                }
            }
            // Adapters are notified so each bound row's checkbox shows the new selection.
            notifyFileAdapters();
            updateSelectionUi();
        });
        selectionRow.addView(selectVisible, new LayoutParams(0, dp(48), 1));
        selectionStatus = text("\u5df2\u9009 0", 12, MUTED);
        selectionStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        selectionRow.addView(selectionStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        addView(selectionRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        exports = row();
        exportSelected = button("\u5bfc\u51fa\u6240\u9009\uff080\uff09");
        // Exports the whole selection in click order, including ids hidden by the current filter.
        exportSelected.setOnClickListener(view -> {
            if (canExport() && !selected.isEmpty()) {
                actions.export(new ArrayList<>(selected));
            }
        });
        AppAppearance.button(exportSelected, true);
        exports.addView(exportSelected, new LayoutParams(0, dp(48), 1));
        exportAll = button("\u5bfc\u51fa\u7b5b\u9009\u5168\u90e8\uff080\uff09");
        exportAll.setTextSize(12);
        exportAll.setOnClickListener(view -> {
            // Ignores the selection and exports exactly the items the current filter shows.
            if (canExport() && !visibleItems.isEmpty()) {
                ArrayList<String> ids = new ArrayList<>();
                for (MediaItem item : visibleItems) ids.add(item.id);
                actions.export(ids);
            }
        });
        LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        allParams.setMargins(dp(6), 0, 0, 0);
        exports.addView(exportAll, allParams);
        addView(exports, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        exportHint = text("\u5bfc\u51fa\u76f8\u673a\u539f\u6587\u4ef6\uff0c\u4e0d\u538b\u7f29\u3001\u4e0d\u4fee\u6539\u76f8\u673a\u6587\u4ef6\u3002", 11, MUTED);
        exportHint.setMaxLines(2);
        addView(exportHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listArea = new FrameLayout(context);
        list = new ListView(context);
        list.setAdapter(itemAdapter);
        list.setItemsCanFocus(false);
        list.setDividerHeight(dp(1));
        list.setBackgroundColor(BLACK);
        // Every scroll callback queues a pump. queueThumbnailPump folds repeated calls into one
        // pending post, so fast scrolling does not flood the handler.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                queueThumbnailPump(0L);
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
                queueThumbnailPump(0L);
            }
        });
        // The position is bounds-checked because visibleItems can change between layout and the
        // click.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (canBrowse() && position >= 0 && position < visibleItems.size()) {
                actions.preview(visibleItems.get(position).id);
            }
        });
        listArea.addView(list, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // On tablets the column count is the measured width divided by 180dp, kept between 2 and
        // 6. Example: 1200px at density 2 gives 1200 / 360 = 3 columns. Other devices always get
        // 2. setNumColumns is called only when the count changes, since this runs during every
        // measure.
        grid = new GridView(context) {
            private int requestedColumns = 2;

            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int columns = AdaptiveLayout.tablet(getContext())
                        ? Math.max(2, Math.min(6,
                        View.MeasureSpec.getSize(widthMeasureSpec) / dp(180))) : 2;
                if (columns != requestedColumns) {
                    requestedColumns = columns;
                    setNumColumns(columns);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        grid.setNumColumns(2);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(8));
        grid.setVerticalSpacing(dp(8));
        grid.setAdapter(gridAdapter);
        grid.setVisibility(GONE);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (canBrowse() && position >= 0 && position < visibleItems.size()) {
                actions.preview(visibleItems.get(position).id);
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                queueThumbnailPump(0L);
            }
            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
                queueThumbnailPump(0L);
            }
        });
        listArea.addView(grid, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        emptyView = text("\u8fde\u63a5\u540e\u53ef\u5237\u65b0\u76f8\u673a\u6587\u4ef6\u5217\u8868", 14, MUTED);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(dp(16), dp(12), dp(16), dp(12));
        listArea.addView(emptyView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Run before any items exist, so the empty view shows at first.
        updateViewportVisibility();
        addView(listArea, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        taskCard = new LinearLayout(context);
        taskCard.setOrientation(VERTICAL);
        taskCard.setPadding(dp(10), dp(6), dp(10), dp(4));
        taskCard.setBackground(panel());
        taskSummary = text("", 12, WHITE);
        taskSummary.setMaxLines(2);
        taskCard.addView(taskSummary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        currentFile = text("", 11, MUTED);
        currentFile.setMaxLines(1);
        currentFile.setEllipsize(TextUtils.TruncateAt.END);
        taskCard.addView(currentFile, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets updateTask set progress in tenths of a percent.
        progress.setMax(1000);
        taskCard.addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, dp(6)));

        LinearLayout taskActions = row();
        historyButton = button("\u4efb\u52a1\u8bb0\u5f55");
        historyButton.setTextSize(12);
        historyButton.setOnClickListener(view -> showHistory());
        taskActions.addView(historyButton, new LayoutParams(0, dp(48), 1));
        retryButton = button("\u91cd\u8bd5\u5931\u8d25");
        retryButton.setTextSize(12);
        retryButton.setOnClickListener(view -> {
            // Also checks at click time that browsing is allowed and that failures exist.
            if (canExport() && exportFailed > 0) actions.retryFailed();
        });
        taskActions.addView(retryButton, new LayoutParams(0, dp(48), 1));
        cancelButton = button("\u53d6\u6d88\u5bfc\u51fa");
        cancelButton.setTextSize(12);
        cancelButton.setOnClickListener(view -> {
            // Cancel forwards only while an export is running; whether it took effect comes back
            // through cancel_requested in a later update.
            if (exportRunning) actions.cancelExport();
        });
        taskActions.addView(cancelButton, new LayoutParams(0, dp(48), 1));
        taskCard.addView(taskActions, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        taskCard.setVisibility(GONE);
        LayoutParams taskParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        taskParams.setMargins(0, dp(4), 0, 0);
        addView(taskCard, taskParams);

        updateSelectionUi();
        renderConnection();
        // The first arrangement comes from AdaptiveLayout.wide. Later changes come from
        // onSizeChanged, which uses a tablet check and an 876dp width threshold.
        arrangeColumns(AdaptiveLayout.wide(context));
    }

    /**
     * True while the two-column arrangement is in place.
     */
    private boolean wideLayout;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean nextWide = AdaptiveLayout.tablet(getContext())
                && w >= dp(876);
        // Rearranges only when the width crosses the threshold. Example: a tablet going from 800dp
        // to 900dp wide switches to the sidebar layout.
        if (nextWide != wideLayout && taskCard != null) {
            arrangeColumns(nextWide);
        }
    }

    /**
     * Detaches every section from whatever holds it, the page or the previous work and sidebar
     * containers, before re-adding it. Android refuses to add a view that still has a parent.
     * removeAllViews then discards the old wrapper containers, and each section gets new layout
     * params for the chosen arrangement.
     */
    private void arrangeColumns(boolean nextWide) {
        wideLayout = nextWide;
        View[] reordered = {titleRow, connectionStatus, connectionCard, errorView,
                filters, selectionRow, exports, exportHint, listArea, taskCard};
        for (View view : reordered) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
        removeAllViews();

        // In the sidebar the two export buttons stack, each 48dp plus an 8dp gap, which gives the
        // 104dp height set below. In the single column they sit side by side, sharing the width by
        // weight.
        exports.setOrientation(nextWide ? VERTICAL : HORIZONTAL);
        LinearLayout.LayoutParams selectedParams =
                new LinearLayout.LayoutParams(
                        nextWide ? LayoutParams.MATCH_PARENT : 0, dp(48),
                        nextWide ? 0 : 1);
        exportSelected.setLayoutParams(selectedParams);
        LinearLayout.LayoutParams allParams =
                new LinearLayout.LayoutParams(
                        nextWide ? LayoutParams.MATCH_PARENT : 0, dp(48),
                        nextWide ? 0 : 1);
        allParams.setMargins(nextWide ? 0 : dp(6),
                nextWide ? dp(8) : 0, 0, 0);
        exportAll.setLayoutParams(allParams);

        // Wide arrangement: a file column that takes the remaining width, and a 288dp scrollable
        // sidebar with the connection card, export buttons and task card.
        if (nextWide) {
            LinearLayout work = row();
            work.setGravity(Gravity.TOP);
            addView(work, new LayoutParams(-1, -1));

            LinearLayout files = new LinearLayout(getContext());
            files.setOrientation(VERTICAL);
            work.addView(files, new LinearLayout.LayoutParams(0, -1, 1));
            files.addView(titleRow, new LayoutParams(-1, dp(48)));
            files.addView(connectionStatus, new LayoutParams(
                    -1, -2));
            files.addView(errorView, new LayoutParams(
                    -1, -2));
            files.addView(filters, new LayoutParams(-1, dp(48)));
            files.addView(selectionRow, new LayoutParams(-1, dp(48)));
            files.addView(listArea, new LayoutParams(-1, 0, 1));

            ScrollView sidebar = new ScrollView(getContext());
            LinearLayout.LayoutParams sideParams =
                    new LinearLayout.LayoutParams(dp(288), -1);
            sideParams.setMargins(dp(20), 0, 0, 0);
            work.addView(sidebar, sideParams);
            LinearLayout side = new LinearLayout(getContext());
            side.setOrientation(VERTICAL);
            sidebar.addView(side, new ScrollView.LayoutParams(
                    -1, -2));
            side.addView(connectionCard, new LayoutParams(
                    -1, -2));
            LayoutParams exportParams =
                    new LayoutParams(-1, dp(104));
            exportParams.topMargin = dp(12);
            side.addView(exports, exportParams);
            side.addView(exportHint, new LayoutParams(
                    -1, -2));
            LayoutParams taskTopParams =
                    new LayoutParams(-1, -2);
            taskTopParams.topMargin = dp(12);
            side.addView(taskCard, taskTopParams);
        } else {
            addView(titleRow, new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(48)));
            addView(connectionStatus, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams connectParams =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            connectParams.setMargins(0, dp(6), 0, dp(4));
            addView(connectionCard, connectParams);
            addView(errorView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(filters, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
            addView(selectionRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
            addView(exports, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
            addView(exportHint, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(listArea, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            LayoutParams taskParams =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            taskParams.topMargin = dp(4);
            addView(taskCard, taskParams);
        }
    }

    /**
     * Main state entry point. The order matters: connection and busy flags are set first because
     * canBrowse, used by every later step, reads them. updateRecords runs before updateTask
     * because the task total falls back to records.size(). The adapters are refreshed only after
     * all flags are final.
     */
    public void update(JSONObject state) {
        // A null state is handled as an empty object, which reads as disconnected and idle.
        if (state == null) state = new JSONObject();
        boolean nowConnected = state.optBoolean("connected");
        // A connection counts as file browsing only in media mode. Any other live connection is
        // treated as remote control.
        mediaConnected = nowConnected && "media".equals(state.optString("connection_mode"));
        remoteConnected = nowConnected && !mediaConnected;
        usbConnection = "usb".equals(state.optString("connection_type"));
        boolean previousListing = listing;
        busy = state.optBoolean("busy") || state.optBoolean("background_session_closing");
        listing = state.optBoolean("media_listing");
        listedCount = state.optInt("media_listed_count", 0);
        // When a new listing starts, in-flight thumbnails and remembered failures are dropped, so
        // items can be requested again once the new list arrives.
        if (listing && !previousListing) {
            invalidateThumbnailRequests();
            unavailableThumbnails.clear();
            thumbnailRetryAfter.clear();
        }

        JSONObject job = state.optJSONObject("media_export");
        if (job == null) job = new JSONObject();
        exportRunning = job.optBoolean("running");

        JSONArray incomingItems = state.optJSONArray("media_items");
        // The incoming list is applied unless a listing is running, the array is empty and items
        // are already shown. Example: listing, empty array, 20 items shown, so it is skipped and
        // the old list stays. With nothing shown the empty array is applied.
        if (incomingItems != null
                && (!listing || incomingItems.length() != 0 || allItems.isEmpty())) {
            long signature = fileSignature(incomingItems);
            // The lists are rebuilt only when the hashed fields changed, so repeated identical
            // states keep scroll position, rows and thumbnail work untouched.
            if (!haveItemSignature || signature != itemSignature) {
                // The anchor is saved before clearing so restoreAnchor can find the same item by
                // id in the new list.
                saveAnchor();
                invalidateThumbnailRequests();
                unavailableThumbnails.clear();
                thumbnailRetryAfter.clear();
                allItems.clear();
                itemsById.clear();
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < incomingItems.length(); i++) {
                    JSONObject raw = incomingItems.optJSONObject(i);
                    if (raw == null) continue;
                    MediaItem item = new MediaItem(raw);
                    // Items with an empty id are dropped. For a repeated id, the first occurrence
                    // wins.
                    if (!item.id.isEmpty() && ids.add(item.id)) {
                        allItems.add(item);
                        itemsById.put(item.id, item);
                    }
                }
                // Removes selections whose ids are no longer in the list.
                selected.retainAll(ids);
                itemSignature = signature;
                haveItemSignature = true;
                rebuildVisible();
            }
        }

        updateErrors(state, job);
        renderConnection();
        // A missing items array yields no records.
        updateRecords(job.optJSONArray("items"));
        updateTask(job);
        boolean canNowBrowse = canBrowse();
        // Rows are rebound only when browsing becomes possible or impossible, since rows draw
        // their name colour from canBrowse.
        if (canNowBrowse != interactionWasEnabled) {
            interactionWasEnabled = canNowBrowse;
            notifyFileAdapters();
        }
        updateSelectionUi();
        queueThumbnailPump(0L);
    }

    /**
     * Deactivating invalidates pending requests but keeps cached bitmaps. Reactivating rebinds
     * on-screen rows from the cache and pumps for the rest. Does nothing after close or when the
     * value is unchanged.
     */
    public void setActive(boolean value) {
        if (closed || active == value) return;
        active = value;
        if (!value) {
            invalidateThumbnailRequests();
        } else {
            refreshVisibleThumbnails();
            queueThumbnailPump(0L);
        }
    }

    /**
     * Main-thread reply to requestThumbnail. The reply is ignored unless the item still exists
     * with an identical identity, its request is pending in the current generation, and decoding
     * has not started. The last check makes a second reply for the same request a no-op.
     */
    public void acceptThumbnail(
            CameraMediaItem expected,
            byte[] encodedImage,
            String error) {
        if (closed || !active || expected == null) return;
        MediaItem current = itemsById.get(expected.id);
        if (current == null || !current.matches(expected)) return;
        String key = current.thumbnailKey;
        ThumbnailRequest pending = pendingThumbnails.get(key);
        if (pending == null || pending.generation != thumbnailGeneration
                || pending.decoding) return;
        // An error reply marks the key permanently unavailable, so rows keep the type placeholder
        // and the pump will not ask again.
        if (error != null && !error.isEmpty()) {
            pendingThumbnails.remove(key);
            rememberUnavailable(key);
            refreshVisibleThumbnails();
            queueThumbnailPump(0L);
            return;
        }
        // An empty payload is treated as temporary and is retried one second later.
        if (encodedImage == null || encodedImage.length == 0) {
            pendingThumbnails.remove(key);
            rememberRetry(key);
            queueThumbnailPump(0L);
            return;
        }
        // Payloads larger than 2 MiB are refused before decoding and never requested again.
        if (encodedImage.length > MAX_THUMBNAIL_BYTES) {
            pendingThumbnails.remove(key);
            rememberUnavailable(key);
            refreshVisibleThumbnails();
            queueThumbnailPump(0L);
            return;
        }
        // Marked before submitting, so a duplicate reply arriving while the task waits is rejected
        // above.
        pending.decoding = true;
        long generation = pending.generation;
        // The decoder works on its own copy of the bytes.
        byte[] bytes = encodedImage.clone();
        try {
            thumbnailDecoder.execute(new ThumbnailDecodeTask(
                    this, generation, bytes, key, pending, expected));
        } catch (RejectedExecutionException exception) {
            pendingThumbnails.remove(key);
            if (!closed) {
                rememberRetry(key);
                queueThumbnailPump(0L);
            }
        }
    }

    /** Decodes one accepted thumbnail off the UI thread, then shows it if still current. */
    static void applyThumbnail(MediaBrowserPage page, long generation, byte[] bytes, String key,
            ThumbnailRequest request, CameraMediaItem item) {
        // Runs on the decoder thread. A stale generation skips the decode entirely.
        if (page.closed || page.thumbnailGeneration != generation) return;
        Bitmap decoded = decodeThumbnail(bytes);
        // The generation is checked again after the slow decode, and the new bitmap is recycled if
        // the list changed meanwhile.
        if (page.closed || page.thumbnailGeneration != generation) {
            if (decoded != null) decoded.recycle();
            return;
        }
        // Final checks on the main thread include request identity. A newer request for the same
        // key replaces the map entry, so this stale result is dropped.
        page.thumbnailUi.post(() -> {
            if (page.closed || !page.active
                    || page.thumbnailGeneration != generation
                    || page.pendingThumbnails.get(key) != request) {
                if (decoded != null) decoded.recycle();
                return;
            }
            page.pendingThumbnails.remove(key);
            MediaItem latest = page.itemsById.get(item.id);
            // The item was removed or its identity changed after the request, so the bitmap is
            // freed rather than cached under an outdated key.
            if (latest == null || !latest.thumbnailKey.equals(key)) {
                if (decoded != null) decoded.recycle();
            } else if (decoded != null) {
                page.thumbnails.put(key, decoded);
            } else {
                // A null decode, whether from bad data, oversized dimensions or lack of memory, is
                // remembered as unavailable.
                page.rememberUnavailable(key);
            }
            page.refreshVisibleThumbnails();
            page.queueThumbnailPump(0L);
        });
    }

    public void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        active = false;
        // Invalidation runs first so that any decode still running sees a new generation, then
        // shutdownNow stops the worker and discards its queue.
        invalidateThumbnailRequests();
        thumbnailDecoder.shutdownNow();
        // Removes queued pumps and posted thumbnail results. A result posted later by a decode
        // still in progress is rejected because closed is set.
        thumbnailUi.removeCallbacksAndMessages(null);
        thumbnails.evictAll();
        unavailableThumbnails.clear();
        thumbnailRetryAfter.clear();
        if (historyDialog != null) historyDialog.dismiss();
    }

    /**
     * Bumping the generation makes every outstanding reply or decode stale. Pending entries and
     * queued decode tasks are cleared, and any scheduled pump is cancelled. A decode already
     * running is not stopped; its own generation checks discard it.
     */
    private void invalidateThumbnailRequests() {
        thumbnailGeneration++;
        pendingThumbnails.clear();
        thumbnailDecoder.getQueue().clear();
        thumbnailUi.removeCallbacks(thumbnailPump);
        thumbnailPumpPosted = false;
    }

    /**
     * Keeps a single post, always the earliest. Example: a pump is due in 500ms; a call with 0
     * removes it and posts immediately, while a call with 800 is ignored.
     */
    private void queueThumbnailPump(long delayMillis) {
        if (closed || !active) return;
        long due = SystemClock.elapsedRealtime() + Math.max(0L, delayMillis);
        if (thumbnailPumpPosted && due >= thumbnailPumpAt) return;
        if (thumbnailPumpPosted) thumbnailUi.removeCallbacks(thumbnailPump);
        thumbnailPumpPosted = true;
        thumbnailPumpAt = due;
        thumbnailUi.postDelayed(thumbnailPump, Math.max(0L, delayMillis));
    }

    /**
     * Runs only while open, active, browsable, attached and shown, because offscreen rows have
     * nothing to display.
     */
    private void pumpVisibleThumbnails() {
        if (closed || !active || !canBrowse() || !isAttachedToWindow()
                || !isShown()) {
            return;
        }
        AbsListView active = activeViewport();
        if (active.getVisibility() != VISIBLE) return;
        long now = SystemClock.elapsedRealtime();
        long soonestRetry = Long.MAX_VALUE;
        // Only the children currently laid out in the active list or grid are scanned, so requests
        // follow what the user can see.
        for (int i = 0; i < active.getChildCount(); i++) {
            View child = active.getChildAt(i);
            if (!(child instanceof ThumbnailRow)) continue;
            ThumbnailRow row = (ThumbnailRow) child;
            // Skips children lying wholly above or below the viewport.
            if (child.getBottom() <= 0 || child.getTop() >= active.getHeight()) {
                continue;
            }
            MediaItem item = itemsById.get(row.itemId);
            // Skips rows recycled for a different item since binding, and items of type other,
            // which keep a placeholder.
            if (item == null || !item.thumbnailKey.equals(row.thumbnailKey)
                    || "other".equals(item.type)) {
                continue;
            }
            String key = item.thumbnailKey;
            // Already cached, permanently failed, or already requested.
            if (thumbnails.get(key) != null
                    || unavailableThumbnails.contains(key)
                    || pendingThumbnails.containsKey(key)) continue;
            Long retryAfter = thumbnailRetryAfter.get(key);
            // The retry time has not passed. The earliest such time is kept so a pump can be
            // scheduled for it.
            if (retryAfter != null && retryAfter > now) {
                soonestRetry = Math.min(soonestRetry, retryAfter);
                continue;
            }
            // Stops at six in-flight requests. The remaining rows are picked up by later pumps as
            // replies arrive.
            if (pendingThumbnails.size() >= MAX_PENDING_THUMBNAILS) break;
            thumbnailRetryAfter.remove(key);
            // Recorded before the call, because acceptThumbnail ignores replies that have no
            // pending entry, even ones delivered during the call.
            pendingThumbnails.put(key,
                    new ThumbnailRequest(thumbnailGeneration));
            try {
                actions.requestThumbnail(item.id);
            } catch (RuntimeException exception) {
                pendingThumbnails.remove(key);
                rememberRetry(key);
                // A throwing host gets the key retried in one second rather than marked
                // unavailable.
                soonestRetry = Math.min(soonestRetry, now + 1_000L);
            }
        }
        if (soonestRetry != Long.MAX_VALUE) {
            // Schedules the pump for the earliest due retry, at least 1ms ahead so it is never an
            // immediate spin.
            queueThumbnailPump(Math.max(1L, soonestRetry - now));
        }
    }

    /**
     * Rebinds on-screen rows whose identity still matches, so newly cached bitmaps or placeholders
     * show without a full adapter refresh.
     */
    private void refreshVisibleThumbnails() {
        AbsListView active = activeViewport();
        for (int i = 0; i < active.getChildCount(); i++) {
            View child = active.getChildAt(i);
            if (!(child instanceof ThumbnailRow)) continue;
            ThumbnailRow row = (ThumbnailRow) child;
            MediaItem item = itemsById.get(row.itemId);
            if (item != null && item.thumbnailKey.equals(row.thumbnailKey)) {
                bindThumbnail(row, item);
            }
        }
    }

    /**
     * Records which item the row now shows, for the pump and refresh checks. A cache hit shows the
     * image. Otherwise the type label fills the frame. The cache lookup also counts as a use for
     * LRU order.
     */
    private void bindThumbnail(ThumbnailRow row, MediaItem item) {
        row.itemId = item.id;
        row.thumbnailKey = item.thumbnailKey;
        Bitmap image = thumbnails.get(item.thumbnailKey);
        row.image.setImageBitmap(image);
        row.image.setVisibility(image == null ? GONE : VISIBLE);
        row.placeholder.setVisibility(image == null ? VISIBLE : GONE);
        setText(row.placeholder, typeName(item.type));
    }

    /**
     * Moves the key from retry to permanent failure and evicts the oldest failures beyond 512.
     */
    private void rememberUnavailable(String key) {
        unavailableThumbnails.add(key);
        thumbnailRetryAfter.remove(key);
        while (unavailableThumbnails.size() > MAX_UNAVAILABLE_THUMBNAILS) {
            unavailableThumbnails.remove(unavailableThumbnails.iterator().next());
        }
    }

    /**
     * Remove-then-put moves the key to the end of insertion order, so the 128-entry cap evicts the
     * oldest deadlines first. The deadline is one second from now.
     */
    private void rememberRetry(String key) {
        thumbnailRetryAfter.remove(key);
        thumbnailRetryAfter.put(key, SystemClock.elapsedRealtime() + 1_000L);
        while (thumbnailRetryAfter.size() > 128) {
            java.util.Iterator<String> first =
                    thumbnailRetryAfter.keySet().iterator();
            thumbnailRetryAfter.remove(first.next());
        }
    }

    /**
     * Reads the bounds first and refuses images over 16,384px on a side or over 32 million pixels
     * before any pixel memory is allocated. It then decodes with a power-of-two sample size and
     * finally scales the result so its longest side is at most 256.
     */
    private static Bitmap decodeThumbnail(byte[] encodedImage) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(
                    encodedImage, 0, encodedImage.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 16_384 || bounds.outHeight > 16_384
                    || (long) bounds.outWidth * bounds.outHeight
                    > MAX_THUMBNAIL_SOURCE_PIXELS) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the rounded-up sampled size fits. Example: 6000x4000
            // reaches 32, giving (6000+31)/32 = 188 by (4000+31)/32 = 125. Rounding up covers the
            // worst case of the decoder's own rounding.
            while ((bounds.outWidth + options.inSampleSize - 1)
                    / Math.max(1, options.inSampleSize) > THUMBNAIL_EDGE
                    || (bounds.outHeight + options.inSampleSize - 1)
                    / Math.max(1, options.inSampleSize) > THUMBNAIL_EDGE) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
            bitmap = BitmapFactory.decodeByteArray(
                    encodedImage, 0, encodedImage.length, options);
            if (bitmap == null) return null;
            // Covers decodes that come back larger than expected. Example: 300x200 scales by
            // 256/300 to 256x171.
            if (bitmap.getWidth() > THUMBNAIL_EDGE
                    || bitmap.getHeight() > THUMBNAIL_EDGE) {
                double scale = THUMBNAIL_EDGE / (double) Math.max(
                        bitmap.getWidth(), bitmap.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, (int) Math.round(bitmap.getHeight() * scale)),
                        true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError exception) {
            if (bitmap != null) bitmap.recycle();
            return null;
        }
    }

    /**
     * Blocked while any session, listing or export is active. The IP is saved only after it
     * validates, and focus is cleared before handing off to the host.
     */
    private void connectFiles() {
        if (busy || listing || exportRunning) return;
        String cameraIp = address.getText().toString().trim();
        if (!validIpv4(cameraIp)) {
            address.setError("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u76f8\u673a IPv4 \u5730\u5740");
            return;
        }
        preferences.edit().putString("media_camera_ip", cameraIp).apply();
        address.clearFocus();
        actions.connectFiles(cameraIp);
    }

    private void connectUsbFiles() {
        if (busy || listing || exportRunning) return;
        address.clearFocus();
        actions.connectUsbFiles();
    }

    /**
     * The single gate for browsing, refresh, preview and export. canExport uses the same
     * condition.
     */
    private boolean canBrowse() {
        return mediaConnected && !busy && !listing && !exportRunning;
    }

    private boolean canExport() {
        return canBrowse();
    }

    /**
     * The media and export errors are collected in that order, with duplicates removed. The
     * general error is used only when neither is present. Warnings add a count line and then one
     * line per file.
     */
    private void updateErrors(JSONObject state, JSONObject job) {
        LinkedHashSet<String> messages = new LinkedHashSet<>();
        String media = state.optString("media_error", "");
        String export = job.optString("error", "");
        if (!media.isEmpty()) messages.add(media);
        if (!export.isEmpty()) messages.add(export);
        if (messages.isEmpty() && !state.optString("error", "").isEmpty()) {
            messages.add(state.optString("error"));
        }

        StringBuilder details = new StringBuilder();
        for (String message : messages) {
            if (details.length() > 0) details.append("\n\n");
            details.append(message);
        }

        JSONArray warnings = state.optJSONArray("media_warnings");
        int warningCount = warnings == null ? 0 : warnings.length();
        if (warningCount > 0) {
            if (details.length() > 0) details.append("\n\n");
            details.append(warningCount)
                    .append(" \u4e2a\u6587\u4ef6\u672a\u80fd\u5b8c\u6574\u8bfb\u53d6\uff1a");
            for (int i = 0; i < warningCount; i++) {
                JSONObject warning = warnings.optJSONObject(i);
                details.append('\n');
                if (warning == null) {
                    // A warning entry that is not an object is shown as its string value, or as a
                    // fixed fallback.
                    details.append(warnings.optString(i, "\u8bfb\u53d6\u5931\u8d25"));
                } else {
                    String name = warning.optString("name", "");
                    if (name.isEmpty()) {
                        // Without a name the warning is labelled by its handle, or by its 1-based
                        // position in the array.
                        name = "\u6587\u4ef6 " + warning.optString("handle",
                                String.valueOf(i + 1));
                    }
                    details.append(name).append("\uff1a")
                            .append(warning.optString("error", "\u5143\u6570\u636e\u8bfb\u53d6\u5931\u8d25"));
                }
            }
        }
        errorDetails = details.toString();

        // The inline text is the first message, followed by a warning count. With only three
        // warnings the count sentence stands alone. With an error it goes on the next line.
        String primary = messages.isEmpty() ? "" : messages.iterator().next();
        if (warningCount > 0) {
            primary += (primary.isEmpty() ? "" : "\n\u53e6\u6709 ") + warningCount
                    + " \u4e2a\u6587\u4ef6\u672a\u80fd\u8bfb\u53d6\uff0c\u70b9\u6309\u67e5\u770b";
        }
        setText(errorView, primary);
        // Visibility follows errorDetails, so warnings alone still show the line.
        errorView.setVisibility(errorDetails.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The status line chooses, in order: listing progress, media connection with item count,
     * session starting, remote connection, or nothing. The connect card is hidden only during a
     * media connection.
     */
    private void renderConnection() {
        connectionCard.setVisibility(mediaConnected ? GONE : VISIBLE);
        String route = usbConnection ? "USB" : "Wi-Fi";
        setText(connectionStatus, listing
                ? route + " \u8bfb\u53d6\u76f8\u673a\u76ee\u5f55 · 已检查 "
                + listedCount + " 项"
                : mediaConnected
                ? (usbConnection ? "USB \u6587\u4ef6\u8fde\u63a5"
                : "\u667a\u80fd\u624b\u673a Wi-Fi \u6587\u4ef6\u8fde\u63a5")
                + " · " + allItems.size() + " 个文件"
                : busy
                ? (usbConnection ? "正在建立 USB 文件会话…"
                : "正在建立相机文件会话…")
                : remoteConnected
                ? (usbConnection ? "USB 遥控" : "遥控") + "已连接 · 可切换文件会话"
                : "尚未连接文件浏览 · 最近导出记录仍可查看");
        String description =
                "USB：存储卡浏览可能需在相机切换 MTP；USB 电脑遥控不保证开放整卡。\n"
                        + "Wi-Fi：相机开启智能手机连接，手机连接 DIRECT 热点。";
        if (remoteConnected) {
            description = "将结束当前"
                    + (usbConnection ? " USB " : "") + "遥控连接。\n"
                    + description;
        }
        setText(connectionDescription, description);
        // The button labels change when a remote connection is live, since connecting then
        // switches the session.
        setText(usbConnectButton, remoteConnected && usbConnection
                ? "切换为 USB 文件连接" : "USB 连接文件");
        setText(connectButton, remoteConnected
                ? "\u5207\u6362 Wi-Fi \u6587\u4ef6"
                : "Wi-Fi \u8fde\u63a5\u6587\u4ef6");
        // Connect controls stay enabled only when no session is starting, listing or exporting,
        // matching the guards in connectFiles.
        boolean idle = !busy && !listing && !exportRunning;
        enabled(connectButton, idle);
        enabled(usbConnectButton, idle);
        address.setEnabled(idle);
        enabled(refreshButton, canBrowse());
        // The empty text tells apart a listing in progress, a camera with no files, a filter with
        // no matches, and no connection.
        setText(emptyView, listing
                ? "正在读取文件…"
                : mediaConnected
                ? (filter == 0 ? "相机没有报告可浏览文件" : "当前筛选没有文件")
                : "通过 USB 文件接口或智能手机 DIRECT Wi-Fi 连接相机。\n下方可查看最近导出任务。");
    }

    /**
     * Counts how many visible items are selected and sums the sizes of every visible item for the
     * export hint. The totals drive the select-all state, the counters and the export button
     * labels, and whether those buttons are enabled.
     */
    private void updateSelectionUi() {
        int visibleCount = 0;
        long selectedBytes = 0;
        boolean unknownSize = false;
        for (MediaItem item : visibleItems) {
            if (selected.contains(item.id)) visibleCount++;
            // A negative size means unknown, so the hint says the total is partial.
            if (item.size < 0) {
                unknownSize = true;
            } else if (Long.MAX_VALUE - selectedBytes >= item.size) {
                selectedBytes += item.size;
            } else {
                selectedBytes = Long.MAX_VALUE;
                unknownSize = true;
            }
        }
        // Guarded so the select-all listener ignores this change made in code.
        changingCheck = true;
        // Checked only when the filter shows items and all of them are selected.
        selectVisible.setChecked(!visibleItems.isEmpty() && visibleCount == visibleItems.size());
        changingCheck = false;
        setText(selectVisible, "\u5168\u9009\u672c\u7b5b\u9009\uff08" + visibleItems.size() + "\uff09");
        selectVisible.setEnabled(!visibleItems.isEmpty());
        setText(selectionStatus, "\u5df2\u9009 " + selected.size());
        selectionStatus.setContentDescription("\u5171\u9009\u62e9 " + selected.size()
                + " \u4e2a\u6587\u4ef6\uff0c\u5f53\u524d\u7b5b\u9009\u4e2d\u9009\u62e9 "
                + visibleCount + " \u4e2a");
        setText(exportSelected, "\u5bfc\u51fa\u6240\u9009\uff08" + selected.size() + "\uff09");
        setText(exportAll, "\u5bfc\u51fa\u7b5b\u9009\u5168\u90e8\uff08" + visibleItems.size() + "\uff09");
        enabled(exportSelected, canExport() && !selected.isEmpty());
        enabled(exportAll, canExport() && !visibleItems.isEmpty());

        // Restyles the four filter buttons so only the current one is highlighted and announced as
        // current.
        for (int i = 0; i < filterButtons.length; i++) {
            filterButtons[i].setTextColor(i == filter ? ACCENT : MUTED);
            filterButtons[i].setBackground(AppAppearance.shape(
                    getContext(),
                    i == filter ? palette.accentSoft : PANEL,
                    0,
                    24));
            filterButtons[i].setSelected(i == filter);
            filterButtons[i].setContentDescription(FILTERS[i]
                    + (i == filter ? "\uff0c\u5f53\u524d\u7b5b\u9009" : ""));
        }
        setText(exportHint, "\u76f8\u673a\u539f\u6587\u4ef6 · 不压缩；本筛选"
                + (unknownSize ? "已知 " : " ")
                + formatBytes(selectedBytes)
                + (unknownSize ? "，部分大小未知" : "") + "。");
    }

    /**
     * The anchor is saved under the old filter's slot before switching, so coming back to that
     * filter restores its scroll position.
     */
    private void changeFilter(int nextFilter) {
        if (nextFilter == filter) return;
        saveAnchor();
        filter = nextFilter;
        rebuildVisible();
        renderConnection();
        updateSelectionUi();
    }

    /**
     * Rebuilds the filtered list from allItems, refreshes both views and restores the new filter's
     * anchor.
     */
    private void rebuildVisible() {
        visibleItems.clear();
        for (MediaItem item : allItems) {
            if (matches(item, filter)) visibleItems.add(item);
        }
        notifyFileAdapters();
        restoreAnchor();
    }

    private AbsListView activeViewport() {
        return gridMode ? grid : list;
    }

    /**
     * Both adapters are notified, including the hidden one, so switching view mode never shows
     * stale rows.
     */
    private void notifyFileAdapters() {
        itemAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        updateViewportVisibility();
    }

    /**
     * Only one of list, grid or empty text is visible at a time.
     */
    private void updateViewportVisibility() {
        boolean empty = visibleItems.isEmpty();
        list.setVisibility(!gridMode && !empty ? VISIBLE : GONE);
        grid.setVisibility(gridMode && !empty ? VISIBLE : GONE);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }

    /**
     * Saves the anchor under the old mode's slot, flips the mode, and restores the new mode's
     * slot. Rows in the newly shown view are then rebound and pumped for thumbnails.
     */
    private void toggleViewMode() {
        saveAnchor();
        gridMode = !gridMode;
        setText(viewModeButton, gridMode ? "\u5217\u8868" : "\u7f51\u683c");
        viewModeButton.setContentDescription(gridMode
                ? "\u5207\u6362\u4e3a\u5217\u8868\u89c6\u56fe"
                : "\u5207\u6362\u4e3a\u7f51\u683c\u89c6\u56fe");
        notifyFileAdapters();
        restoreAnchor();
        refreshVisibleThumbnails();
        queueThumbnailPump(0L);
    }

    /**
     * Records the first visible item's id, position and pixel offset. Nothing is saved when no row
     * is laid out.
     */
    private void saveAnchor() {
        AbsListView active = activeViewport();
        int position = active.getFirstVisiblePosition();
        View firstView = active.getChildAt(0);
        if (position < 0 || position >= visibleItems.size() || firstView == null) return;
        // Example: filter 2 in grid mode uses slot 6.
        anchors[filter + (gridMode ? 4 : 0)] = new ScrollAnchor(
                visibleItems.get(position).id, position, firstView.getTop());
    }

    /**
     * Finds the saved item by id first and falls back to the saved position, clamped to the list.
     * The grid restores only the row and ignores the pixel offset.
     */
    private void restoreAnchor() {
        ScrollAnchor anchor = anchors[filter + (gridMode ? 4 : 0)];
        int position = 0;
        int top = 0;
        if (anchor != null) {
            // Example: an anchor at position 40 with 10 items left clamps to 9, unless the id is
            // found.
            position = Math.min(anchor.position, Math.max(0, visibleItems.size() - 1));
            top = anchor.top;
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i).id.equals(anchor.id)) {
                    position = i;
                    break;
                }
            }
        }
        if (gridMode) {
            grid.setSelection(position);
        } else {
            list.setSelectionFromTop(position, top);
        }
    }

    /**
     * Reuses the record at the same index when its id matches. The adapter is notified only when
     * the count or any shown field changed, so an open history dialog is not redrawn on every
     * update.
     */
    private void updateRecords(JSONArray array) {
        int length = array == null ? 0 : array.length();
        boolean structural = length != records.size();
        ArrayList<ExportRecord> next = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) item = new JSONObject();
            JSONObject media = item.optJSONObject("media");
            if (media == null) media = new JSONObject();
            // The id, name and mime are read from the nested media object first, then from the top
            // level.
            String id = media.optString("id", item.optString("id", ""));
            ExportRecord record = i < records.size() && records.get(i).id.equals(id)
                    ? records.get(i) : new ExportRecord(id);
            String status = item.optString("status", "pending");
            String error = item.optString("error", "");
            String uri = item.optString("uri", "");
            long bytes = item.optLong("bytes", 0);
            int attempts = item.optInt("attempts", 0);
            String name = media.optString("name", item.optString("name", id));
            String savedName = item.optString("saved_name", "");
            // Successful items show the name they were saved under.
            if (isSuccess(status) && !savedName.isEmpty()) name = savedName;
            String mime = media.optString("mime", item.optString("mime", "application/octet-stream"));
            if (!name.equals(record.name) || !mime.equals(record.mime)
                    || !status.equals(record.status) || !error.equals(record.error)
                    || !uri.equals(record.uri) || bytes != record.bytes
                    || attempts != record.attempts) {
                structural = true;
            }
            record.name = name;
            record.mime = mime;
            record.status = status;
            record.error = error;
            record.uri = uri;
            record.bytes = bytes;
            record.attempts = attempts;
            next.add(record);
        }
        records.clear();
        records.addAll(next);
        if (structural) recordAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the job counters. cancelled may arrive as a boolean or a number, and count() accepts
     * both.
     */
    private void updateTask(JSONObject job) {
        int succeeded = job.optInt("succeeded", 0);
        int cancelled = count(job, "cancelled");
        int pending = job.optInt("pending", 0);
        exportFailed = job.optInt("failed", 0);
        int total = job.optInt("total", records.size());
        // The card stays visible while anything is worth showing, including old records.
        boolean visible = exportRunning || total > 0 || !records.isEmpty()
                || exportFailed > 0 || !job.optString("error", "").isEmpty();
        taskCard.setVisibility(visible ? VISIBLE : GONE);

        String summary = (exportRunning
                ? (job.optBoolean("cancel_requested") ? "\u6b63\u5728\u53d6\u6d88" : "\u6b63\u5728\u5bfc\u51fa")
                : cancelled > 0 ? "\u5bfc\u51fa\u5df2\u7ed3\u675f\uff08\u542b\u53d6\u6d88\u9879\uff09"
                : "\u6700\u8fd1\u5bfc\u51fa\u4efb\u52a1")
                + " · " + succeeded + " / " + total + " \u5df2\u4fdd\u5b58"
                + (exportFailed > 0 ? " · \u5931\u8d25 " + exportFailed : "")
                + (pending > 0 ? " · \u5f85\u5904\u7406 " + pending : "");
        setText(taskSummary, summary);

        String current = job.optString("current_name", "");
        long currentBytes = job.optLong("current_bytes", 0);
        long currentTotal = job.optLong("current_size", 0);
        long copied = job.optLong("bytes_done", 0);
        long totalBytes = job.optLong("bytes_total", 0);
        String detail = (exportRunning && !current.isEmpty()
                ? current + " · " + formatBytes(currentBytes)
                + (currentTotal <= 0 ? "" : " / " + formatBytes(currentTotal))
                : "\u5df2\u63a5\u6536 " + formatBytes(copied)
                + (totalBytes <= 0 ? "" : " / " + formatBytes(totalBytes)));
        setText(currentFile, detail);
        currentFile.setContentDescription(detail);
        // Indeterminate only while running without a byte total.
        progress.setIndeterminate(exportRunning && totalBytes <= 0);
        if (totalBytes > 0) {
            // Byte progress: 5 MiB of 20 MiB gives 250.
            progress.setProgress((int) Math.max(
                    0, Math.min(1000, (double) copied / totalBytes * 1000.0)));
        } else if (!exportRunning) {
            // A finished job without byte totals shows item progress. 3 succeeded plus 1 failed of
            // 8 gives 500.
            progress.setProgress(total > 0
                    ? (int) Math.min(1000, 1000L
                    * (exportFailed + succeeded + cancelled) / total)
                    : 0);
        }

        enabled(historyButton, !records.isEmpty() || visible);
        setText(historyButton, "\u4efb\u52a1\u8bb0\u5f55\uff08" + records.size() + "\uff09");
        enabled(retryButton, canExport() && exportFailed > 0);
        enabled(cancelButton, exportRunning);
        setText(cancelButton, exportRunning && job.optBoolean("cancel_requested")
                ? "\u53d6\u6d88\u4e2d…" : "\u53d6\u6d88\u5bfc\u51fa");

        // Keeps an open history dialog's summary current.
        if (historySummary != null) {
            setText(historySummary, summary + "\n" + detail
                    + "\n原文件导出，不进行手机端压缩。");
        }
    }

    /**
     * At most one dialog at a time. It shares recordAdapter, so updateRecords changes appear live.
     */
    private void showHistory() {
        if (historyDialog != null && historyDialog.isShowing()) return;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(dp(12), dp(8), dp(12), dp(8));
        content.setBackgroundColor(PANEL);
        historySummary = text(taskSummary.getText() + "\n"
                + currentFile.getText() + "\n原文件导出，不进行手机端压缩。",
                12, MUTED);
        content.addView(historySummary, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ListView largeList = new ListView(getContext());
        largeList.setAdapter(recordAdapter);
        // Successful records with a URI open the exported file. Others with an error show that
        // error. Any other record ignores the click.
        largeList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= records.size()) return;
            ExportRecord record = records.get(position);
            if (!record.uri.isEmpty() && isSuccess(record.status)) {
                actions.openExport(record.uri, record.mime);
            } else if (!record.error.isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(record.name)
                        .setMessage(record.error)
                        .setPositiveButton("\u5173\u95ed", null)
                        .show();
            }
        });
        content.addView(largeList, new LayoutParams(LayoutParams.MATCH_PARENT, dp(320)));
        historyDialog = new AlertDialog.Builder(getContext())
                .setTitle("\u5bfc\u51fa\u8bb0\u5f55")
                .setView(content)
                .setPositiveButton("\u5173\u95ed", null)
                .create();
        // Clearing the references stops updateTask writing to a dismissed dialog and lets
        // showHistory build a new one.
        historyDialog.setOnDismissListener(dialog -> {
            historyDialog = null;
            historySummary = null;
        });
        historyDialog.show();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Queues a pump on attach. The pump returns at once unless the page is active, so after a
        // detach the host must call setActive(true) again.
        queueThumbnailPump(0L);
    }

    @Override protected void onDetachedFromWindow() {
        // Saves scroll position, deactivates, which invalidates pending thumbnails, and dismisses
        // the dialog before the view leaves the window.
        saveAnchor();
        setActive(false);
        if (historyDialog != null) historyDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Filter 0 matches everything. JPG accepts both jpg and jpeg types.
     */
    private static boolean matches(MediaItem item, int filterIndex) {
        return filterIndex == 0
                || (filterIndex == 1 && ("jpg".equals(item.type) || "jpeg".equals(item.type)))
                || (filterIndex == 2 && "raw".equals(item.type))
                || (filterIndex == 3 && "video".equals(item.type));
    }

    private static String typeName(String type) {
        switch (type) {
            case "jpg":
            case "jpeg": return "JPG";
            case "raw": return "RAW";
            case "video": return "\u89c6\u9891";
            default: return "\u6587\u4ef6";
        }
    }

    /**
     * Status words that count as saved. statusName maps the same five words to the saved label.
     */
    private static boolean isSuccess(String status) {
        return "success".equals(status) || "succeeded".equals(status)
                || "saved".equals(status) || "done".equals(status)
                || "completed".equals(status);
    }

    private static String statusName(String status) {
        switch (status) {
            case "success":
            case "succeeded":
            case "saved":
            case "done":
            case "completed": return "\u5df2\u4fdd\u5b58";
            case "running":
            case "receiving":
            case "downloading":
            case "exporting": return "\u6b63\u5728\u63a5\u6536";
            case "failed":
            case "error": return "\u5931\u8d25";
            case "cancelled":
            case "canceled": return "\u5df2\u53d6\u6d88";
            default: return "\u7b49\u5f85\u5904\u7406";
        }
    }

    /**
     * A boolean counts as 1 or 0. Anything else is read as an int, defaulting to 0.
     */
    private static int count(JSONObject object, String field) {
        Object value = object.opt(field);
        return value instanceof Boolean
                ? (Boolean) value ? 1 : 0 : object.optInt(field, 0);
    }

    /**
     * Requires four dotted decimal parts with no leading zeros, each at most 255, and a first part
     * from 1 to 223. A part written 010 or an empty part is rejected.
     */
    private static boolean validIpv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}")
                    || Integer.parseInt(part) > 255) return false;
        }
        int first = Integer.parseInt(parts[0]);
        return first > 0 && first < 224;
    }

    /**
     * FNV-1a-style 64-bit hash over each field's UTF-16 char values, with a 0xff marker after each
     * field. A non-object entry hashes its index, and the array length is mixed in last, so adding
     * or removing entries changes the result.
     */
    private static long fileSignature(JSONArray items) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                hash = fnvByte(hash, i);
                continue;
            }
            for (String field : ITEM_FIELDS) {
                String value = item.optString(field, "");
                for (int offset = 0; offset < value.length(); offset++) {
                    hash = fnvByte(hash, value.charAt(offset));
                }
                hash = fnvByte(hash, 0xff);
            }
        }
        return fnvByte(hash, items.length());
    }

    private static long fnvByte(long hash, int value) {
        return (hash ^ value) * 0x100000001b3L;
    }

    /**
     * Each field is prefixed with its length so boundaries cannot blur. Id a with name bc gives
     * 1:a2:bc, and id ab with name c gives 2:ab1:c.
     */
    private static String identity(String id, String name, long size,
                                   String type, String mime, String date) {
        StringBuilder identity = new StringBuilder();
        for (String field : new String[]{id, name, String.valueOf(size),
                type, mime, date}) {
            identity.append(field.length()).append(':').append(field);
        }
        return identity.toString();
    }

    /**
     * Divides by 1024 up to TB. Values of 100 or more show no decimals: 1536 gives 1.5 KB and 150
     * MiB gives 150 MB. Negative values print as 0 B.
     */
    private static String formatBytes(long value) {
        if (value < 1024) return Math.max(0, value) + " B";
        double number = value;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (number >= 1024 && unit < units.length - 1) {
            number /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, number >= 100 ? "%.0f %s"
                : "%.1f %s", number, units[unit]);
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(CharSequence value, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Tabular digits keep changing counts from shifting the text width.
        view.setFontFeatureSettings("tnum");
        return view;
    }

private Button button(String value) {
        Button child = new Button(getContext());
        child.setText(value);
        child.setAllCaps(false);
        child.setTextSize(13);
        child.setTextColor(WHITE);
        child.setMinWidth(dp(48)); child.setMinHeight(dp(48)); child.setMinimumHeight(dp(48)); child.setPadding(dp(6), 0, dp(6), 0);
        child.setBackground(panel());
        return child;
    }

    private GradientDrawable panel() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(PANEL);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), palette.border);
        return background;
    }

    /**
     * Skips setText when the text is unchanged, avoiding needless relayout on frequent updates.
     */
    private static void setText(TextView view, CharSequence value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Disabled views are also dimmed to 40% opacity.
     */
    private static void enabled(View view, boolean value) {
        view.setEnabled(value);
        view.setAlpha(value ? 1 : 0.4f);
    }

    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private static final class ScrollAnchor {
        ScrollAnchor(String id, int position, int top) {
            this.id = id;
            this.position = position;
            this.top = top;
        }
        final String id;
        final int position;
        final int top;
    }

    /**
     * The generation is captured when the request is created. decoding marks that a reply was
     * accepted and handed to the decoder.
     */
    static final class ThumbnailRequest {
        final long generation;
        boolean decoding;

        ThumbnailRequest(long generation) {
            this.generation = generation;
        }
    }

    /**
     * Replies larger than this are refused before decoding.
     */
    private static final int MAX_THUMBNAIL_BYTES = 2 * 1024 * 1024;
    private static final long MAX_THUMBNAIL_SOURCE_PIXELS =
            32_000_000L;
    private static final int THUMBNAIL_EDGE = 256;
    private static final int THUMBNAIL_CACHE_BYTES =
            4 * 1024 * 1024;
    /**
     * Also the capacity of the decoder queue.
     */
    private static final int MAX_PENDING_THUMBNAILS = 6;
    private static final int MAX_UNAVAILABLE_THUMBNAILS = 512;

    /**
     * List row: checkbox, name and details, then a 56dp thumbnail at the end.
     */
    private final class ItemRow extends ThumbnailRow {
        ItemRow() {
            super();
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(68));
            setPadding(0, dp(4), dp(8), dp(4));
            addView(check, new LayoutParams(dp(48), dp(56)));
            LinearLayout labels = new LinearLayout(getContext());
            labels.setOrientation(VERTICAL);
            labels.setGravity(Gravity.CENTER_VERTICAL);
            labels.addView(name);
            labels.addView(details);
            addView(labels, new LayoutParams(0, -2, 1));
            LayoutParams thumbParams = new LayoutParams(
                    dp(56), dp(56));
            thumbParams.setMargins(dp(8), 0, 0, 0);
            addView(thumbnail, thumbParams);
        }
    }

    /**
     * Children shared by list and grid rows, which subclasses only arrange. itemId and
     * thumbnailKey record the item last bound, so the pump and refresh skip rows recycled for
     * another item.
     */
    private abstract class ThumbnailRow extends LinearLayout {
        final CheckBox check;
        final FrameLayout thumbnail;
        final ImageView image;
        final TextView placeholder;
        final TextView name;
        final TextView details;
        String itemId = "";
        String thumbnailKey = "";

        ThumbnailRow() {
            super(MediaBrowserPage.this.getContext());
            setBackgroundColor(PANEL);
            check = new CheckBox(getContext());
            check.setFocusable(false);
            check.setButtonTintList(ColorStateList.valueOf(ACCENT));
            thumbnail = new FrameLayout(getContext());
            thumbnail.setBackground(panel());
            thumbnail.setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO);
            placeholder = text("", 11, MUTED);
            placeholder.setGravity(Gravity.CENTER);
            thumbnail.addView(placeholder, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setVisibility(GONE);
            thumbnail.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            name = text("", 14, WHITE);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            details = text("", 11, MUTED);
            details.setSingleLine();
            details.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private final class GridRow extends ThumbnailRow {
        GridRow() {
            super();
            setOrientation(VERTICAL);
            setPadding(dp(6), dp(6), dp(6), dp(6));
            addView(thumbnail, new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(128)));
            LinearLayout caption = new LinearLayout(getContext());
            caption.setOrientation(HORIZONTAL);
            caption.setGravity(Gravity.CENTER_VERTICAL);
            caption.addView(check, new LayoutParams(dp(48), dp(48)));
            name.setTextSize(12);
            caption.addView(name, new LayoutParams(0,
                    LayoutParams.MATCH_PARENT, 1));
            name.setGravity(Gravity.CENTER_VERTICAL);
            addView(caption, new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(48)));
            details.setTextSize(10);
            addView(details, new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(20)));
        }
    }

    /**
     * Ids are positions. Rows are disabled while browsing is blocked. areAllItemsEnabled returns
     * false so the list consults isEnabled for each position.
     */
    private final class ItemAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleItems.size(); }
        @Override public MediaItem getItem(int position) { return visibleItems.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean isEnabled(int position) { return canBrowse(); }
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ItemRow row = convertView instanceof ItemRow
                    ? (ItemRow) convertView : new ItemRow();
            bindRow(row, getItem(position));
            return row;
        }
    }

    private final class GridAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleItems.size(); }
        @Override public MediaItem getItem(int position) { return visibleItems.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean isEnabled(int position) { return canBrowse(); }
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            GridRow row = convertView instanceof GridRow
                    ? (GridRow) convertView : new GridRow();
            bindRow(row, getItem(position));
            return row;
        }
    }

    /**
     * The old listener is removed before setChecked, so a recycled row cannot change the selection
     * of the item it showed before.
     */
    private void bindRow(ThumbnailRow row, MediaItem item) {
        row.check.setOnCheckedChangeListener(null);
        row.check.setChecked(selected.contains(item.id));
        row.check.setContentDescription("\u9009\u62e9 " + item.name);
        row.check.setOnCheckedChangeListener((button, isChecked) -> {
            // A checkbox tap updates only the counters. No adapter refresh is needed because the
            // tapped box already shows the change.
            if (isChecked) selected.add(item.id); else selected.remove(item.id);
            updateSelectionUi();
        });
        bindThumbnail(row, item);
        queueThumbnailPump(0L);
        setText(row.name, item.name);
        setText(row.details, typeName(item.type) + " · "
                + (item.size >= 0 ? formatBytes(item.size) : "\u5927\u5c0f\u672a\u77e5")
                + (item.date.isEmpty() ? "" : " · " + item.date.replace('T', ' ')));
        row.setContentDescription(item.name + "\uff0c" + row.details.getText()
                + "\uff0c\u70b9\u6309\u9884\u89c8");
        row.name.setTextColor(canBrowse() ? WHITE : MUTED);
    }

    /**
     * One text row per record, with status, size, attempt count, and the error or an open hint.
     */
    private final class RecordAdapter extends BaseAdapter {
        @Override public int getCount() { return records.size(); }
        @Override public ExportRecord getItem(int position) { return records.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView
                    ? (TextView) convertView
                    : text("", 13, WHITE);
            view.setPadding(dp(8), dp(10), dp(8), dp(10));
            view.setMinHeight(dp(64));
            view.setMaxLines(3);
            view.setEllipsize(TextUtils.TruncateAt.END);
            ExportRecord record = getItem(position);
            String details = statusName(record.status)
                    + (record.bytes > 0 ? " · " + formatBytes(record.bytes) : "")
                    + (record.attempts > 1 ? " · \u5c1d\u8bd5 " + record.attempts + " \u6b21" : "");
            setText(view, record.name + "\n" + details
                    + (record.error.isEmpty()
                    ? (record.uri.isEmpty() || !isSuccess(record.status)
                    ? "" : " · \u70b9\u6309\u6253\u5f00")
                    : "\n" + record.error));
            view.setTextColor(record.error.isEmpty() ? WHITE : RED);
            return view;
        }
    }

    /**
     * Missing fields fall back: name to id, type to other (lowercased), and size to -1 for
     * unknown. thumbnailKey joins six fields, so any change to them gives a new cache key.
     */
    private static final class MediaItem {
        MediaItem(JSONObject item) {
            id = item.optString("id", "");
            name = item.optString("name", id);
            type = item.optString("type", "other").toLowerCase(Locale.ROOT);
            mime = item.optString("mime", "");
            date = item.optString("date", "");
            size = item.optLong("size", -1);
            thumbnailKey = identity(id, name, size, type, mime, date);
        }
        /**
         * A reply is accepted only when all six identity fields equal this item's.
         */
        boolean matches(CameraMediaItem item) {
            return thumbnailKey.equals(identity(item.id, item.name,
                    item.size, item.type, item.mime, item.date));
        }
        final String id;
        final String name;
        final String type;
        final String mime;
        final String date;
        final long size;
        final String thumbnailKey;
    }

    /**
     * Mutable so updateRecords can update it in place while the id stays fixed.
     */
    private static final class ExportRecord {
        ExportRecord(String id) { this.id = id; }
        final String id;
        String name = "";
        String mime = "";
        String status = "";
        String error = "";
        String uri = "";
        long bytes;
        int attempts;
    }
}
