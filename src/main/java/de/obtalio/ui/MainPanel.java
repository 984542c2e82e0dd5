/*
 * Builds the Swing panel in which the user picks environments, queue managers and queues, sets a
 * PutDateTime range, browses matching messages and then views, searches and exports them.
 * Selecting environments fills the queue-manager list. Selecting queue managers, typing filter
 * patterns or toggling the system checkbox re-filters the master queue list into the visible one.
 * "Load queues" and "Start browse" each run a SwingWorker whose results are merged back on the
 * event thread. The table's row sorter shows only the set produced by a background search, and the
 * table selection drives the detail text and its highlights. The panel is also the credential
 * provider for MqAccess: worker threads block on dialogs shown on the event thread, and passwords
 * are cached in memory per user.
 */
package de.obtalio.ui;

import com.ibm.mq.MQQueueManager;

import de.obtalio.Trial;
import de.obtalio.config.AppConfig;
import de.obtalio.config.Routes;
import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.QueueRef;
import de.obtalio.mq.MqAccess;
import de.obtalio.parse.EventFormatter;
import de.obtalio.parse.RecordFormatter;
import de.obtalio.parse.SearchQuery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

public final class MainPanel extends JPanel implements MqAccess.CredentialProvider {

    /**
     * FIELD_FMT writes times back into the From/To fields and the export header, and parseField
     * accepts it as its first pattern. FILE_TS puts a sortable stamp into default export names and
     * temp-file prefixes.
     */
    private static final DateTimeFormatter FIELD_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final Font MONO = new Font("Monospaced", Font.PLAIN, 12);

    /**
     * The MqAccess instance gets this panel as its credential provider, so any connect or
     * discovery may call credentials() or storePassword() back from a worker thread.
     */
    private final AppConfig cfg;
    private final MqAccess mq;

    // Auswahlbereich
    private final JList<AppConfig.EnvDef> envList;
    /**
     * Rebuilt from scratch on each environment selection change. It holds the queue managers of
     * every selected environment in list order, and all of them are then selected.
     */
    private final DefaultListModel<AppConfig.QmgrDef> qmgrModel = new DefaultListModel<>();
    private final JList<AppConfig.QmgrDef> qmgrList = new JList<>(qmgrModel);
    /**
     * Master list of every discovered, configured or hand-added queue across all queue managers.
     * queueModel is only its filtered view. Entries with depth -1 have not come from a discovery,
     * and a reload removes only entries with depth >= 0, so hand-added ones survive.
     */
    private final List<QueueRef> allQueues = new ArrayList<>();
    private final DefaultListModel<QueueRef> queueModel = new DefaultListModel<>();
    private final JList<QueueRef> queueList = new JList<>(queueModel);
    private final JTextField queueFilter = new JTextField();
    private final JTextField manualQueue = new JTextField();
    /**
     * Besides the visibility rule in queueVisible, switching this on triggers a load of system
     * queues for selected queue managers not yet in systemLoaded. That set is cleared per manager
     * on each full reload.
     */
    private final JCheckBox cbSystem = new JCheckBox();
    // fuer welche QM im Auswahl-Listenbereich wurden Systemqueues schon geladen?
    private final Set<AppConfig.QmgrDef> systemLoaded = new LinkedHashSet<>();
    private final JButton btnSelectAllQueues = new JButton("Select all");

    // Filter-Routen: gespeicherte Queue-Filter
    private final JComboBox<Object> routeBox = new JComboBox<>();
    private final JButton btnSaveRoute = new JButton("Save");
    private final JButton btnDeleteRoute = new JButton("Delete");
    /**
     * Kept sorted by name in refreshRouteBox and written to routes.json whenever a route is saved
     * or deleted.
     */
    private final List<Routes.Route> routes = new ArrayList<>();
    /**
     * Placeholder first entry of routeBox. It is a String rather than a Routes.Route, so every
     * instanceof check treats it as "no route selected".
     */
    private static final String NO_ROUTE = "– none –";
    /**
     * Set while refreshRouteBox empties and refills the combo box, so the action events this can
     * fire do not reach applyRoute and overwrite the filter field.
     */
    private boolean routeUpdating;

    // Zeitraum
    private final JTextField fromField = new JTextField(16);
    private final JTextField toField = new JTextField(16);
    private final JLabel zoneLabel = new JLabel();

    // Darstellungsoptionen
    private final JCheckBox cbPretty = new JCheckBox("Pretty print", true);
    private final JCheckBox cbDecode = new JCheckBox("Expand hex/Base64", true);
    private final JCheckBox cbShorten = new JCheckBox("Shorten binary values", true);
    private final JCheckBox cbUtc = new JCheckBox("UTC", false);
    private final JComboBox<RecordFormatter.Mode> viewBox = new JComboBox<>();
    private final JButton btnLoadQueues = new JButton("Load queues");
    private final JButton btnBrowse = new JButton("Start browse");
    private final JButton btnCancel = new JButton("Cancel");
    private final JButton btnExportAll = new JButton("Save all…");
    private final JButton btnExportSel = new JButton("Save selection…");
    private final JButton btnEditor = new JButton("Open in editor");

    // Ergebnisse
    private final MessageTableModel tableModel = new MessageTableModel();
    private final JTable table = new JTable(tableModel);
    private final TableRowSorter<MessageTableModel> sorter = new TableRowSorter<>(tableModel);
    private final HistogramPanel histogram = new HistogramPanel();
    private final JTextArea detail = new JTextArea();
    private final JTextArea logArea = new JTextArea();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel hitsLabel = new JLabel("0 hits");
    private final JLabel status = new JLabel("Ready.");
    private final JProgressBar progress = new JProgressBar();

    // Suche in den Nachrichten
    private final JTextField searchField = new JTextField();
    private final JCheckBox cbRegex = new JCheckBox("Regex");
    private final JButton btnSearch = new JButton("Search");
    private final JButton btnClearSearch = new JButton("✕");
    private final JLabel searchInfo = new JLabel(" ");
    /** Treffer der Suche – null = kein aktiver Suchfilter. */
    private volatile Set<BrowsedMessage> matches;
    /**
     * Query of the last finished search, kept so highlightDetail can mark its hits in whatever
     * message is shown. Null when no search is active.
     */
    private SearchQuery activeQuery;
    private SwingWorker<?, ?> searchWorker;
    /**
     * Maps a sorter entry (its identifier is the model row index) to its message and keeps it when
     * no search is active or the message is in matches. This instance is set on the sorter again
     * after every change of matches, which makes the sorter re-filter all rows.
     */
    private final RowFilter<MessageTableModel, Integer> searchFilter = new RowFilter<>() {
        @Override public boolean include(Entry<? extends MessageTableModel, ? extends Integer> e) {
            Set<BrowsedMessage> m = matches;
            return m == null || m.contains(tableModel.get(e.getIdentifier()));
        }
    };
    private static final Highlighter.HighlightPainter HIT_PAINTER =
            new DefaultHighlighter.DefaultHighlightPainter(new Color(0xFFE066));
    private static final Highlighter.HighlightPainter HIT_CURRENT =
            new DefaultHighlighter.DefaultHighlightPainter(new Color(0xFFA53D));
    /**
     * Offsets as [start, end] pairs that activeQuery found in the detail text. detailHitIndex is
     * the current one for F3 navigation, and -1 means no hit has been jumped to yet.
     */
    private List<int[]> detailHits = List.of();
    private int detailHitIndex = -1;

    /**
     * The single running load or browse. The Cancel button calls cancel(false) on it, and
     * setButtons keeps Browse and Load disabled while it runs, so two never overlap from the UI;
     * after a cancel the next may start while the old thread winds down.
     */
    private SwingWorker<?, ?> worker;
    /**
     * Parameters of the most recent browse. The histogram range and the export header use them
     * even if the fields have been edited since.
     */
    private Instant lastFrom;
    private Instant lastTo;
    private String lastQueuesText = "";
    /**
     * Zone in which the From/To text is read and written. It starts as the configured zone and is
     * replaced by switchFieldZone when the UTC box toggles.
     */
    private ZoneId fieldZone;

    // Passwörter/Logins nur im Speicher, pro User dieses Laufs
    private final Map<String, char[]> passwords = new HashMap<>();
    /**
     * Last user typed in for a queue manager without a configured user, used to look up and
     * suggest the login for the next such manager. The password map above is guarded by
     * synchronizing on itself because credentials() runs on worker threads.
     */
    private volatile String sessionUser;

    public MainPanel(AppConfig cfg) {
        // Construction order matters: components are built before wire() attaches listeners,
        // buttons start in the idle state, and routes are loaded once their combo box exists.
        super(new BorderLayout());
        this.cfg = cfg;
        this.mq = new MqAccess(this);
        this.fieldZone = cfg.zone;

        DefaultListModel<AppConfig.EnvDef> envModel = new DefaultListModel<>();
        cfg.environments.forEach(envModel::addElement);
        this.envList = new JList<>(envModel);

        add(buildSidebar(), BorderLayout.WEST);
        add(buildMain(), BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);
        // The trial banner is added only in trial builds and occupies the top edge.
        if (Trial.isTrialBuild()) {
            add(buildTrialBanner(), BorderLayout.NORTH);
        }

        wire();
        updateZoneLabel();
        setButtons(false);
        loadRoutes();

        // Record layouts are registered with RecordFormatter before the view box is filled with
        // the modes derived from them. Automatic is then preselected and the list opens with up to
        // 16 rows.
        RecordFormatter.setLayouts(cfg.recordLayouts);
        for (RecordFormatter.Mode m : RecordFormatter.Mode.all(cfg.recordLayouts)) viewBox.addItem(m);
        viewBox.setSelectedItem(RecordFormatter.Mode.AUTO);
        viewBox.setMaximumRowCount(16);
        viewBox.setToolTipText("<html>How the payload is shown.<br><b>Automatic</b>: XML/JSON indented, matching "
                + "record layouts from the configuration,<br>detected pipe/tab-separated records as a field list, "
                + "lines of equal length with a ruler.<br>The other entries force a view for the displayed message.</html>");

        log("Configuration: " + cfg.source.toAbsolutePath()
                + "  ·  queue pattern: " + cfg.queuePatternText);
        // In trial builds the trial status is also written to the log.
        if (Trial.isTrialBuild())
            log(Trial.statusText() + "  ·  full version: https://shop.example/#products");
    }

    // ---------------------------------------------------------------- Trial

    /** Hinweisleiste der Test-/Lite-Version mit "Vollversion kaufen". */
    private JComponent buildTrialBanner() {
        // In Lite mode the banner gets a different background and drops the note that all features
        // are unlocked; otherwise it is the same.
        boolean lite = Trial.isLite();
        JPanel b = new JPanel(new BorderLayout(10, 0));
        b.setBorder(new EmptyBorder(6, 10, 6, 10));
        b.setBackground(lite ? new Color(0xFFF4D6) : new Color(0xE8F0FD));
        JLabel text = new JLabel("<html><b>MQ Browser " + Trial.statusText() + "</b>"
                + (lite ? "" : " &nbsp;·&nbsp; all features unlocked during the trial") + "</html>");
        b.add(text, BorderLayout.CENTER);
        JButton buy = new JButton("Buy full version…");
        buy.setToolTipText("https://shop.example/#products");
        buy.addActionListener(e -> Trial.openShop());
        b.add(buy, BorderLayout.EAST);
        return b;
    }

