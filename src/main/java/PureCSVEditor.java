/*
 * A Swing table editor for comma-separated files that are read and written in the MS932 charset.
 * Files can arrive through the open dialog, a drop onto the window, the recent-files menu or the
 * first command-line argument; each of these paths checks isCsvFile. Then loadCSVAsync parses the
 * file in a SwingWorker and hands the padded rows to the shared DefaultTableModel on the event
 * thread. Find, replace, copy and column fitting all act on that one model through the JTable and
 * its row sorter, mapping view indexes to model indexes where sorting or moved columns could make
 * them differ. Saving writes the model back with quoting that parseCsvLine reads again, and every
 * model change rebuilds the row-number header.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * MS932 で読み書きする CSV エディタ。
 */
public class PureCSVEditor extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Displays tableModel through rowSorter, so its row and column indexes are view positions,
     * which can differ from model positions after sorting or column dragging.
     */
    private JTable table;
    /**
     * The single data store: loading replaces its contents, and saving, replace-all and copy read
     * from it directly in model order.
     */
    private DefaultTableModel tableModel;
    /**
     * Sorts rows when a header is clicked; it is re-pointed at the model after each load so that
     * earlier sort keys are dropped.
     */
    private TableRowSorter<DefaultTableModel> rowSorter; 
    private JLabel statusLabel;
    /**
     * The file that a plain save writes to; null means no file is open, which sends saveFile and
     * confirmClose to the save-as path.
     */
    private File currentFile;

    // 行番号（行ヘッダ）を表示するためのスクロールペイン管理用
    private JScrollPane scrollPane;

    // 最近使ったファイルの履歴を保持
    private final Set<File> recentFiles = new LinkedHashSet<>();
    /**
     * Rebuilt from recentFiles by updateRecentFilesMenu every time the set changes.
     */
    private JMenu recentFilesMenu;

    /**
     * Builds the frame, then the menus and table, then the drop target; initUI must run before
     * anything touches table, tableModel or statusLabel.
     */
    public PureCSVEditor() {
        setTitle("PureCSV Editor");
        setSize(950, 650);
        // Closing the window does nothing by itself, so the listener below can send it through
        // exitApplication, where the user may save first or cancel.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); 
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exitApplication();
            }
        });
        setLocationRelativeTo(null);

        initUI();
        initDropTarget();
    }

    /**
     * Builds the menus, the table with its sorter and row header, the status bar and the
     * window-wide key bindings; the menu items and the root-pane bindings call the same methods.
     */
    @SuppressWarnings("serial")
    private void initUI() {
        JMenuBar menuBar = new JMenuBar();

        // --- ファイルメニュー ---
        JMenu fileMenu = new JMenu("ファイル");
        JMenuItem openItem = new JMenuItem("開く...");
        openItem.addActionListener(e -> openFileDialog());

        JMenuItem closeItem = new JMenuItem("ファイルを閉じる");
        closeItem.addActionListener(e -> closeFile());

        JMenuItem saveItem = new JMenuItem("上書き保存");
        saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        saveItem.addActionListener(e -> saveFile());

        JMenuItem saveAsItem = new JMenuItem("名前を付けて保存...");
        saveAsItem.addActionListener(e -> saveAsFile());

        JMenuItem exitItem = new JMenuItem("終了");
        exitItem.addActionListener(e -> exitApplication());

        recentFilesMenu = new JMenu("最近使ったファイル");
        updateRecentFilesMenu();

        fileMenu.add(openItem);
        fileMenu.add(closeItem);
        fileMenu.add(recentFilesMenu);
        fileMenu.addSeparator();
        fileMenu.add(saveItem);
        fileMenu.add(saveAsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);

        // --- 編集メニュー ---
        JMenu editMenu = new JMenu("編集");
        
        JMenuItem findItem = new JMenuItem("検索...");
        findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
        findItem.addActionListener(e -> showFindDialog());

        JMenuItem replaceItem = new JMenuItem("置換...");
        replaceItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
        replaceItem.addActionListener(e -> showReplaceDialog());

        JMenuItem fitColItem = new JMenuItem("この列の幅を自動調整");
        fitColItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        fitColItem.addActionListener(e -> {
            // getSelectedColumn is a view index, and autoFitColumnWidth expects a view index; the
            // model index is used only for the column number shown in the status text.
            int col = table.getSelectedColumn();
            if (col != -1) {
                int modelCol = table.convertColumnIndexToModel(col);
                autoFitColumnWidth(col);
                statusLabel.setText(" 列 " + (modelCol + 1) + " の幅を自動調整しました");
            } else {
                JOptionPane.showMessageDialog(this, "調整する列（セル）を選択してください。", "情報", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JMenuItem fitAllColItem = new JMenuItem("すべての列幅を自動調整");
        fitAllColItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
        fitAllColItem.addActionListener(e -> autoFitAllColumns());

        editMenu.add(findItem);
        editMenu.add(replaceItem);
        editMenu.addSeparator();
        editMenu.add(fitColItem);
        editMenu.add(fitAllColItem);

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        setJMenuBar(menuBar);

        // --- テーブルモデルと行ソーターの設定 ---
        tableModel = new DefaultTableModel();
        // Every column reports String, so the sorter and the renderers treat all cells as text,
        // and numbers sort by their characters rather than by their value.
        table = new JTable(tableModel) {
            @Override
            public Class<?> getColumnClass(int column) {
                return String.class;
            }
        };
        // With automatic resizing off, the preferred widths set by autoFitColumnWidth are kept,
        // and wide tables scroll horizontally instead of being squeezed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // マニュアル調整
        table.setCellSelectionEnabled(true);

        // ソート機能（ヘッダのクリック時）
        rowSorter = new TableRowSorter<>(tableModel);
        table.setRowSorter(rowSorter);

        // テーブルの内容が変化したら行ヘッダも再計算・更新
        tableModel.addTableModelListener(e -> updateRowHeader());

        // Ctrl+C クリップボードコピー
        KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
        // Binding Ctrl+C on the focused table replaces the table's own copy action for that key
        // with the tab-separated copy below.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(copyKey, "ExcelCopy");
        table.getActionMap().put("ExcelCopy", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copySelectionToClipboard();
            }
        });

        // テーブルを行ヘッダ付きスクロールペインに配置
        scrollPane = new JScrollPane(table, 
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Must come after scrollPane is created, because updateRowHeader installs the header into
        // it; at this point the header has zero rows.
        updateRowHeader(); // 初期の行ヘッダ適用

        statusLabel = new JLabel(" CSVファイルをここにドラッグ＆ドロップするか、「開く」から選択してください");
        statusLabel.setBorder(BorderFactory.createEtchedBorder());
        add(scrollPane, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);

        // --- ショートカットキー登録 ---
        JRootPane rootPane = this.getRootPane();
        // These bindings sit on the root pane with WHEN_IN_FOCUSED_WINDOW, so the shortcuts reach
        // the same actions as the menu accelerators from any component in the window.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "QuickSave");
        rootPane.getActionMap().put("QuickSave", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { saveFile(); }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), "QuickFind");
        rootPane.getActionMap().put("QuickFind", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { showFindDialog(); }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK), "QuickReplace");
        rootPane.getActionMap().put("QuickReplace", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { showReplaceDialog(); }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), "QuickFitCol");
        rootPane.getActionMap().put("QuickFitCol", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                int col = table.getSelectedColumn();
                if (col != -1) {
                    int modelCol = table.convertColumnIndexToModel(col);
                    autoFitColumnWidth(col);
                    statusLabel.setText(" 列 " + (modelCol + 1) + " の幅を自動調整しました");
                } else {
                    JOptionPane.showMessageDialog(PureCSVEditor.this, "調整する列（セル）を選択してください。", "情報", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK | InputEvent.ALT_MASK), "QuickFitAll");
        rootPane.getActionMap().put("QuickFitAll", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { autoFitAllColumns(); }
        });
    }

    /**
     * 左端へ行番号を表示する行ヘッダを更新する
     */
    private void updateRowHeader() {
        // rowCount is copied into a final local when the header is built, so this header keeps
        // showing that many numbers until the next rebuild.
        final int rowCount = tableModel.getRowCount();
        ListModel<String> lm = new AbstractListModel<String>() {
            @Override
            public int getSize() { return rowCount; }
            @Override
            public String getElementAt(int index) { return String.valueOf(index + 1); }
        };

        JList<String> rowHeader = new JList<>(lm);
        rowHeader.setFixedCellWidth(50);

        rowHeader.setCellRenderer(new ListCellRenderer<String>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = new JLabel(value, SwingConstants.CENTER);
                label.setOpaque(true);
                label.setBackground(UIManager.getColor("TableHeader.background"));
                label.setForeground(UIManager.getColor("TableHeader.foreground"));
                label.setFont(table.getFont());
                label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, UIManager.getColor("Table.gridColor")));
                // Each label is given the table's row height so that the numbers line up with the
                // table rows; 20 is used only if the table reports a height of zero or less.
                int rowHeight = table.getRowHeight();
                if (rowHeight <= 0) rowHeight = 20;
                label.setPreferredSize(new Dimension(50, rowHeight));
                return label;
            }
        });
        scrollPane.setRowHeaderView(rowHeader);
    }

    /**
     * Takes a view column index and sets its preferred width to the widest of the header and the
     * cells it samples, plus 20 pixels of padding; for example, a header 40 wide and a widest cell
     * 95 wide give 115. An index past the last column is ignored.
     */
    private void autoFitColumnWidth(int columnIndex) {
        if (table.getColumnCount() <= columnIndex) return;
        TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);
        int maxWidth = 0;

        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
        if (headerRenderer == null) headerRenderer = table.getTableHeader().getDefaultRenderer();
        // Row -1 asks the header renderer for the header cell, so the column is never narrower
        // than its title even when the table is empty.
        Component headerComp = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, columnIndex);
        maxWidth = Math.max(maxWidth, headerComp.getPreferredSize().width);

        // 先頭 1000 行までを見て幅を決める
        int checkRows = Math.min(table.getRowCount(), 1000);
        for (int row = 0; row < checkRows; row++) {
            TableCellRenderer cellRenderer = table.getCellRenderer(row, columnIndex);
            // prepareRenderer fills the renderer with that cell's value and font, so the preferred
            // width measures the real text.
            Component c = table.prepareRenderer(cellRenderer, row, columnIndex);
            maxWidth = Math.max(maxWidth, c.getPreferredSize().width);
        }
        tableColumn.setPreferredWidth(maxWidth + 20);
    }

    /**
     * Fits each view column in turn from left to right; on a table with no columns it only updates
     * the status text.
     */
    private void autoFitAllColumns() {
        for (int i = 0; i < table.getColumnCount(); i++) {
            autoFitColumnWidth(i);
        }
        statusLabel.setText(" すべての列幅を自動調整しました");
    }

    private void initDropTarget() {
        // The drop target covers the whole frame and accepts only copy drops of file lists; other
        // data is refused while it is still being dragged.
        new DropTarget(this, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) dtde.acceptDrag(DnDConstants.ACTION_COPY);
                else dtde.rejectDrag();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    Transferable transferable = dtde.getTransferable();
                    if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        List<File> fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        if (!fileList.isEmpty()) {
                            // Only the first of several dropped files is opened.
                            File targetFile = fileList.get(0);
                            if (!isCsvFile(targetFile)) {
                                JOptionPane.showMessageDialog(PureCSVEditor.this, "このエディタで開けるのは「.csv」ファイルのみです。\n（誤操作防止のため他のファイルは開けません）", "安全ガード", JOptionPane.WARNING_MESSAGE);
                                dtde.dropComplete(false);
                                return;
                            }
                            // The drop is reported as complete even when the user cancels at the
                            // save prompt; in that case the current table is left as it was.
                            if (confirmClose()) loadCSVAsync(targetFile);
                            dtde.dropComplete(true);
                        } else dtde.dropComplete(false);
                    } else dtde.dropComplete(false);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(PureCSVEditor.this, "ファイルのドロップ処理に失敗しました:\n" + ex.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
                    dtde.dropComplete(false);
                }
            }
        }, true);
    }

    /**
     * Judges only by the name: the check ignores case, so "DATA.CSV" passes, and the file's
     * contents are not examined.
     */
    private boolean isCsvFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".csv");
    }

    /**
     * Reads and parses on a background thread, then updates the model, currentFile, the recent
     * list and the title on the event thread in done(). The caller is expected to have already
     * passed isCsvFile and, where needed, confirmClose.
     */
    void loadCSVAsync(final File file) {
        statusLabel.setText(" 読み込み中... (" + file.getName() + ")");
        
        // 非同期スレッドでCSVを読み込み
        SwingWorker<CsvDataResult, Void> worker = new SwingWorker<CsvDataResult, Void>() {
            @Override
            protected CsvDataResult doInBackground() throws Exception {
                List<String[]> rows = new ArrayList<>();
                int maxCols = 0;
                // MS932 で読み込み
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("MS932")))) {
                    // Example: the physical lines a,"x and y",b have one quote each, so they join
                    // into a,"x\ny",b, which has two quotes and parses to the fields a, x\ny and
                    // b. A doubled quote adds two to the count, so it never changes the parity.
                    String line, next;
                    // While a quote is left open, the next line belongs to the same record.
                    while ((line = br.readLine()) != null) {
                        while (line.chars().filter(ch -> ch == '"').count() % 2 != 0 && (next = br.readLine()) != null) line += "\n" + next;
                        // カンマ分割時、ダブルクォートで囲まれたカンマ内を考慮するシンプルなCSVパーサ
                        String[] cols = parseCsvLine(line);
                        // Each entry is one record, which can span several physical lines, and
                        // maxCols tracks the widest record so that every row can be padded to it.
                        rows.add(cols);
                        if (cols.length > maxCols) maxCols = cols.length;
                    }
                }

                Vector<String> columnNames = new Vector<>();
                for (int i = 0; i < maxCols; i++) {
                    columnNames.add("列 " + (i + 1));
                }

                Vector<Vector<String>> data = new Vector<>();
                for (String[] row : rows) {
                    Vector<String> rowVector = new Vector<>();
                    for (int i = 0; i < maxCols; i++) {
                        // Shorter records are padded with empty strings, so every model row has
                        // maxCols cells; an empty file gives zero rows and zero columns.
                        if (i < row.length) rowVector.add(row[i]);
                        else rowVector.add("");
                    }
                    data.add(rowVector);
                }
                return new CsvDataResult(data, columnNames, rows.size());
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an exception,
                    // which is why the message shown below prefers the cause's text.
                    CsvDataResult result = get();
                    // Replacing the data vector fires a structure change, which also rebuilds the
                    // row header through the model listener.
                    tableModel.setDataVector(result.data, result.columnNames);
                    rowSorter.setModel(tableModel); // ソーターをリセット
                    // currentFile changes only after a successful load, so a failed read leaves
                    // the previous file and title in place.
                    currentFile = file;
                    addRecentFile(file);
                    statusLabel.setText(" 読み込み完了: " + file.getName() + " (" + result.rowCount + "行)");
                    setTitle("PureCSV Editor - " + file.getName());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(PureCSVEditor.this, "ファイルの読み込みに失敗しました:\n" + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()), "エラー", JOptionPane.ERROR_MESSAGE);
                    statusLabel.setText(" 読み込みに失敗しました");
                }
            }
        };
        worker.execute();
    }

    /**
     * Carries the padded rows, the generated column titles and the record count from the worker
     * thread to done().
     */
    private static class CsvDataResult {
        Vector<Vector<String>> data;
        Vector<String> columnNames;
        int rowCount;
        public CsvDataResult(Vector<Vector<String>> data, Vector<String> columnNames, int rowCount) {
            this.data = data;
            this.columnNames = columnNames;
            this.rowCount = rowCount;
        }
    }

    /**
     * ダブルクォートを考慮した簡易CSVパース
     */
    private String[] parseCsvLine(String line) {
        // Example: 1,"a,b","say ""hi""" gives the fields 1, a,b and say "hi". A trailing comma
        // adds an empty last field, and an empty line gives one empty field. Spaces are kept as
        // they are.
        List<String> tokens = new ArrayList<>();
        boolean inQuotes = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A doubled quote "" inside a quoted field stands for one quote; any other quote
            // toggles quoting.
            if (c == '\"' && inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '\"') {
                sb.append(c);
                i++;
            } else if (c == '\"') {
                // A quote is dropped from the text wherever it appears, so ab"c outside quotes
                // becomes abc, and the quote starts quoted mode.
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                tokens.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The text after the last comma is always added, so the result has at least one element.
        tokens.add(sb.toString());
        return tokens.toArray(new String[0]);
    }

    // --- 「検索」ダイアログ ---
    @SuppressWarnings("serial")
	private void showFindDialog() {
        // The dialog is modeless, so the user can keep editing while it is open; each click
        // continues from the current selection because findNext starts from there.
        if (tableModel.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "検索するデータがありません。", "情報", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JDialog dialog = new JDialog(this, "検索", false);
        dialog.setLayout(new FlowLayout());
        dialog.setSize(320, 110);
        dialog.setLocationRelativeTo(this);

        JTextField searchField = new JTextField(15);
        JButton findButton = new JButton("次を検索");
        findButton.addActionListener(e -> {
            String keyword = searchField.getText();
            if (keyword.isEmpty()) return;
            boolean found = findNext(keyword);
            if (!found) {
                JOptionPane.showMessageDialog(dialog, "これ以上見つかりませんでした。", "検索", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        dialog.add(new JLabel("検索文字列:"));
        dialog.add(searchField);
        dialog.add(findButton);
        dialog.setVisible(true);
    }

    /**
     * Searches cell text in view order, left to right and then downward, starting at the cell
     * after the top-left selected cell, and selects and scrolls to the first cell containing the
     * keyword. The match is case-sensitive.
     */
    private boolean findNext(String keyword) {
        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        if (rowCount == 0 || colCount == 0) return false;

        int startRow = table.getSelectedRow();
        int startCol = table.getSelectedColumn();

        // With no selection the search starts at the first cell; otherwise it steps one column
        // right, wrapping to the start of the next row at the last column.
        if (startRow == -1) {
            startRow = 0;
            startCol = 0;
        } else {
            startCol++;
            if (startCol >= colCount) {
                startCol = 0;
                startRow++;
            }
        }

        // The second pass restarts at the first cell, so cells before the starting point are also
        // searched; for example, in a 3×2 table with (1,1) selected, the first pass checks only
        // row 2, and the second pass covers the whole table.
        for (int loop = 0; loop < 2; loop++) { // ループ検索
            for (int r = startRow; r < rowCount; r++) {
                int cStart = (r == startRow) ? startCol : 0;
                for (int c = cStart; c < colCount; c++) {
                    Object val = table.getValueAt(r, c);
                    if (val != null && val.toString().contains(keyword)) {
                        table.setRowSelectionInterval(r, r);
                        table.setColumnSelectionInterval(c, c);
                        table.scrollRectToVisible(table.getCellRect(r, c, true));
                        // The reported row and column are view positions, counted from 1.
                        statusLabel.setText(" 検索ヒット: 行 " + (r + 1) + ", 列 " + (c + 1));
                        return true;
                    }
                }
            }
            startRow = 0;
            startCol = 0;
        }
        return false;
    }

    // --- 「置換」ダイアログ ---
    @SuppressWarnings("serial")
	private void showReplaceDialog() {
        // "Replace next" goes through findNext and so follows the view order and the selection.
        // "Replace all" walks the model directly, so sorting does not affect which cells are
        // changed.
        if (tableModel.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "置換するデータがありません。", "情報", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JDialog dialog = new JDialog(this, "置換", false);
        dialog.setLayout(new GridLayout(4, 2, 5, 5));
        dialog.setSize(350, 160);
        dialog.setLocationRelativeTo(this);

        JTextField findField = new JTextField(15);
        JTextField replaceField = new JTextField(15);
        JButton replaceNextButton = new JButton("次を置換");
        JButton replaceAllButton = new JButton("すべて置換");

        replaceNextButton.addActionListener(e -> {
            String target = findField.getText();
            String replacement = replaceField.getText();
            if (target.isEmpty()) return;

            if (findNext(target)) {
                // findNext just selected the hit, so the selection gives its view position; both
                // indexes map back to the model because rows may be sorted and columns moved.
                int r = table.getSelectedRow();
                int c = table.getSelectedColumn();
                int modelRow = table.convertRowIndexToModel(r);
                int modelCol = table.convertColumnIndexToModel(c);
                Object val = tableModel.getValueAt(modelRow, modelCol);
                // String.replace changes every occurrence inside the found cell, not only the
                // first one.
                tableModel.setValueAt(val.toString().replace(target, replacement), modelRow, modelCol);
                statusLabel.setText(" 置換しました");
            } else {
                JOptionPane.showMessageDialog(dialog, "一致する文字列が見つかりませんでした。", "置換", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        replaceAllButton.addActionListener(e -> {
            String target = findField.getText();
            String replacement = replaceField.getText();
            if (target.isEmpty()) return;

            int count = 0;
            // Model coordinates are used here, so hidden ordering from the sorter or from moved
            // columns does not matter.
            int rowCount = tableModel.getRowCount();
            int colCount = tableModel.getColumnCount();
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < colCount; c++) {
                    Object val = tableModel.getValueAt(r, c);
                    if (val != null && val.toString().contains(target)) {
                        String newVal = val.toString().replace(target, replacement);
                        tableModel.setValueAt(newVal, r, c);
                        // Counts cells that changed, not occurrences; replacing a with b in aXa
                        // gives bXb and adds 1.
                        count++;
                    }
                }
            }
            JOptionPane.showMessageDialog(dialog, count + "件の置換を完了しました。", "すべて置換", JOptionPane.INFORMATION_MESSAGE);
            statusLabel.setText(" すべて置換完了: " + count + "件");
        });

        dialog.add(new JLabel(" 検索文字列:"));
        dialog.add(findField);
        dialog.add(new JLabel(" 置換後の文字列:"));
        dialog.add(replaceField);
        dialog.add(replaceNextButton);
        dialog.add(replaceAllButton);
        dialog.setVisible(true);
    }

    /**
     * Asks about saving first, then shows the native file chooser. Only a name ending in .csv is
     * loaded; other choices get a warning.
     */
    private void openFileDialog() {
        if (!confirmClose()) return;
        FileDialog fileDialog = new FileDialog(this, "CSVファイルを選択してください", FileDialog.LOAD);
        
        // Starts in C:\ when that path exists, otherwise in the user's home directory.
        File cDrive = new File("C:\\");
        if (cDrive.exists()) {
            fileDialog.setDirectory("C:\\");
        } else {
            fileDialog.setDirectory(System.getProperty("user.home"));
        }

        fileDialog.setVisible(true);
        String directory = fileDialog.getDirectory();
        String file = fileDialog.getFile();

        // getFile returns null when the dialog is cancelled, so nothing happens in that case.
        if (directory != null && file != null) {
            File selectedFile = new File(directory, file);
            if (isCsvFile(selectedFile)) {
                loadCSVAsync(selectedFile);
            } else {
                JOptionPane.showMessageDialog(this, "このエディタで開けるのは「.csv」ファイルのみです。", "安全ガード", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Returns true when the caller may discard the table. The answer is true with no prompt when
     * there are no rows and no open file, true after "no" or after a successful save, and false
     * after "cancel" or a failed save.
     */
    private boolean confirmClose() {
        if (tableModel.getRowCount() == 0 && currentFile == null) return true;
        // The prompt appears whenever a file is open or rows exist, whether or not anything was
        // edited.
        int choice = JOptionPane.showConfirmDialog(this, "変更を上書き保存しますか？", "確認", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            // Cancelling the save-as dialog or a failed save returns false, so the close or open
            // in progress is aborted.
            if (currentFile == null) return saveAsFileForClose();
            else return executeSave(currentFile);
        } else if (choice == JOptionPane.NO_OPTION) return true;
        else return false;
    }

    private void closeFile() {
        if (confirmClose()) {
            // Clearing the rows and then the columns empties the model, and the resulting model
            // events shrink the row header to zero.
            tableModel.setRowCount(0);
            tableModel.setColumnCount(0);
            currentFile = null;
            setTitle("PureCSV Editor");
            statusLabel.setText(" CSVファイルをここにドラッグ＆ドロップするか、「開く」から選択してください");
        }
    }

    private void exitApplication() {
        // The process exits only after confirmClose agrees, so cancelling leaves the window open.
        if (confirmClose()) { dispose(); System.exit(0); }
    }

    private void saveFile() {
        // With no file open, a plain save behaves as save-as.
        if (currentFile == null) saveAsFile();
        else executeSave(currentFile);
    }

    /**
     * Opens the save dialog at the current file's folder and name when there is one, otherwise at
     * C:\ or the home directory. The result of executeSave is not needed here because nothing
     * waits on it.
     */
    private void saveAsFile() {
        FileDialog fileDialog = new FileDialog(this, "名前を付けて保存", FileDialog.SAVE);
        if (currentFile != null) {
            fileDialog.setDirectory(currentFile.getParent());
            fileDialog.setFile(currentFile.getName());
        } else {
            File cDrive = new File("C:\\");
            if (cDrive.exists()) fileDialog.setDirectory("C:\\");
            else fileDialog.setDirectory(System.getProperty("user.home"));
        }
        fileDialog.setVisible(true);
        String directory = fileDialog.getDirectory();
        String file = fileDialog.getFile();

        if (directory != null && file != null) {
            // Adds the extension when it is missing, so "report" becomes "report.csv", while
            // "a.CSV" is kept as it is.
            if (!file.toLowerCase().endsWith(".csv")) file = file + ".csv";
            File selectedFile = new File(directory, file);
            executeSave(selectedFile);
        }
    }

    /**
     * The save-as variant used by confirmClose: it returns true only if a file was chosen and
     * written, so cancelling the dialog stops the pending close or open.
     */
    private boolean saveAsFileForClose() {
        FileDialog fileDialog = new FileDialog(this, "名前を付けて保存", FileDialog.SAVE);
        File cDrive = new File("C:\\");
        if (cDrive.exists()) fileDialog.setDirectory("C:\\");
        else fileDialog.setDirectory(System.getProperty("user.home"));
        
        fileDialog.setVisible(true);
        String directory = fileDialog.getDirectory();
        String file = fileDialog.getFile();

        if (directory != null && file != null) {
            if (!file.toLowerCase().endsWith(".csv")) file = file + ".csv";
            File selectedFile = new File(directory, file);
            return executeSave(selectedFile);
        }
        return false;
    }

    private boolean executeSave(File file) {
        // A cell still being edited is committed first so the file holds what the table shows.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        // Writes the model in model order, so sorting and moved columns do not change the saved
        // file. Each row ends with the platform line separator.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("MS932")))) {
            int rowCount = tableModel.getRowCount();
            int colCount = tableModel.getColumnCount();
            for (int i = 0; i < rowCount; i++) {
                StringBuilder line = new StringBuilder();
                for (int j = 0; j < colCount; j++) {
                    Object val = tableModel.getValueAt(i, j);
                    String text = (val != null) ? val.toString() : "";
                    // A field is wrapped in quotes and its quotes are doubled when it contains a
                    // comma, a quote or a newline, so parseCsvLine reads it back unchanged; for
                    // example, say "hi" is written as "say ""hi""".
                    if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
                        text = "\"" + text.replace("\"", "\"\"") + "\"";
                    }
                    line.append(text);
                    if (j < colCount - 1) line.append(",");
                }
                bw.write(line.toString());
                bw.newLine();
            }
            // Only a complete write makes this file current and moves it to the front of the
            // recent list.
            currentFile = file;
            addRecentFile(file);
            statusLabel.setText(" 保存完了: " + file.getName());
            setTitle("PureCSV Editor - " + file.getName());
            JOptionPane.showMessageDialog(this, "ファイルを保存しました:\n" + file.getAbsolutePath(), "成功", JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "ファイルの保存に失敗しました:\n" + ex.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Moves the file to the front and keeps at most five entries; for example, adding C to
     * A,B,C,D,E gives C,A,B,D,E, and then adding F gives F,C,A,B,D. Removing the file first is
     * what lets a repeated file move to the front.
     */
    private void addRecentFile(File file) {
        recentFiles.remove(file);
        List<File> temp = new ArrayList<>(recentFiles);
        temp.add(0, file);
        recentFiles.clear();
        // 最新 5 件まで保持
        for (int i = 0; i < Math.min(5, temp.size()); i++) recentFiles.add(temp.get(i));
        // The menu is rebuilt from the reordered set.
        updateRecentFilesMenu();
    }

    /**
     * Rebuilds the submenu in recentFiles order, and shows one disabled placeholder item when the
     * list is empty.
     */
    private void updateRecentFilesMenu() {
        recentFilesMenu.removeAll();
        if (recentFiles.isEmpty()) {
            JMenuItem emptyItem = new JMenuItem("履歴はありません");
            emptyItem.setEnabled(false);
            recentFilesMenu.add(emptyItem);
            return;
        }
        for (final File file : recentFiles) {
            JMenuItem item = new JMenuItem(file.getAbsolutePath());
            item.addActionListener(e -> {
                // A missing file is removed from the history and the menu is rebuilt. A name not
                // ending in .csv is ignored without a message.
                if (file.exists()) {
                    if (!isCsvFile(file)) return;
                    if (confirmClose()) loadCSVAsync(file);
                } else {
                    JOptionPane.showMessageDialog(this, "ファイルが見つかりません:\n" + file.getAbsolutePath(), "エラー", JOptionPane.ERROR_MESSAGE);
                    recentFiles.remove(file);
                    updateRecentFilesMenu();
                }
            });
            recentFilesMenu.add(item);
        }
    }

    /**
     * Copies every selected row crossed with every selected column as tab-separated text, with a
     * newline after each row, including the last; for example, two rows by two columns give
     * a\tb\nc\td\n. Null cells are copied as empty text.
     */
    private void copySelectionToClipboard() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0) return;

        // タブ区切り・改行区切りで Excel に貼り付けられる形式にする
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < cols.length; j++) {
                // Rows and columns are mapped to the model because the sorter may reorder view
                // rows and the user may move columns.
                int modelRow = table.convertRowIndexToModel(rows[i]);
                // Both indexes are converted separately because getSelectedRows and
                // getSelectedColumns return view positions.
                Object val = tableModel.getValueAt(modelRow, table.convertColumnIndexToModel(cols[j]));
                if (val != null) sb.append(val.toString());
                if (j < cols.length - 1) sb.append("\t");
            }
            sb.append("\n");
        }
        StringSelection selection = new StringSelection(sb.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(selection, selection);
        statusLabel.setText(" 選択範囲をクリップボードにコピーしました（Excelへ貼り付け可能）");
    }

    public static void main(String[] args) {
        // If the system look and feel cannot be set, Swing keeps its default one.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        // The frame is built and shown on the event thread; a first argument is opened only if it
        // exists and ends in .csv. No save prompt is needed here because the table is still empty.
        SwingUtilities.invokeLater(() -> {
            PureCSVEditor editor = new PureCSVEditor();
            editor.setVisible(true);
            if (args != null && args.length > 0) {
                File droppedFile = new File(args[0]);
                if (droppedFile.exists() && editor.isCsvFile(droppedFile)) editor.loadCSVAsync(droppedFile);
            }
        });
    }
}