    /** Export/Editor in der Lite-Edition: klarer Hinweis statt stillem Nicht-Handeln. */
    private boolean blockedInLite(String what) {
        // Returns false at once outside Lite mode. In Lite it shows an information dialog and
        // always returns true so the caller aborts. Only choosing the first option opens the shop,
        // while closing the dialog returns -1 and does nothing more.
        if (!Trial.isLite()) return false;
        int choice = JOptionPane.showOptionDialog(this,
                what + " is not available in the Lite edition.\n\n" +
                        "The 14-day trial has ended. The full version removes all limits.",
                "MQ Browser Lite", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, new Object[]{"Buy full version…", "Close"}, "Buy full version…");
        if (choice == 0) Trial.openShop();
        return true;
    }

    // ---------------------------------------------------------------- UI

    private JComponent buildSidebar() {
        // Single GridBag column with rows 0 to 4 (environments, queue managers, queues, time
        // range, buttons). Only the queue part gets weighty 1, so it alone absorbs extra height.
        JPanel side = new JPanel(new GridBagLayout());
        side.setBorder(new EmptyBorder(8, 8, 8, 4));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 8, 0);

        envList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Höhe an die Anzahl anpassen: 3 bis 8 Zeilen, darüber scrollt die Liste
        c.gridy = 0;
        c.weighty = 0;
        // The row count is clamped to 3..8: two environments still get 3 rows (66 px via
        // listScroll), while twelve get 8 rows and a scrollbar.
        side.add(titled("1 · Environments", listScroll(envList, Math.min(8, Math.max(3, cfg.environments.size())))), c);

        qmgrList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        qmgrList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(list, value, index, sel, focus);
                AppConfig.QmgrDef d = (AppConfig.QmgrDef) value;
                // The environment prefix appears only when more than one environment is selected,
                // so managers from different environments can be told apart.
                setText(((envList.getSelectedIndices().length > 1) ? d.env() + " · " : "") + d.label());
                return this;
            }
        });
        c.gridy = 1;
        side.add(titled("2 · Queue managers", listScroll(qmgrList, 6)), c);

        JPanel queuePart = new JPanel(new BorderLayout(0, 4));
        JPanel qRow = new JPanel(new BorderLayout(4, 0));
        qRow.add(btnLoadQueues, BorderLayout.WEST);
        btnSelectAllQueues.setToolTipText("Select all queues shown");
        qRow.add(btnSelectAllQueues, BorderLayout.EAST);

        JPanel filterRow = new JPanel(new BorderLayout(4, 0));
        filterRow.add(labeled("Filter:", queueFilter), BorderLayout.CENTER);

        JPanel routeRow = new JPanel(new BorderLayout(4, 0));
        routeRow.add(new JLabel("Route:"), BorderLayout.WEST);
        routeBox.setToolTipText("Saved queue filters; choosing one selects all matching queues");
        routeRow.add(routeBox, BorderLayout.CENTER);
        JPanel routeBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
        for (JButton b : new JButton[]{btnSaveRoute, btnDeleteRoute}) {
            b.setMargin(new Insets(2, 3, 2, 3));
            b.setFont(b.getFont().deriveFont(11f));
            routeBtns.add(b);
        }
        btnSaveRoute.setToolTipText("Save the current filter as a route (config\\routes.json)");
        btnDeleteRoute.setToolTipText("Delete the selected route");
        routeRow.add(routeBtns, BorderLayout.EAST);

        JPanel top = new JPanel(new GridLayout(3, 1, 0, 4));
        top.add(qRow);
        top.add(filterRow);
        top.add(routeRow);
        queuePart.add(top, BorderLayout.NORTH);

        queueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        queueList.setFixedCellHeight(20);
        queueList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(list, value, index, sel, focus);
                QueueRef q = (QueueRef) value;
                // Depth is appended only when it is >= 0, so configured and hand-added entries
                // (depth -1) show no count.
                setText(q.qmgr().name() + " › " + q.name()
                        + (q.depth() >= 0 ? "   (" + q.depth() + ")" : ""));
                setToolTipText(q.toString());
                // System queues are drawn in italics and are greyed only when unselected, so the
                // selection colours still show.
                if (cfg.isSystemQueue(q.name())) {
                    setFont(getFont().deriveFont(Font.ITALIC));
                    if (!sel) setForeground(new Color(0x7A7F87));
                }
                return this;
            }
        });
        JScrollPane qScroll = new JScrollPane(queueList);
        qScroll.setMinimumSize(new Dimension(100, 120));
        queuePart.add(qScroll, BorderLayout.CENTER);

        JPanel addRow = new JPanel(new BorderLayout(4, 0));
        addRow.add(new JLabel("Add queue:"), BorderLayout.WEST);
        addRow.add(manualQueue, BorderLayout.CENTER);
        JButton btnAdd = new JButton("+");
        btnAdd.setToolTipText("Add this queue for the selected queue managers");
        btnAdd.addActionListener(e -> addManualQueue());
        manualQueue.addActionListener(e -> addManualQueue());
        addRow.add(btnAdd, BorderLayout.EAST);

        cbSystem.setText("Show " + cfg.systemPatternText + " queues");
        cbSystem.setSelected(cfg.showSystemQueues);
        cbSystem.setToolTipText("<html>Shows or hides the system queues (" + cfg.systemPatternText + ") in the list.<br>"
                + "They are always discovered when loading, so switching needs no reload.<br>"
                + "A name typed exactly into the filter is always shown.</html>");
        JPanel queueBottom = new JPanel(new GridLayout(2, 1, 0, 2));
        queueBottom.add(cbSystem);
        queueBottom.add(addRow);
        queuePart.add(queueBottom, BorderLayout.SOUTH);

        c.gridy = 2;
        c.weighty = 1;
        String g = cfg.queuePatternText;
        // The configured queue pattern appears in the title unless it is the catch-all "*".
        side.add(titled("*".equals(g) ? "3 · Queues" : "3 · Queues  (" + g + ")", queuePart), c);

        JPanel timePart = new JPanel(new GridBagLayout());
        GridBagConstraints t = new GridBagConstraints();
        t.insets = new Insets(2, 2, 2, 2);
        t.fill = GridBagConstraints.HORIZONTAL;
        t.gridx = 0;
        t.gridy = 0;
        timePart.add(new JLabel("From:"), t);
        t.gridx = 1;
        t.weightx = 1;
        timePart.add(fromField, t);
        t.gridx = 0;
        t.gridy = 1;
        t.weightx = 0;
        timePart.add(new JLabel("To:"), t);
        t.gridx = 1;
        t.weightx = 1;
        timePart.add(toField, t);
        fromField.setToolTipText("yyyy-mm-dd hh:mm[:ss] – empty = no lower limit");
        toField.setToolTipText("yyyy-mm-dd hh:mm[:ss] – empty = until now");

        // A 2x4 grid: four relative ranges, Today, Yesterday, 7 days and All. Each button writes
        // text in fieldZone, so it lines up with how parseField later reads it.
        JPanel quick = new JPanel(new GridLayout(2, 4, 3, 3));
        quick.add(quick("15 min", Duration.ofMinutes(15)));
        quick.add(quick("1 h", Duration.ofHours(1)));
        quick.add(quick("4 h", Duration.ofHours(4)));
        quick.add(quick("24 h", Duration.ofHours(24)));
        JButton today = small("Today");
        today.addActionListener(e -> {
            // Today sets the start of the current day in fieldZone and clears To, which parseField
            // turns into null (until now).
            fromField.setText(FIELD_FMT.format(LocalDate.now(fieldZone).atStartOfDay()));
            toField.setText("");
        });
        quick.add(today);
        JButton yesterday = small("Yesterday");
        yesterday.addActionListener(e -> {
            // Yesterday covers the whole previous day from 00:00:00 to 23:59:59 in fieldZone.
            LocalDate d = LocalDate.now(fieldZone).minusDays(1);
            fromField.setText(FIELD_FMT.format(d.atStartOfDay()));
            toField.setText(FIELD_FMT.format(d.atTime(23, 59, 59)));
        });
        quick.add(yesterday);
        quick.add(quick("7 days", Duration.ofDays(7)));
        JButton all = small("All");
        all.addActionListener(e -> {
            fromField.setText("");
            toField.setText("");
        });
        quick.add(all);
        t.gridx = 0;
        t.gridy = 2;
        t.gridwidth = 2;
        timePart.add(quick, t);
        t.gridy = 3;
        zoneLabel.setForeground(Color.GRAY);
        timePart.add(zoneLabel, t);
        c.gridy = 3;
        c.weighty = 0;
        side.add(titled("4 · Time range (PutDateTime)", timePart), c);

        JPanel bottom = new JPanel(new GridLayout(1, 2, 6, 0));
        btnBrowse.setFont(btnBrowse.getFont().deriveFont(Font.BOLD));
        bottom.add(btnBrowse);
        bottom.add(btnCancel);
        c.gridy = 4;
        c.insets = new Insets(4, 0, 0, 0);
        side.add(bottom, c);

        // Fixes the sidebar's preferred width at 420 px while keeping the height computed from its
        // contents.
        side.setPreferredSize(new Dimension(420, side.getPreferredSize().height));
        return side;
    }

    /**
     * Lays out the option and export bar on top, with a vertical split below: search bar,
     * histogram and table above, Message/Log tabs beneath.
     */
    private JComponent buildMain() {
        JPanel optBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        hitsLabel.setFont(hitsLabel.getFont().deriveFont(Font.BOLD, 13f));
        optBar.add(hitsLabel);
        optBar.add(Box.createHorizontalStrut(8));
        optBar.add(cbPretty);
        optBar.add(cbDecode);
        optBar.add(cbShorten);
        optBar.add(cbUtc);

        JPanel exportBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
        exportBar.add(btnExportAll);
        exportBar.add(btnExportSel);
        exportBar.add(btnEditor);

        JPanel bar = new JPanel(new BorderLayout());
        bar.add(optBar, BorderLayout.WEST);
        bar.add(exportBar, BorderLayout.EAST);
        btnExportAll.setToolTipText("Save all hits shown (in table order) as a text file");
        btnExportSel.setToolTipText("Save the selected rows as a text file");
        btnEditor.setToolTipText("Open the selected messages in the default editor (also double-click, Ctrl+E)");
        cbDecode.setToolTipText("Expand embedded hex/Base64 content (e.g. encoded XML, state containers, binary MQMDs)");
        cbShorten.setToolTipText("Show long Base64/hex values (e.g. PDF attachments) shortened");
        cbUtc.setToolTipText("Show and enter times in UTC instead of " + cfg.zone.getId());

        // The sorter carries the search filter and starts sorted descending on column 0.
        // Auto-creation is turned off so the table keeps this sorter instead of replacing it.
        table.setRowSorter(sorter);
        sorter.setRowFilter(searchFilter);
        sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setAutoCreateRowSorter(false);
        table.setFillsViewportHeight(true);
        table.setRowHeight(table.getRowHeight() + 3);
        // Instant cells are formatted through displayZone() at paint time, so toggling UTC only
        // needs a repaint, not new data.
        table.setDefaultRenderer(Instant.class, new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setText(value == null ? "" : EventFormatter.timeFormat(displayZone()).format((Instant) value));
            }
        });
        // Nine preferred widths are applied by index, so the table model must have at least nine
        // columns or getColumn throws.
        int[] widths = {160, 90, 80, 280, 160, 300, 70, 110, 120};
        for (int i = 0; i < widths.length; i++) table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);

        JPanel left = new JPanel(new BorderLayout());
        histogram.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xD3DAE6)));
        JPanel northLeft = new JPanel(new BorderLayout());
        northLeft.add(buildSearchBar(), BorderLayout.NORTH);
        northLeft.add(histogram, BorderLayout.CENTER);
        left.add(northLeft, BorderLayout.NORTH);
        left.add(new JScrollPane(table), BorderLayout.CENTER);

        detail.setEditable(false);
        detail.setFont(MONO);
        detail.setTabSize(4);
        logArea.setEditable(false);
        logArea.setFont(MONO);
        tabs.addTab("Message", new JScrollPane(detail));
        tabs.addTab("Log", new JScrollPane(logArea));

        // Resize weight 0.42 gives the upper half 42% of any extra height, and the divider starts
        // at 360 px.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, left, tabs);
        split.setResizeWeight(0.42);
        split.setDividerLocation(360);

        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(new EmptyBorder(4, 4, 4, 8));
        main.add(bar, BorderLayout.NORTH);
        main.add(split, BorderLayout.CENTER);
        return main;
    }

    /**
     * The view selector lives in the search bar because changing it re-renders the detail text,
     * just like the checkboxes in the option bar.
     */
    private JComponent buildSearchBar() {
        JPanel sb = new JPanel(new BorderLayout(6, 0));
        sb.setBorder(new EmptyBorder(2, 4, 6, 4));
        JLabel lbl = new JLabel("Search:");
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        sb.add(lbl, BorderLayout.WEST);

        searchField.setFont(searchField.getFont().deriveFont(13f));
        searchField.setToolTipText("<html>Searches MQMD, RFH2, decoded content and payload of all hits.<br>"
                + "Several terms = AND &nbsp;·&nbsp; \"phrase in quotes\" &nbsp;·&nbsp; -term excludes"
                + " &nbsp;·&nbsp; case-insensitive<br>"
                + "Enter = search &nbsp;·&nbsp; Esc = clear search &nbsp;·&nbsp; F3 / Shift+F3 = next/previous match</html>");
        sb.add(searchField, BorderLayout.CENTER);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        cbRegex.setToolTipText("Treat the search as a regular expression (Java syntax)");
        btnClearSearch.setToolTipText("Clear search (Esc)");
        btnClearSearch.setMargin(new Insets(2, 6, 2, 6));
        right.add(cbRegex);
        right.add(btnSearch);
        right.add(btnClearSearch);
        searchInfo.setPreferredSize(new Dimension(130, 20));
        right.add(searchInfo);
        right.add(new JLabel("View:"));
        viewBox.setPreferredSize(new Dimension(190, viewBox.getPreferredSize().height));
        right.add(viewBox);
        sb.add(right, BorderLayout.EAST);
        return sb;
    }

    /**
     * The progress bar paints a custom string, which loaders, the browse and the search overwrite
     * with their own progress text.
     */
    private JComponent buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.setBorder(new EmptyBorder(3, 8, 3, 8));
        bar.add(status, BorderLayout.CENTER);
        progress.setPreferredSize(new Dimension(260, 16));
        progress.setStringPainted(true);
        progress.setString("");
        bar.add(progress, BorderLayout.EAST);
        return bar;
    }

    /**
     * Connects all listeners. Environment selection cascades: it rebuilds and fully selects the
     * queue-manager list, whose own listener then re-filters the queues. Events still marked as
     * adjusting are skipped so each drag triggers one rebuild.
     */
    private void wire() {
        envList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) return;
            qmgrModel.clear();
            for (AppConfig.EnvDef env : envList.getSelectedValuesList()) {
                env.qmgrs().forEach(qmgrModel::addElement);
            }
            if (!qmgrModel.isEmpty()) qmgrList.setSelectionInterval(0, qmgrModel.size() - 1);
        });
        qmgrList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) applyQueueFilter();
        });
        // Every edit of the filter text re-filters the loaded queues at once. Nothing is reloaded
        // until "Load queues" is pressed.
        queueFilter.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyQueueFilter();
            }

            public void removeUpdate(DocumentEvent e) {
                applyQueueFilter();
            }

            public void changedUpdate(DocumentEvent e) {
                applyQueueFilter();
            }
        });
        btnLoadQueues.addActionListener(e -> loadQueues());
        btnLoadQueues.setToolTipText("<html>Discovers the queues of the selected queue managers.<br>"
                + "If a filter is set, only the matching queues are loaded.</html>");
        btnSelectAllQueues.addActionListener(e -> selectAllQueues());
        // Switching the system box re-filters and updates the status first. When switched on, it
        // loads system queues only for selected managers not yet in systemLoaded. An enabled Load
        // button stands for "no worker running", so no second worker is started.
        cbSystem.addActionListener(e -> {
            applyQueueFilter();
            updateQueueStatus();
            if (cbSystem.isSelected()) {
                // fuer QM, deren Systemqueues noch nicht gelesen wurden, diese nachladen
                List<AppConfig.QmgrDef> notLoaded = qmgrList.getSelectedValuesList().stream()
                        .filter(q -> !systemLoaded.contains(q)).toList();
                if (!notLoaded.isEmpty() && btnLoadQueues.isEnabled()) loadQueues(notLoaded, true);
            }
        });
        routeBox.addActionListener(e -> applyRoute());
        btnSaveRoute.addActionListener(e -> saveRoute());
        btnDeleteRoute.addActionListener(e -> deleteRoute());
        searchField.addActionListener(e -> runSearch());
        btnSearch.addActionListener(e -> runSearch());
        btnClearSearch.addActionListener(e -> clearSearch(true));
        searchField.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "clearSearch");
        searchField.getActionMap().put("clearSearch", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { clearSearch(true); }
        });
        btnBrowse.addActionListener(e -> startBrowse());
        // cancel(false) does not interrupt. The workers notice cancellation through isCancelled()
        // between managers and queues, and through the supplier passed to browse.
        btnCancel.addActionListener(e -> {
            if (worker != null) {
                worker.cancel(false);
                setStatus("Cancel requested …");
            }
        });
        btnExportAll.addActionListener(e -> export(false));
        btnExportSel.addActionListener(e -> export(true));
        btnEditor.addActionListener(e -> openInEditor(selectedMessages()));
        // Each settled table selection re-renders the detail pane. Double-click and Ctrl+E open
        // the selection in an external editor instead.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) showDetail();
        });
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && table.getSelectedRow() >= 0) openInEditor(selectedMessages());
            }
        });
        // A click on a histogram bucket selects the earliest visible message inside that bucket.
        histogram.setOnBucketClick(this::selectFirstIn);
        // The format options change only the rendering, so re-rendering the detail text and
        // repainting the table is enough; nothing is reloaded.
        Runnable redisplay = () -> {
            showDetail();
            table.repaint();
        };
        cbPretty.addActionListener(e -> redisplay.run());
        cbDecode.addActionListener(e -> redisplay.run());
        cbShorten.addActionListener(e -> redisplay.run());
        viewBox.addActionListener(e -> redisplay.run());
        // switchFieldZone must run first: it reads the fields with the old fieldZone and rewrites
        // them in the new zone before anything else uses it.
        cbUtc.addActionListener(e -> {
            switchFieldZone();
            updateZoneLabel();
            refreshHistogram();
            redisplay.run();
        });
        // Ctrl+E öffnet die Auswahl im Editor, egal welcher Teil des Fensters Fokus hat
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "editor");
        // Strg+F springt ins Suchfeld, F3 / Shift+F3 springen zwischen den Treffern im Nachrichtentext
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "focusSearch");
        // F3 bindings use WHEN_IN_FOCUSED_WINDOW, so they work while focus is in the table or the
        // detail text, not only in the search field.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "nextHit");
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("shift F3"), "prevHit");
        getActionMap().put("focusSearch", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { searchField.requestFocusInWindow(); searchField.selectAll(); }
        });
        getActionMap().put("nextHit", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { jumpToHit(+1); }
        });
        getActionMap().put("prevHit", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { jumpToHit(-1); }
        });
        getActionMap().put("editor", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { openInEditor(selectedMessages()); }
        });
    }

    // ---------------------------------------------------------------- Queues

    private static JComponent titled(String title, JComponent c) {
        // Wraps a component in a titled border plus a small inner padding.
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title), new EmptyBorder(2, 4, 4, 4)));
        p.add(c, BorderLayout.CENTER);
        return p;
    }

    /** Scrollbereich fuer eine Liste: ~20 px pro Zeile, dann scrollt der Inhalt. */
    private static JScrollPane listScroll(JList<?> list, int rows) {
        // Fixes each row at 20 px and sizes the pane to rows*20+6, e.g. 6 rows give 126 px. The
        // minimum size is the same, so the layout cannot shrink it.
        list.setFixedCellHeight(20);
        JScrollPane sp = new JScrollPane(list);
        Dimension d = new Dimension(100, rows * 20 + 6);
        sp.setPreferredSize(d);
        sp.setMinimumSize(d);
        return sp;
    }

    private static JComponent labeled(String label, JComponent comp) {
        JPanel p = new JPanel(new BorderLayout(4, 0));
        p.add(new JLabel(label), BorderLayout.WEST);
        p.add(comp, BorderLayout.CENTER);
        return p;
    }

    private static JButton small(String text) {
        JButton b = new JButton(text);
        b.setMargin(new Insets(2, 4, 2, 4));
        b.setFont(b.getFont().deriveFont(11f));
        return b;
    }

    /**
     * Sets From to now minus the duration in fieldZone and clears To. For example, "4 h" at 14:30
     * writes 10:30 of today.
     */
    private JButton quick(String text, Duration back) {
        JButton b = small(text);
        b.addActionListener(e -> {
            fromField.setText(FIELD_FMT.format(LocalDateTime.now(fieldZone).minus(back)));
            toField.setText("");
        });
        return b;
    }

    /** Zeigt nur Queues der gewaehlten Queue-Manager; bestehende Auswahl bleibt (falls noch sichtbar). */
    private void applyQueueFilter() {
        // Snapshots the current selection, rebuilds queueModel from allQueues restricted to the
        // selected managers and to queueVisible, then reselects entries equal by manager and name.
        // A queue that drops out of view loses its selection, and it is not restored if it
        // reappears later.
        Set<AppConfig.QmgrDef> qs = new LinkedHashSet<>(qmgrList.getSelectedValuesList());
        List<QueueFilter> filters = queueFilters();
        List<QueueRef> keep = new ArrayList<>(queueList.getSelectedValuesList());
        List<String> typed = Routes.splitPatterns(queueFilter.getText());
        queueModel.clear();
        for (QueueRef q : allQueues) {
            if (qs.contains(q.qmgr()) && queueVisible(q.name(), filters, typed)) queueModel.addElement(q);
        }
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < queueModel.size(); i++) {
            QueueRef q = queueModel.get(i);
            for (QueueRef k : keep) {
                if (k.qmgr().equals(q.qmgr()) && k.name().equals(q.name())) idx.add(i);
            }
        }
        queueList.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Systemqueues erscheinen nur per Haken – ausser sie stehen explizit im Filter. */
    private boolean queueVisible(String name, List<QueueFilter> filters, List<String> typed) {
        // Checks run in order. A name typed exactly (case-insensitive) always shows. Other system
        // queues depend only on the checkbox and ignore the filters. Every other name needs a
        // match in at least one filter, and an empty filter matches all.
        if (typed.stream().anyMatch(p -> p.equalsIgnoreCase(name))) return true;
        if (cfg.isSystemQueue(name)) return cbSystem.isSelected();
        return matchesAny(filters, name);
    }

    /** Statuszeile: sichtbare Queues, und wie viele Systemqueues ausgeblendet sind. */
    private void updateQueueStatus() {
        // Counts system queues of the selected managers that queueVisible rejects, i.e. hidden
        // only because the checkbox is off and they were not typed exactly.
        Set<AppConfig.QmgrDef> qs = new LinkedHashSet<>(qmgrList.getSelectedValuesList());
        List<QueueFilter> filters = queueFilters();
        List<String> typed = Routes.splitPatterns(queueFilter.getText());
        long hidden = allQueues.stream().filter(q -> qs.contains(q.qmgr()) && cfg.isSystemQueue(q.name())
                && !queueVisible(q.name(), filters, typed)).count();
        setStatus(queueModel.size() + " queue(s) shown" + (hidden > 0 ? ", " + hidden + " " + cfg.systemPatternText
                + " queue(s) hidden" : "") + ".");
    }

    /** Ein Filterausdruck: Glob (mit * oder ?) oder Teilstring. */
    private record QueueFilter(Pattern p, boolean glob) {
        /**
         * With a glob pattern the whole name must match. Otherwise find() accepts the text
         * anywhere, so "REPLY" matches "ORDER.REPLY.X" while "*.REPLY" does not.
         */
        boolean matches(String name) {
            return glob ? p.matcher(name).matches() : p.matcher(name).find();
        }
    }

    /** Filterfeld "A*, ABC, *.REPLY" → je ein Ausdruck (mit * oder ? als Glob, sonst Teilstring). */
    private List<QueueFilter> queueFilters() {
        // Each pattern from the filter text becomes one QueueFilter. A pattern with * or ? goes to
        // AppConfig.glob.
        List<QueueFilter> out = new ArrayList<>();
        for (String f : Routes.splitPatterns(queueFilter.getText())) {
            boolean glob = f.contains("*") || f.contains("?");
            // Plain text is quoted, so dots and other regex characters count literally, and it is
            // matched case-insensitively.
            out.add(new QueueFilter(glob ? AppConfig.glob(f) : Pattern.compile(Pattern.quote(f), Pattern.CASE_INSENSITIVE), glob));
        }
        return out;
    }

    /** Generische MQ-Namensmuster, aus denen die Queues geholt werden. Ohne Filter "*";
     *  sind alle Ausdruecke reine Praefix-Muster (A*, B.*), diese, sonst "*". */
    private List<String> genericNamesFor(List<String> patterns) {
        // Returns the patterns upper-cased when every one of them is a pure "PREFIX*" with a
        // single trailing star. For example ["order*", "BILL.*"] gives ["ORDER*", "BILL.*"]. A
        // single other pattern such as "ORDER.REQ", "A*B*" or a bare "*" (length 1) makes the
        // whole result ["*"].
        if (patterns.isEmpty()) return List.of("*");
        List<String> anchors = new ArrayList<>();
        for (String p : patterns) {
            String u = p.toUpperCase();
            // nur "PREFIX*" laesst sich als generischer Name abfragen – sonst muss komplett gelesen werden
            if (!(u.endsWith("*") && u.indexOf('*') == u.length() - 1 && u.indexOf('?') < 0 && u.length() > 1)) {
                return List.of("*");
            }
            anchors.add(u);
        }
        return anchors;
    }

    /** Systemqueue-Muster als anchorbare Namen ("SYSTEM.*" → SYSTEM.*), sonst ["*"]. */
    private List<String> systemGenerics() {
        // Applies the same pure-prefix test to each comma-separated system pattern. "SYSTEM.*"
        // stays as it is, but any non-prefix entry turns the result into ["*"].
        List<String> out = new ArrayList<>();
        for (String pat : cfg.systemPatternText.split(",\\s*")) {
            String u = pat.trim().toUpperCase();
            if (!(u.endsWith("*") && u.indexOf('*') == u.length() - 1 && u.indexOf('?') < 0 && u.length() > 1)) {
                return List.of("*");
            }
            out.add(u);
        }
        return out;
    }

    /**
     * Keeps a in its order and appends the items of b that are not already present. Duplicates
     * inside a itself remain.
     */
    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        b.stream().filter(s -> !out.contains(s)).forEach(out::add);
        return out;
    }

    /**
     * An empty filter list accepts every name, which is how an empty filter field shows all
     * queues.
     */
    private static boolean matchesAny(List<QueueFilter> filters, String name) {
        if (filters.isEmpty()) return true;
        for (QueueFilter f : filters) if (f.matches(name)) return true;
        return false;
    }

    /** Markiert die aktuell sichtbaren Queues (ohne Systemqueues). */
    private void selectAllQueues() {
        // Selects every visible row except system queues, even when the checkbox shows them.
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < queueModel.size(); i++) {
            if (!cfg.isSystemQueue(queueModel.get(i).name())) idx.add(i);
        }
        queueList.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    // ------------------------------------------------------------- Routen

    private Path routesFile() {
        // routes.json lives in the same directory as the loaded configuration file.
        return cfg.source.toAbsolutePath().getParent().resolve("routes.json");
    }

    /**
     * A load failure is only logged, leaving the route list empty. The combo box is refilled
     * either way, with no route preselected.
     */
    private void loadRoutes() {
        routes.clear();
        try {
            routes.addAll(Routes.load(routesFile()));
        } catch (Exception e) {
            log("Could not load routes (" + routesFile() + "): " + e.getMessage());
        }
        refreshRouteBox(null);
    }

    /**
     * The in-place sort also fixes the order in which routes are later written. The route whose
     * name equals selectName exactly is selected. With null or an unknown name, the first added
     * item, NO_ROUTE, remains selected.
     */
    private void refreshRouteBox(String selectName) {
        routeUpdating = true;
        try {
            routeBox.removeAllItems();
            routeBox.addItem(NO_ROUTE);
            routes.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
            for (Routes.Route r : routes) {
                routeBox.addItem(r);
                if (r.name().equals(selectName)) routeBox.setSelectedItem(r);
            }
        } finally {
            routeUpdating = false;
        }
        btnDeleteRoute.setEnabled(routeBox.getSelectedItem() instanceof Routes.Route);
    }

    /** Route gewaehlt: Filter setzen, alle passenden Queues selektieren. */
    private void applyRoute() {
        // Skipped during refreshRouteBox. Setting the filter text triggers applyQueueFilter
        // through the document listener before selectAllQueues marks the result, so the route acts
        // only on queues already loaded.
        if (routeUpdating) return;
        Object sel = routeBox.getSelectedItem();
        btnDeleteRoute.setEnabled(sel instanceof Routes.Route);
        if (!(sel instanceof Routes.Route r)) return;
        queueFilter.setText(String.join(", ", r.patterns()));
        selectAllQueues();
        if (queueModel.isEmpty()) {
            setStatus("Route '" + r.name() + "': no matching queues loaded – click 'Load queues' if needed.");
        } else {
            setStatus("Route '" + r.name() + "': " + queueModel.size() + " queue(s) selected.");
        }
    }

    /** Passt die gewaehlte Route noch zum Filterfeld (nicht manuell veraendert)? */
    private boolean routeActive() {
        // True only when the joined route patterns equal the trimmed filter text exactly. A route
        // ["A*", "B"] joins to "A*, B", so a field reading "A*,B" already counts as edited.
        Object sel = routeBox.getSelectedItem();
        if (!(sel instanceof Routes.Route r)) return false;
        return String.join(", ", r.patterns()).equals(queueFilter.getText().trim());
    }

    /**
     * The name dialog is prefilled with the selected route's name. Overwrite is confirmed only
     * when the name matches a different existing route (case-insensitive). Any route with that
     * name is then replaced, so saving under the current name updates it silently.
     */
    private void saveRoute() {
        List<String> pats = Routes.splitPatterns(queueFilter.getText());
        if (pats.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter the queue patterns in the 'Filter' field first, e.g.\n"
                    + "ORDER.REQ, ORDER.REPLY, BILLING.*");
            return;
        }
        Object sel = routeBox.getSelectedItem();
        String current = sel instanceof Routes.Route r ? r.name() : "";
        String name = (String) JOptionPane.showInputDialog(this, "Name of the route:\n\nPatterns: "
                        + String.join(", ", pats), "Save route", JOptionPane.PLAIN_MESSAGE, null, null, current);
        if (name == null || name.isBlank()) return;
        String trimmed = name.trim();
        if (routes.stream().anyMatch(r -> r.name().equalsIgnoreCase(trimmed)) && !trimmed.equalsIgnoreCase(current)) {
            if (JOptionPane.showConfirmDialog(this, "Route '" + trimmed + "' already exists. Overwrite?",
                    "Save route", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        }
        routes.removeIf(r -> r.name().equalsIgnoreCase(trimmed));
        // The patterns are copied into an immutable list, so later edits of the filter cannot
        // change the stored route.
        routes.add(new Routes.Route(trimmed, List.copyOf(pats)));
        writeRoutes(trimmed);
    }

    /**
     * Removes the selected record after confirmation and rewrites the file. The box then falls
     * back to NO_ROUTE.
     */
    private void deleteRoute() {
        Object sel = routeBox.getSelectedItem();
        if (!(sel instanceof Routes.Route r)) return;
        if (JOptionPane.showConfirmDialog(this, "Delete route '" + r.name() + "'?",
                "Delete route", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        routes.remove(r);
        writeRoutes(null);
    }

    /**
     * If writing fails, a dialog is shown but the in-memory list keeps the change. The box is
     * refreshed in both cases.
     */
    private void writeRoutes(String selectName) {
        try {
            Routes.save(routesFile(), routes);
            log("Routes saved: " + routesFile());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not save routes:\n" + e.getMessage(), "Routes", JOptionPane.ERROR_MESSAGE);
        }
        refreshRouteBox(selectName);
    }

    /**
     * The typed name is upper-cased and added with depth -1 to each selected manager that lacks
     * that exact name. A reload removes only entries with depth >= 0, so these stay in the list.
     */
    private void addManualQueue() {
        String name = manualQueue.getText().trim().toUpperCase();
        List<AppConfig.QmgrDef> qs = qmgrList.getSelectedValuesList();
        if (name.isEmpty() || qs.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a queue name and select at least one queue manager.");
            return;
        }
        for (AppConfig.QmgrDef qd : qs) {
            boolean exists = allQueues.stream().anyMatch(q -> q.qmgr().equals(qd) && q.name().equals(name));
            if (!exists) allQueues.add(new QueueRef(qd, name, -1));
        }
        manualQueue.setText("");
        applyQueueFilter();
    }

    /**
     * Without selected managers, this only shows a hint. Otherwise it starts a full load, not
     * limited to system queues.
     */
    private void loadQueues() {
        List<AppConfig.QmgrDef> sel = qmgrList.getSelectedValuesList();
        if (sel.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select environment(s) and queue managers first.");
            return;
        }
        loadQueues(sel, false);
    }

    /**
     * Discovert Queues von sel. systemOnly: liest nur die Systemqueues nach
     * (Haken an nach dem Laden) und haengt sie an.
     */
    private void loadQueues(List<AppConfig.QmgrDef> sel, boolean systemOnly) {
        // The generic names sent to discovery come from the filter, or from the system patterns in
        // systemOnly mode. With the box on, a full load adds the system patterns: filter "ORDER*"
        // and "SYSTEM.*" give ["ORDER*", "SYSTEM.*"]. An existing ["*"] already covers everything
        // and stays unchanged.
        boolean inclSystem = systemOnly || cbSystem.isSelected();
        List<QueueFilter> filter = queueFilters();
        List<String> typed = Routes.splitPatterns(queueFilter.getText());
        // Generische Namen fuer die Abfrage; nicht verankerbare Muster fallen auf "*" zurueck
        List<String> generics = systemOnly ? systemGenerics() : genericNamesFor(typed);
        if (!systemOnly && inclSystem && !generics.equals(List.of("*"))) {
            // bei gesetztem Haken die Systemqueue-Muster mit abfragen, auch wenn der Filter sie nicht trifft
            List<String> sys = systemGenerics();
            generics = sys.equals(List.of("*")) ? List.of("*") : concat(generics, sys);
        }
        // Decides per discovered name. System names pass when included or typed exactly. In
        // systemOnly mode every other name is rejected. Otherwise an exact typed name passes, and
        // the rest must fit both the configured queue pattern and the filter.
        Predicate<String> accept = name -> {
            if (cfg.isSystemQueue(name)) return inclSystem || typed.stream().anyMatch(p -> p.equalsIgnoreCase(name));
            if (systemOnly) return false; // nur Systemqueues nachladen
            if (typed.stream().anyMatch(p -> p.equalsIgnoreCase(name))) return true; // exakt getippt
            return cfg.matchesQueue(name) && matchesAny(filter, name);
        };
        // Effectively final copy of generics for use inside the worker.
        List<String> genSnap = generics;
        String filterHint = systemOnly || filter.isEmpty() ? "" : " (Filter: " + String.join(", ", typed) + ")";
        setButtons(true);
        progress.setIndeterminate(true);
        progress.setString(systemOnly ? "Loading system queues …" : "Loading queues …");

        // Concurrent set filled on the worker thread and read in done() on the event thread. It
        // holds managers whose discovery succeeded with system queues included.
        var loaded = ConcurrentHashMap.<AppConfig.QmgrDef>newKeySet();
        worker = new SwingWorker<List<QueueRef>, String>() {
            @Override
            protected List<QueueRef> doInBackground() {
                List<QueueRef> result = new ArrayList<>();
                for (AppConfig.QmgrDef qd : sel) {
                    // Cancellation is checked once per queue manager, so a discovery already
                    // running finishes first.
                    if (isCancelled()) break;
                    setStatusLater("Discovering queues on " + qd.name() + " (" + qd.host() + ":" + qd.port() + ") …");
                    List<QueueRef> discovered = new ArrayList<>();
                    try {
                        long t0 = System.nanoTime();
                        MqAccess.Discovery disc = mq.discoverQueues(qd, genSnap, accept);
                        discovered.addAll(disc.queues());
                        long sysInList = discovered.stream().filter(q -> cfg.isSystemQueue(q.name())).count();
                        // Only a successful discovery marks a manager as loaded with system
                        // queues, so a failed one is retried the next time the box is switched on.
                        if (inclSystem) loaded.add(qd);
                        publish(String.format("%s: %d queue(s) found%s%s – %s, %.1f s",
                                qd.name(), discovered.size(), inclSystem ? " (" + sysInList + " "
                                        + cfg.systemPatternText + ")" : "", filterHint, disc.method(),
                                (System.nanoTime() - t0) / 1e9));
                        if (inclSystem && sysInList == 0) {
                            publish(qd.name() + ": no " + cfg.systemPatternText + " queues returned – "
                                    + "the user id may lack +dsp authority on them");
                        }
                    } catch (CancellationException c) {
                        publish(qd.name() + ": login cancelled");
                        return result;
                    } catch (Exception e) {
                        publish(qd.name() + ": queue discovery failed – " + MqAccess.describe(e)
                                + " (configured or manually added queues can still be used)");
                    }
                    // konfigurierte Queues zusaetzlich, auch wenn der Filter sie nicht trifft
                    for (String name : systemOnly ? List.<String>of() : qd.queues()) {
                        if (discovered.stream().noneMatch(q -> q.name().equals(name))) {
                            discovered.add(new QueueRef(qd, name, -1));
                        }
                    }
                    result.addAll(discovered);
                }
                return result;
            }

            @Override
            protected void process(List<String> chunks) {
                chunks.forEach(MainPanel.this::log);
            }

            @Override
            protected void done() {
                // get() throws if the worker was cancelled or failed, and the catch then reports
                // the error without touching allQueues.
                progress.setIndeterminate(false);
                progress.setString("");
                setButtons(false);
                try {
                    List<QueueRef> result = get();
                    Set<AppConfig.QmgrDef> reloaded = new LinkedHashSet<>(sel);
                    // Drops earlier discovered entries of the managers just loaded (only their
                    // system queues in systemOnly mode), keeping the depth -1 ones. Results then
                    // replace entries with the same manager and name, and the list is re-sorted by
                    // manager and queue name.
                    allQueues.removeIf(q -> reloaded.contains(q.qmgr()) && q.depth() >= 0
                            && (!systemOnly || cfg.isSystemQueue(q.name())));
                    // After a full load, the "system queues loaded" mark is cleared for these
                    // managers and set again only for those loaded with system queues.
                    if (!systemOnly) systemLoaded.removeAll(reloaded); // Stand "mitgeladen" ist veraltet
                    systemLoaded.addAll(loaded);
                    for (QueueRef q : result) {
                        allQueues.removeIf(x -> x.qmgr().equals(q.qmgr()) && x.name().equals(q.name()));
                        allQueues.add(q);
                    }
                    allQueues.sort((a, b) -> {
                        int c = a.qmgr().name().compareTo(b.qmgr().name());
                        return c != 0 ? c : a.name().compareTo(b.name());
                    });
                    applyQueueFilter();
                    // A full reload re-selects the route's queues while the filter still equals
                    // the selected route.
                    if (routeActive() && !systemOnly) selectAllQueues(); // frische Queue-Liste → Route erneut anwenden
                    updateQueueStatus();
                    // Inserts the filter hint into the text updateQueueStatus just set, after the
                    // word " shown".
                    if (!filterHint.isEmpty()) setStatus(status.getText().replace(" shown", " shown" + filterHint));
                } catch (Exception e) {
                    setStatus("Error loading queues: " + MqAccess.describe(e));
                }
            }
        };
        worker.execute();
    }

    // ---------------------------------------------------------------- Browse

    private void startBrowse() {
        // With nothing selected, this offers to browse every visible queue. It then parses From as
        // the start and To as the end of a bare date, rejects unreadable text and From after To,
        // and only then clears the previous results.
        List<QueueRef> queues = queueList.getSelectedValuesList();
        if (queues.isEmpty()) {
            if (queueModel.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No queues available. Click 'Load queues' or add a queue manually.");
                return;
            }
            int choice = JOptionPane.showConfirmDialog(this,
                    "No queue selected. Browse all " + queueModel.size() + " queues shown?",
                    "Browse", JOptionPane.OK_CANCEL_OPTION);
            if (choice != JOptionPane.OK_OPTION) return;
            queues = new ArrayList<>();
            for (int i = 0; i < queueModel.size(); i++) queues.add(queueModel.get(i));
        }
        final Instant from;
        final Instant to;
        try {
            from = parseField(fromField.getText(), false);
            to = parseField(toField.getText(), true);
        } catch (DateTimeParseException e) {
            JOptionPane.showMessageDialog(this,
                    "Cannot read the time: " + e.getParsedString() + "\nFormat: yyyy-mm-dd hh:mm[:ss]",
                    "Time range", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (from != null && to != null && from.isAfter(to)) {
            JOptionPane.showMessageDialog(this, "'From' is after 'To'.", "Time range", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Groups the queues per manager in selection order, so each manager gets one connection
        // for all its queues.
        Map<AppConfig.QmgrDef, List<String>> byQmgr = new LinkedHashMap<>();
        for (QueueRef q : queues) byQmgr.computeIfAbsent(q.qmgr(), k -> new ArrayList<>()).add(q.name());

        lastFrom = from;
        lastTo = to;
        lastQueuesText = queues.stream().map(q -> q.qmgr().name() + "/" + q.name()).reduce((a, b) -> a + ", " + b).orElse("");

        // Any running search is stopped and the filter cleared before the model is emptied.
        // Re-setting the filter makes the sorter re-evaluate the now empty model.
        if (searchWorker != null) searchWorker.cancel(true);
        matches = null;
        tableModel.clear();
        sorter.setRowFilter(searchFilter);
        detail.setText("");
        refreshHistogram();
        updateHits();
        setButtons(true);

        log("Browse: " + queues.size() + " queue(s), time range " + describeRange(from, to));
        final int totalQueues = queues.size();
        // Trial.maxHits derives the effective hit limit from the configured one.
        final int maxHits = Trial.maxHits(cfg.maxHits);
        worker = new SwingWorker<Integer, BrowsedMessage>() {
            // Shared hit counter: the browse callback increments it on the worker thread, and it
            // is read after each queue and as the result.
            private final AtomicInteger hits = new AtomicInteger();
            // One guard per run, so "apply to all" is remembered only until this browse ends.
            private final MqAccess.DepthGuard guard = new DeepQueueGuard(from, to);

            @Override
            protected Integer doInBackground() {
                int queueNo = 0;
                // The label lets the inner queue loop break out of the whole run or continue with
                // the next manager.
                qmgrs:
                for (var e : byQmgr.entrySet()) {
                    AppConfig.QmgrDef qd = e.getKey();
                    if (isCancelled()) break;
                    setStatusLater("Connecting to " + qd.name() + " (" + qd.host() + ":" + qd.port()
                            + ", " + qd.channel() + ") …");
                    MQQueueManager qm = null;
                    try {
                        qm = mq.connect(qd);
                        for (String queueName : e.getValue()) {
                            if (isCancelled()) break qmgrs;
                            queueNo++;
                            final int qnum = queueNo;
                            // Hits before this queue, subtracted afterwards to log the hits per
                            // queue.
                            int hitsBefore = hits.get();
                            setStatusLater("Browse " + qd.name() + " › " + queueName
                                    + "  (queue " + qnum + "/" + totalQueues + ")");
                            try {
                                long t0 = System.nanoTime();
                                MqAccess.BrowseResult r = mq.browse(qm, qd, queueName, from, to,
                                        cfg.earlyStopAfter, cfg.confirmDepthOver, guard, msg -> {
                                            publish(msg);
                                            return hits.incrementAndGet() < maxHits;
                                        }, () -> isCancelled(), (scanned, depth, q) ->
                                                SwingUtilities.invokeLater(() -> {
                                                    progress.setIndeterminate(depth <= 0);
                                                    progress.setMaximum(Math.max(1, depth));
                                                    progress.setValue(Math.min(scanned, Math.max(1, depth)));
                                                    progress.setString(qnum + "/" + totalQueues + "  ·  "
                                                            + String.format("%,d", scanned)
                                                            + (depth > 0 ? String.format(" / %,d", depth) : "") + " read");
                                                }));
                                logLater(describeResult(qd, queueName, r, hits.get() - hitsBefore,
                                        System.nanoTime() - t0));
                            } catch (CancellationException c) {
                                break qmgrs; // Abbruch beendet den gesamten Lauf
                            } catch (Exception ex) {
                                logLater(qd.name() + " › " + queueName + ": ERROR – " + MqAccess.describe(ex));
                                // MQRC 2009 = Verbindung weg → Queue-Manager ueberspringen
                                if (MqAccess.describe(ex).startsWith("MQRC 2009")) continue qmgrs;
                            }
                            // The limit is checked after each queue. Reaching it logs why (a Lite
                            // limit or ui.maxHits) and ends the whole run.
                            if (hits.get() >= maxHits) {
                                logLater(Trial.isLite()
                                        ? "Lite edition: limited to " + maxHits + " messages per browse"
                                        + " – full version: https://shop.example/#products"
                                        : "Hit limit of " + maxHits + " reached (ui.maxHits) – browse stopped.");
                                break qmgrs;
                            }
                        }
                    } catch (CancellationException c) {
                        logLater(qd.name() + ": login cancelled");
                        break;
                    } catch (Exception ex) {
                        logLater(qd.name() + ": connection failed – " + MqAccess.describe(ex));
                    } finally {
                        // Runs for every manager, including when connect threw and qm is still
                        // null.
                        MqAccess.disconnect(qm);
                    }
                }
                return hits.get();
            }

            @Override
            protected void process(List<BrowsedMessage> chunks) {
                // Chunks arrive on the event thread. The first row is selected only when the first
                // messages appear, so a selection the user made later is kept.
                // After a cancel, done() has already run and a new browse may own the table, so
                // chunks still published by this worker are dropped.
                if (isCancelled()) return;
                boolean wasEmpty = tableModel.getRowCount() == 0;
                tableModel.addAll(chunks);
                updateHits();
                refreshHistogram();
                if (wasEmpty && table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
            }

            @Override
            protected void done() {
                setButtons(false);
                progress.setIndeterminate(false);
                refreshHistogram();
                updateHits();
                String summary = (isCancelled() ? "Cancelled. " : "Done. ") + tableModel.getRowCount() + " hits.";
                setStatus(summary);
                log(summary);
                progress.setString(isCancelled() ? "cancelled" : "done");
                // laufende Suche auf die neuen Hits anwenden
                if (!searchField.getText().isBlank() && tableModel.getRowCount() > 0) runSearch();
                else if (table.getSelectedRow() < 0 && table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
            }
        };
        worker.execute();
    }

    /**
     * Builds the per-queue log line. With 3 hits, 12,345 read, depth 50,000 and 2.4 s it gives "QM
     * › Q: 3 hits, 12,345 read of 50,000 in 2.4 s". "of depth" appears only when fewer messages
     * were read than the depth, and skipped queues report only their depth.
     */
    private String describeResult(AppConfig.QmgrDef qd, String queueName, MqAccess.BrowseResult r,
                                  int newHits, long nanos) {
        String base = qd.name() + " › " + queueName + ": ";
        if (r.skipped()) return base + "skipped (" + String.format("%,d", r.depth()) + " messages)";
        StringBuilder sb = new StringBuilder(base)
                .append(newHits).append(newHits == 1 ? " hit, " : " hits, ")
                .append(String.format("%,d", r.scanned())).append(" read");
        if (r.depth() > 0 && r.scanned() < r.depth()) sb.append(" of ").append(String.format("%,d", r.depth()));
        sb.append(String.format(" in %.1f s", nanos / 1e9));
        if (r.headerMode()) sb.append(" · header mode");
        if (r.earlyStopped()) sb.append(" · early stop: ").append(cfg.earlyStopAfter)
                .append(" consecutive messages after 'To', rest of the queue not read");
        return sb.toString();
    }

    /** Entscheidung ab confirmDepthOver; "auf alle anwenden" merkt sich READ/SKIP fuer den Lauf. */
    private final class DeepQueueGuard implements MqAccess.DepthGuard {
        /**
         * The range only chooses the advice text in the dialog. remembered holds a READ or SKIP
         * chosen with "apply to all", and CANCEL is never remembered.
         */
        private final Instant from;
        private final Instant to;
        private MqAccess.DepthDecision remembered;

        DeepQueueGuard(Instant from, Instant to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public MqAccess.DepthDecision decide(AppConfig.QmgrDef qd, String queueName, int depth) {
            // Called from the browse worker. invokeAndWait blocks it until the dialog is answered.
            // An interrupt or an exception in the dialog counts as CANCEL, and so does the initial
            // value of result.
            if (remembered != null) return remembered;
            AtomicReference<MqAccess.DepthDecision> result = new AtomicReference<>(MqAccess.DepthDecision.CANCEL);
            // Dialog im EDT zeigen, der Worker wartet auf die Antwort
            Runnable ask = () -> result.set(askDeepQueue(qd, queueName, depth));
            try {
                if (SwingUtilities.isEventDispatchThread()) ask.run();
                else SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return MqAccess.DepthDecision.CANCEL;
            } catch (InvocationTargetException ite) {
                return MqAccess.DepthDecision.CANCEL;
            }
            return result.get();
        }

        /**
         * The advice depends on the range: no range means full transfer, an open end means reading
         * to the end, and a closed range mentions the early stop after cfg.earlyStopAfter messages
         * past To.
         */
        private MqAccess.DepthDecision askDeepQueue(AppConfig.QmgrDef qd, String queueName, int depth) {
            StringBuilder text = new StringBuilder("<html><b>").append(queueName).append("</b> on ")
                    .append(qd.name()).append(" (").append(qd.env()).append(")<br>holds <b>")
                    .append(String.format("%,d", depth)).append("</b> messages.<br><br>");
            if (from == null && to == null) {
                text.append("Without a time range every message is transferred in full – "
                        + "this can take a long time.<br>"
                        + "Tip: with a time range the tool reads only the message headers first (much faster).");
            } else if (to == null) {
                text.append("With a time range only the message headers are read first.<br>"
                        + "Without 'To', however, the queue has to be read to the end.");
            } else {
                text.append("With a time range only the message headers are read first; reading stops<br>"
                        + "early once ").append(cfg.earlyStopAfter)
                        .append(" consecutive messages lie after 'To'.");
            }
            text.append("</html>");

            JCheckBox rememberBox = new JCheckBox("Apply to all further deep queues in this run");
            JPanel body = new JPanel(new BorderLayout(0, 10));
            body.add(new JLabel(text.toString()), BorderLayout.CENTER);
            body.add(rememberBox, BorderLayout.SOUTH);

            String[] options = {"Read", "Skip", "Cancel browse"};
            int choice = JOptionPane.showOptionDialog(MainPanel.this, body, "Very deep queue",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            // Closing the dialog gives -1, which falls into default and cancels the browse.
            MqAccess.DepthDecision d = switch (choice) {
                case 0 -> MqAccess.DepthDecision.READ;
                case 1 -> MqAccess.DepthDecision.SKIP;
                default -> MqAccess.DepthDecision.CANCEL;
            };
            if (rememberBox.isSelected() && d != MqAccess.DepthDecision.CANCEL) remembered = d;
            return d;
        }
    }

    // ---------------------------------------------------------------- Anzeige

    private EventFormatter.Options options() {
        // Snapshot of the current display settings. If the view box holds no Mode, Automatic is
        // used.
        Object view = viewBox.getSelectedItem();
        return new EventFormatter.Options(cbPretty.isSelected(), cbDecode.isSelected(), cbShorten.isSelected(),
                cfg.shortenThreshold, cfg.zone, cbUtc.isSelected(),
                view instanceof RecordFormatter.Mode m ? m : RecordFormatter.Mode.AUTO);
    }

    /**
     * Derived from options(), so it follows the UTC box and the configured zone.
     */
    private ZoneId displayZone() {
        return options().displayZone();
    }

    /**
     * Converts view rows to model rows, so the list follows the table's current sort and filter
     * order.
     */
    private List<BrowsedMessage> selectedMessages() {
        List<BrowsedMessage> out = new ArrayList<>();
        for (int row : table.getSelectedRows()) out.add(tableModel.get(table.convertRowIndexToModel(row)));
        return out;
    }

    private List<BrowsedMessage> messagesInViewOrder() {
        List<BrowsedMessage> out = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) out.add(tableModel.get(table.convertRowIndexToModel(row)));
        return out;
    }

    /**
     * Renders at most 25 of the selected messages, passing each one's view row + 1 and the visible
     * row count as its position. With 30 selected, 25 are rendered plus a "… 5 more" line. A
     * formatting error is shown inline and the rest still render. Then the view scrolls to the top
     * and search hits are highlighted.
     */
    private void showDetail() {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            detail.setText("");
            return;
        }
        EventFormatter.Options opts = options();
        StringBuilder sb = new StringBuilder();
        int shown = Math.min(rows.length, 25);
        for (int i = 0; i < shown; i++) {
            BrowsedMessage m = tableModel.get(table.convertRowIndexToModel(rows[i]));
            try {
                sb.append(EventFormatter.format(m, opts, rows[i] + 1, table.getRowCount()));
            } catch (RuntimeException e) {
                // Fehler beim Formatieren anzeigen, die uebrigen Nachrichten weiter rendern
                sb.append("Error while rendering: ").append(e).append("\n\n");
            }
        }
        if (rows.length > shown) {
            sb.append("… ").append(rows.length - shown).append(" more selected messages – 'Open in editor' shows all of them.\n");
        }
        detail.setText(sb.toString());
        detail.setCaretPosition(0);
        highlightDetail();
    }

    // ---------------------------------------------------------------- Histogramm

    private void refreshHistogram() {
        // Uses only the visible rows, so an active search narrows the histogram, along with the
        // range of the last browse.
        List<Instant> times = new ArrayList<>(table.getRowCount());
        for (BrowsedMessage m : messagesInViewOrder()) times.add(m.time());
        histogram.setData(times, lastFrom, lastTo, displayZone());
    }

    /** Klick auf einen Balken: erste Nachricht im Zeitfenster selektieren. */
    private void selectFirstIn(Instant bucketStart, Instant bucketEnd) {
        // Looks for the earliest time in the half-open window [start, end) among visible rows.
        // That need not be the first row in table order, since the sort can differ.
        int best = -1;
        Instant bestTime = null;
        for (int row = 0; row < table.getRowCount(); row++) {
            Instant t = tableModel.get(table.convertRowIndexToModel(row)).time();
            if (!t.isBefore(bucketStart) && t.isBefore(bucketEnd)
                    && (bestTime == null || t.isBefore(bestTime))) {
                best = row;
                bestTime = t;
            }
        }
        if (best >= 0) {
            table.setRowSelectionInterval(best, best);
            table.scrollRectToVisible(table.getCellRect(best, 0, true));
        }
    }

    /**
     * With an active search this shows "visible of total", e.g. "12 of 340". Otherwise it shows
     * the model count with singular or plural wording.
     */
    private void updateHits() {
        if (matches != null) {
            hitsLabel.setText(String.format("%,d of %,d", table.getRowCount(), tableModel.getRowCount()));
        } else {
            hitsLabel.setText(String.format(tableModel.getRowCount() == 1 ? "%,d hit" : "%,d hits",
                    tableModel.getRowCount()));
        }
    }

    // ---------------------------------------------------------- Suche in Nachrichten

    /** Durchsucht den formatierten Inhalt aller geladenen Nachrichten im Hintergrund. */
    private void runSearch() {
        // Empty text or an empty query clears the filter but keeps the field. An invalid regex
        // shows a dialog. Any earlier search is cancelled, and the model is snapshotted so a
        // concurrent browse cannot change the list being searched.
        String text = searchField.getText().trim();
        if (text.isEmpty()) {
            clearSearch(false);
            return;
        }
        SearchQuery q;
        try {
            q = SearchQuery.parse(text, cbRegex.isSelected());
        } catch (PatternSyntaxException e) {
            JOptionPane.showMessageDialog(this, "Invalid regular expression:\n" + e.getDescription(),
                    "Search", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (q.isEmpty()) { clearSearch(false); return; }
        if (searchWorker != null) searchWorker.cancel(true);

        List<BrowsedMessage> msgs = new ArrayList<>(tableModel.all());
        if (msgs.isEmpty()) {
            searchInfo.setText("no data – browse first");
            return;
        }
        int total = msgs.size();
        // Fixed options (pretty, decode and shorten on, no UTC) make the searched text independent
        // of the current display checkboxes.
        EventFormatter.Options opts = new EventFormatter.Options(true, true, true, cfg.shortenThreshold, cfg.zone, false);
        searchInfo.setText("searching …");
        setStatus("Searching for '" + text + "' in " + total + " message(s) …");
        progress.setIndeterminate(false);
        progress.setMaximum(total);
        progress.setValue(0);

        searchWorker = new SwingWorker<Set<BrowsedMessage>, Void>() {
            @Override
            protected Set<BrowsedMessage> doInBackground() {
                Set<BrowsedMessage> out = ConcurrentHashMap.newKeySet();
                AtomicInteger done = new AtomicInteger();
                // Messages are searched in parallel. Progress is posted every 25 messages and at
                // the last one, so the event thread is not flooded.
                msgs.parallelStream().forEach(m -> {
                    if (isCancelled()) return;
                    if (q.matches(m.searchText(mm -> buildSearchText(mm, opts)))) out.add(m);
                    int d = done.incrementAndGet();
                    if (d % 25 == 0 || d == total) {
                        SwingUtilities.invokeLater(() -> {
                            progress.setValue(d);
                            progress.setString("Search " + d + " / " + total);
                        });
                    }
                });
                return out;
            }

            @Override
            protected void done() {
                // A cancelled search changes nothing, so the previous filter stays until a newer
                // search or clearSearch replaces it.
                if (isCancelled()) return;
                try {
                    // matches is assigned before the filter is set again, so the sorter re-filters
                    // with the new set.
                    matches = get();
                } catch (Exception e) {
                    setStatus("Search failed: " + e);
                    return;
                }
                activeQuery = q;
                sorter.setRowFilter(searchFilter);
                updateHits();
                refreshHistogram();
                int shown = table.getRowCount();
                searchInfo.setText(shown == 0 ? "no match" : shown + " of " + total);
                searchInfo.setForeground(shown == 0 ? new Color(0xC0392B) : new Color(0x1E7A5A));
                progress.setString("Search done");
                setStatus("Search '" + text + "': " + shown + " of " + total + " message(s).");
                log("Search '" + text + "'" + (cbRegex.isSelected() ? " (regex)" : "") + ": " + shown + " of " + total);
                // Selecting row 0 refreshes the detail through the selection listener. The
                // explicit showDetail also covers the case where row 0 was already selected.
                if (shown > 0) {
                    table.setRowSelectionInterval(0, 0);
                    table.scrollRectToVisible(table.getCellRect(0, 0, true));
                } else {
                    detail.setText("");
                }
                showDetail();
            }
        };
        searchWorker.execute();
    }

    /**
     * Durchsuchter Text = die formatierte Nachricht mit Pretty Print, Dekodierung
     * und Kuerzung. Fehler in der Formatierung duerfen die Suche nicht
     * zerlegen – Fallback auf den rohen Text.
     */
    private static String buildSearchText(BrowsedMessage m, EventFormatter.Options opts) {
        try {
            // idx 0/total 0: keine Nummerierung im durchsuchten Text
            return EventFormatter.format(m, opts, 0, 0);
        } catch (RuntimeException e) {
            // Fallback when formatting throws: the raw parsed text, or an empty string when there
            // is none.
            String t = m.parsed().text();
            return t == null ? "" : t;
        }
    }

    /** Suchfilter aufheben. withFeedback: auch das Suchfeld leeren. */
    private void clearSearch(boolean withFeedback) {
        // Remembers the first selected message, drops the filter, then selects that message at its
        // new view index, so the user stays on it once all rows show again.
        if (searchWorker != null) searchWorker.cancel(true);
        if (withFeedback) searchField.setText("");
        List<BrowsedMessage> sel = selectedMessages();
        matches = null;
        activeQuery = null;
        sorter.setRowFilter(searchFilter);
        searchInfo.setText(" ");
        updateHits();
        refreshHistogram();
        if (!sel.isEmpty()) {
            int model = tableModel.all().indexOf(sel.get(0));
            if (model >= 0) {
                int view = table.convertRowIndexToView(model);
                table.setRowSelectionInterval(view, view);
                table.scrollRectToVisible(table.getCellRect(view, 0, true));
            }
        }
        showDetail();
    }

    /** Markiert alle Suchtreffer im Nachrichtenanzeigebereich. */
    private void highlightDetail() {
        // Clears old marks first. Without an active query, only the tab title is reset. Otherwise
        // every hit in the current detail text is painted and the view jumps to the first one.
        Highlighter h = detail.getHighlighter();
        h.removeAllHighlights();
        detailHits = List.of();
        detailHitIndex = -1;
        if (activeQuery == null) {
            tabs.setTitleAt(0, "Message");
            return;
        }
        detailHits = activeQuery.find(detail.getText(), 5000);
        tabs.setTitleAt(0, detailHits.isEmpty() ? "Message" : "Message  (" + detailHits.size() + ")");
        for (int[] r : detailHits) {
            try {
                h.addHighlight(r[0], r[1], HIT_PAINTER);
            } catch (BadLocationException ignore) {
            }
        }
        if (!detailHits.isEmpty()) {
            // erster Treffer nach dem ersten "\n{\n" im Text bevorzugt
            int meta = detail.getText().indexOf("\n{\n");
            int first = 0;
            for (int i = 0; i < detailHits.size(); i++) {
                if (detailHits.get(i)[0] > meta) { first = i; break; }
            }
            detailHitIndex = first - 1;
            jumpToHit(+1);
        }
    }

    /** Springt zum naechsten/vorherigen Treffer im Nachrichtenanzeigebereich, umlaufend. */
    private void jumpToHit(int dir) {
        if (detailHits.isEmpty()) return;
        // Wraps around in both directions. With 3 hits, index 0 and dir -1 gives 2, and index 2
        // with dir +1 gives 0.
        detailHitIndex = Math.floorMod(detailHitIndex + dir, detailHits.size());
        int[] current = detailHits.get(detailHitIndex);
        Highlighter h = detail.getHighlighter();
        h.removeAllHighlights();
        for (int i = 0; i < detailHits.size(); i++) {
            int[] r = detailHits.get(i);
            try {
                h.addHighlight(r[0], r[1], i == detailHitIndex ? HIT_CURRENT : HIT_PAINTER);
            } catch (BadLocationException ignore) {
            }
        }
        try {
            // Scrolls the hit into view with 80 px of context above and below, and x set to 0
            // keeps the left edge visible.
            Rectangle2D rect = detail.modelToView2D(current[0]);
            if (rect != null) {
                Rectangle r = rect.getBounds();
                r.grow(0, 80);
                r.x = 0;
                detail.scrollRectToVisible(r);
            }
        } catch (BadLocationException ignore) {
        }
        tabs.setSelectedIndex(0);
        tabs.setTitleAt(0, "Message  (" + (detailHitIndex + 1) + "/" + detailHits.size() + ")");
    }

    // ---------------------------------------------------------------- Export

    private void export(boolean selectionOnly) {
        // Lite mode stops here. The data is taken in view order or selection order, and the
        // default name carries a local timestamp.
        if (blockedInLite("Export")) return;
        List<BrowsedMessage> data = selectionOnly ? selectedMessages() : messagesInViewOrder();
        if (data.isEmpty()) {
            JOptionPane.showMessageDialog(this, selectionOnly ? "No rows selected." : "No hits available.");
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Text file (*.txt, *.log)", "txt", "log"));
        fc.setSelectedFile(new File("mqb_" + FILE_TS.format(LocalDateTime.now()) + ".txt"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path target = fc.getSelectedFile().toPath();
        // A chosen name without a dot gets ".txt" appended, so "report" becomes "report.txt",
        // while "report.v2" is kept as typed.
        if (!target.getFileName().toString().contains(".")) target = target.resolveSibling(target.getFileName() + ".txt");
        writeAsync(data, target, false);
    }

    private void openInEditor(List<BrowsedMessage> data) {
        if (blockedInLite("Open in editor")) return;
        if (data.isEmpty()) return;
        try {
            // The temp file is marked for deletion when the JVM exits, so the editor can still
            // read it while the program runs.
            Path tmp = Files.createTempFile("mqb_" + FILE_TS.format(LocalDateTime.now()) + "_", ".txt");
            tmp.toFile().deleteOnExit();
            writeAsync(data, tmp, true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not create a temporary file: " + e.getMessage());
        }
    }

    /**
     * Options are snapshotted on the event thread before the worker starts, since Swing components
     * are read there. The file gets a BOM and a header with the last browse's range and queues,
     * then each message numbered 1..n of data.size().
     */
    private void writeAsync(List<BrowsedMessage> data, Path target, boolean openAfter) {
        EventFormatter.Options opts = options();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setStatus("Writing " + data.size() + " message(s) to " + target + " …");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try (Writer w = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                    w.write('\uFEFF'); // UTF-8-BOM
                    w.write("# MQ Browser – created " + FIELD_FMT.format(LocalDateTime.now()) + "\n");
                    w.write("# Time range : " + describeRange(lastFrom, lastTo) + "\n");
                    w.write("# Queues     : " + lastQueuesText + "\n");
                    w.write("# Messages   : " + data.size() + "\n\n");
                    int n = 0;
                    for (BrowsedMessage m : data) w.write(EventFormatter.format(m, opts, ++n, data.size()));
                }
                return null;
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    get();
                    setStatus(data.size() + " message(s) written: " + target);
                    log("File written: " + target);
                    if (openAfter) {
                        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                            Desktop.getDesktop().open(target.toFile());
                        } else {
                            JOptionPane.showMessageDialog(MainPanel.this, "File: " + target);
                        }
                    }
                } catch (Exception e) {
                    // get() wraps writer failures in ExecutionException. The cause is unwrapped,
                    // and errors from Desktop.open land in the same dialog.
                    Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                    JOptionPane.showMessageDialog(MainPanel.this, "Writing failed: " + cause,
                            "Export", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // ---------------------------------------------------------------- Zeit-Helfer

    private Instant parseField(String text, boolean endOfDayForDates) {
        // Returns null for blank text. Date-time patterns are tried before date-only ones, all
        // read in fieldZone. A bare date gives the start of the day, or 23:59:59 when
        // endOfDayForDates is set. Text that fits no pattern throws a DateTimeParseException
        // carrying that text.
        String t = text.trim();
        if (t.isEmpty()) return null;
        String[] datetimePatterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SS", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm"};
        for (String p : datetimePatterns) {
            try {
                return LocalDateTime.parse(t, DateTimeFormatter.ofPattern(p)).atZone(fieldZone).toInstant();
            } catch (DateTimeParseException ignore) {
            }
        }
        String[] datePatterns = {"dd.MM.yyyy", "yyyy-MM-dd"};
        for (String p : datePatterns) {
            try {
                LocalDate d = LocalDate.parse(t, DateTimeFormatter.ofPattern(p));
                return (endOfDayForDates ? d.atTime(23, 59, 59).atZone(fieldZone) : d.atStartOfDay(fieldZone)).toInstant();
            } catch (DateTimeParseException ignore) {
            }
        }
        throw new DateTimeParseException("unknown format", t, 0);
    }

    /** Wenn "UTC" umgeschaltet wird, bestehende Zeitangaben in die neue Zone umrechnen. */
    private void switchFieldZone() {
        // Each field is parsed with the old fieldZone and rewritten in the new display zone. In a
        // zone at UTC+2, 10:00 becomes 08:00 UTC. A bare date in To is read as the end of its day,
        // as the browse reads it. Unreadable or empty fields stay untouched.
        // fieldZone changes only after both fields are converted.
        ZoneId newZone = displayZone();
        for (JTextField f : new JTextField[]{fromField, toField}) {
            try {
                Instant i = parseField(f.getText(), f == toField);
                if (i != null) f.setText(FIELD_FMT.format(i.atZone(newZone)));
            } catch (DateTimeParseException ignore) {
            }
        }
        fieldZone = newZone;
    }

    private void updateZoneLabel() {
        zoneLabel.setText("Input/display in " + (cbUtc.isSelected() ? "UTC" : cfg.zone.getId()) + " · empty = open");
    }

    /**
     * Open ends are written as "start" and "now", and the zone name is appended.
     */
    private String describeRange(Instant from, Instant to) {
        DateTimeFormatter f = FIELD_FMT.withZone(displayZone());
        return (from == null ? "start" : f.format(from)) + " – " + (to == null ? "now" : f.format(to))
                + " (" + (cbUtc.isSelected() ? "UTC" : cfg.zone.getId()) + ")";
    }

    // ---------------------------------------------------------------- Status/Log

    private void setButtons(boolean running) {
        // Browse and Load share one worker field, so both are disabled together while any load or
        // browse runs.
        btnBrowse.setEnabled(!running);
        btnLoadQueues.setEnabled(!running);
        btnCancel.setEnabled(running);
    }

    private void setStatus(String text) {
        status.setText(text);
    }

    private void setStatusLater(String text) {
        SwingUtilities.invokeLater(() -> setStatus(text));
    }

    /**
     * Must run on the event thread; workers use logLater. Lines containing "ERROR" or "failed" are
     * also copied to the status bar.
     */
    private void log(String text) {
        logArea.append(DateTimeFormatter.ofPattern("HH:mm:ss").format(LocalDateTime.now()) + "  " + text + "\n");
        logArea.setCaretPosition(logArea.getDocument().getLength());
        if (text.contains("ERROR") || text.contains("failed")) status.setText(text);
    }

    private void logLater(String text) {
        SwingUtilities.invokeLater(() -> log(text));
    }

    // ---------------------------------------------------------------- Logins (im Speicher)

    @Override
    public MqAccess.Credentials credentials(AppConfig.QmgrDef qd) {
        // User precedence: the configured user, then the session's last typed user, then the
        // configured default. A cached password for that user is returned without a dialog.
        // Otherwise the dialog runs on the event thread while a worker caller waits. A cancelled
        // dialog throws CancellationException, which both workers handle as "login cancelled".
        String user = !qd.user().isBlank() ? qd.user() : (sessionUser != null ? sessionUser : cfg.defaultUser);
        synchronized (passwords) {
            if (user != null && passwords.containsKey(user)) {
                return new MqAccess.Credentials(user, passwords.get(user));
            }
        }
        AtomicReference<MqAccess.Credentials> result = new AtomicReference<>();
        Runnable ask = () -> result.set(askCredentials(qd, user));
        if (SwingUtilities.isEventDispatchThread()) ask.run();
        else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("interrupted");
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        MqAccess.Credentials c = result.get();
        if (c == null) throw new CancellationException("login cancelled");
        // The password is cached under the user actually entered, which may differ from the
        // suggested one.
        synchronized (passwords) {
            passwords.put(c.user(), c.password());
        }
        if (qd.user().isBlank()) sessionUser = c.user();
        return c;
    }

    /**
     * Drops the cached password so the next credentials() call asks again, and logs this from any
     * thread.
     */
    @Override
    public void invalidate(String user) {
        synchronized (passwords) {
            passwords.remove(user);
        }
        logLater("Login for user '" + user + "' rejected – the password will be asked for again on the next attempt.");
    }

    /**
     * Asks for a TLS password on the event thread, blocking a worker caller. Unlike credentials(),
     * nothing is cached here, and null is returned on cancel.
     */
    @Override
    public char[] storePassword(AppConfig.QmgrDef qd, String kind, String path) {
        AtomicReference<char[]> result = new AtomicReference<>();
        Runnable ask = () -> {
            JPasswordField pf = new JPasswordField(22);
            JPanel body = new JPanel(new BorderLayout(0, 6));
            body.add(new JLabel("<html>Password of the TLS " + kind + " for <b>" + qd.name() + "</b> (" + qd.env()
                    + ")<br>" + path + "</html>"), BorderLayout.NORTH);
            body.add(pf, BorderLayout.CENTER);
            JLabel note = new JLabel("Kept in memory for this session only.");
            note.setForeground(Color.GRAY);
            body.add(note, BorderLayout.SOUTH);
            // Focus is requested once the field is shown, through invokeLater, so it lands on the
            // password field after the dialog has set its initial focus.
            pf.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent e) {
                    SwingUtilities.invokeLater(pf::requestFocusInWindow);
                }

                public void ancestorRemoved(AncestorEvent e) {
                }

                public void ancestorMoved(AncestorEvent e) {
                }
            });
            int ok = JOptionPane.showConfirmDialog(MainPanel.this, body, "TLS " + kind,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            result.set(ok == JOptionPane.OK_OPTION ? pf.getPassword() : null);
        };
        if (SwingUtilities.isEventDispatchThread()) ask.run();
        else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException("interrupted");
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return result.get();
    }

    /**
     * The user field is prefilled with the suggested user or else the OS user name. The note
     * mentions rejection when promptAuth is off. Returns null on cancel, and the user name comes
     * back trimmed.
     */
    private MqAccess.Credentials askCredentials(AppConfig.QmgrDef qd, String suggestedUser) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        p.add(new JLabel("<html>Log in to <b>" + qd.name() + "</b> (" + qd.env() + ")<br>"
                + qd.host() + ":" + qd.port() + " · Channel " + qd.channel() + "</html>"), c);
        c.gridwidth = 1;
        c.gridy = 1;
        p.add(new JLabel("User:"), c);
        JTextField userField = new JTextField(suggestedUser != null && !suggestedUser.isBlank()
                ? suggestedUser : System.getProperty("user.name", ""), 18);
        c.gridx = 1;
        p.add(userField, c);
        c.gridx = 0;
        c.gridy = 2;
        p.add(new JLabel("Password:"), c);
        JPasswordField pwField = new JPasswordField(18);
        c.gridx = 1;
        p.add(pwField, c);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        JLabel note = new JLabel(qd.promptAuth()
                ? "Kept in memory for this session only."
                : "<html>Connecting without credentials was rejected (MQRC 2035).<br>"
                + "Kept in memory for this session only.</html>");
        note.setForeground(Color.GRAY);
        p.add(note, c);

        // Focus moves to the password field once the dialog shows, since the user is usually
        // prefilled.
        pwField.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent e) {
                SwingUtilities.invokeLater(pwField::requestFocusInWindow);
            }

            public void ancestorRemoved(AncestorEvent e) {
            }

            public void ancestorMoved(AncestorEvent e) {
            }
        });

        int ok = JOptionPane.showConfirmDialog(this, p, "MQ login", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return null;
        return new MqAccess.Credentials(userField.getText().trim(), pwField.getPassword());
    }

    // ---------------------------------------------------------------- öffentliche Helfer

    /** "Browse"-Button, für den Hauptfenster-Standardbutton. */
    public JButton defaultButton() {
        return btnBrowse;
    }

    /** Für Vorschau/Screenshots: Nachrichtenansicht auswählen. */
    public void viewForPreview(int viewIndex) {
        viewBox.setSelectedIndex(viewIndex);
    }

    /** Für Vorschau/Screenshots: Systemqueues ein- oder ausblenden. */
    public void systemForPreview(boolean show) {
        // setSelected fires no ActionEvent, so the box's listeners are called by hand to trigger
        // the same filtering and loading as a click.
        cbSystem.setSelected(show);
        for (ActionListener l : cbSystem.getActionListeners()) {
            l.actionPerformed(new ActionEvent(cbSystem, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    /** Für Vorschau/Screenshots: gespeicherte Route wählen. */
    public void routeForPreview(int index) {
        routeBox.setSelectedIndex(index);
    }

    /** Für Vorschau/Screenshots: Suchfilter direkt setzen. */
    public void searchForPreview(String text) {
        searchField.setText(text);
        runSearch();
    }

    /**
     * Für Vorschau ohne MQ: Queues ohne Nachladen anzeigen und Nachrichten
     * einspielen, als haette ein Browse sie geliefert.
     */
    public void injectForPreview(List<BrowsedMessage> messages, List<QueueRef> queues) {
        // Appends the queues without discovery and selects the first environment, which cascades
        // to selecting its managers and filtering. Messages go straight into the model, and the
        // first row is selected.
        allQueues.addAll(queues);
        if (envList.getModel().getSize() > 0) envList.setSelectedIndex(0);
        applyQueueFilter();
        tableModel.addAll(messages);
        updateHits();
        refreshHistogram();
        if (table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
    }
}
