/*
 * Exercises the editor end to end through its Swing frame: each test calls start, which runs
 * PureCSVEditor.main and waits for the new frame, then drives menu items, root-pane actions, drops
 * and dialogs while checking the status label, title and table. Calls that must finish before the
 * test goes on run through onEdt, and calls that open a modal dialog run through later, so the
 * test thread stays free to find that dialog and close it with answer or answerFileDialog. Fixture
 * files are written and read back in MS932 in a per-test temporary directory, and tearDown
 * disposes every window so the next start can match only a fresh frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the frame that PureCSVEditor.main builds, as a user would. */
class PureCSVEditorTest {
    /**
     * Used both to write fixtures and to decode saved files, so Japanese text is compared in the
     * same encoding on the way in and out.
     */
    static final Charset MS932 = Charset.forName("MS932");
    /**
     * Saved files are expected to end each record with the platform separator, while fixtures are
     * written with a bare \n.
     */
    static final String NL = System.lineSeparator();
    /**
     * 36 characters ("def" twelve times); it contains "de" for the replace test and is wide enough
     * that fitting its column grows it past the width of 75 checked elsewhere.
     */
    static final String LONG = "def".repeat(12);
    /**
     * Boxed because answer takes an Object and passes it to JOptionPane.setValue.
     */
    static final Integer OK = JOptionPane.OK_OPTION, YES = JOptionPane.YES_OPTION, NO = JOptionPane.NO_OPTION, CANCEL = JOptionPane.CANCEL_OPTION;

    /**
     * JUnit supplies a fresh directory for each test, so names such as a.csv can be reused across
     * tests.
     */
    @TempDir Path dir;
    /**
     * Set by start to the frame that main opened; most helpers below search inside it.
     */
    PureCSVEditor editor;

    /**
     * Also called directly between restarts in startLoadsCsvArgumentAndIgnoresOthers; disposing
     * every window, including dialogs left open by a failed test, means showing in start cannot
     * match a leftover frame.
     */
    @AfterEach
    void tearDown() throws Exception {
        for (Window w : Window.getWindows()) onEdt(w::dispose);
    }

    // --- one test per job ---

    @Test
    void startLoadsCsvArgumentAndIgnoresOthers() throws Exception {
        // A .csv path given as an argument is loaded at start; one record gives a row count of 1
        // in the status.
        start(csv("a.csv", "1,2\n").getPath());
        waitFor(() -> status().equals(" 読み込み完了: a.csv (1行)"));
        assertEquals("PureCSV Editor - a.csv", editor.getTitle());
        // A missing .csv path and an existing non-.csv file each leave the untitled, empty editor;
        // tearDown runs first so start finds only the new frame.
        for (String arg : new String[] { dir.resolve("none.csv").toString(), csv("b.txt", "1\n").getPath() }) {
            tearDown();
            start(arg);
            assertEquals("PureCSV Editor", editor.getTitle());
            assertEquals(0, table().getRowCount());
        }
    }

    @Test
    void openReadsMs932QuotedFieldsAndPadsShortRows() throws Exception {
        start();
        // later, not onEdt, because the item opens a modal file dialog and invokeAndWait would
        // block until it closed.
        later(() -> item("開く...").doClick());
        // The second record has one field, yet the table shows two columns with "" filling the
        // gap, and the comma inside quotes stays inside its cell.
        answerFileDialog(csv("a.csv", "名前,\"東京,都\"\n短い\n"));
        waitFor(() -> status().equals(" 読み込み完了: a.csv (2行)"));
        JTable t = table();
        assertEquals("PureCSV Editor - a.csv", editor.getTitle());
        assertEquals(Arrays.asList("列 1", "列 2"), Arrays.asList(t.getColumnName(0), t.getColumnName(1)));
        assertEquals(Arrays.asList("名前", "東京,都", "短い", ""), Arrays.asList(t.getValueAt(0, 0), t.getValueAt(0, 1), t.getValueAt(1, 0), t.getValueAt(1, 1)));
    }

    @Test
    void dropOpensFirstFileOnlyWhenCsvAndAfterCloseCheck() throws Exception {
        File a = csv("a.csv", "1\n"), b = csv("b.csv", "2\n"), txt = csv("t.txt", "3\n");
        start();
        // Only the first dropped file counts: with the text file first a warning appears and
        // nothing loads, even though a.csv is also in the list.
        drop(txt, a);
        assertTrue(answer(OK).contains("「.csv」ファイルのみ"));
        assertEquals(0, table().getRowCount());
        // Reversed order loads a.csv and the trailing text file is ignored.
        drop(a, txt);
        waitFor(() -> status().equals(" 読み込み完了: a.csv (1行)"));
        // Replacing the open file asks the save question first; CANCEL keeps a.csv open, as the
        // title shows.
        drop(b);
        assertEquals("変更を上書き保存しますか？", answer(CANCEL));
        assertEquals("PureCSV Editor - a.csv", editor.getTitle());
        // Answering NO goes ahead without saving and loads b.csv.
        drop(b);
        answer(NO);
        waitFor(() -> status().equals(" 読み込み完了: b.csv (1行)"));
    }

    @Test
    void recentFileEntryReopensItsFile() throws Exception {
        File a = csv("a.csv", "1\n"), b = csv("b.csv", "2\n");
        start();
        load(a);
        load(b);
        // Newest first, so b.csv, loaded last, leads; entries are absolute paths and serve as the
        // menu item texts.
        assertEquals(Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()), recent());
        later(() -> recentItem(a).doClick());
        // Reopening from the history also goes through the save question, answered NO here.
        answer(NO);
        waitFor(() -> status().equals(" 読み込み完了: a.csv (1行)"));
    }

    @Test
    void ctrlSSavesEditsInMs932WithQuoting() throws Exception {
        File a = csv("a.csv", "x,y\n");
        start();
        load(a);
        // The value holds a quote, a comma and a line break, so the save has to quote it and
        // double the inner quotes.
        onEdt(() -> table().setValueAt("東\"京\",都\n区", 0, 0));
        // Leaves cell (0,1) in an open editor with text never committed; the expected file shows
        // the save still writes the typed text.
        onEdt(() -> { table().editCellAt(0, 1); ((JTextField) table().getEditorComponent()).setText("typed"); });
        later(() -> action("QuickSave"));
        assertTrue(answer(OK).startsWith("ファイルを保存しました"));
        // The first cell is wrapped in quotes with each inner quote doubled and the line break
        // kept inside; the plain second cell is written bare, then the platform separator.
        assertEquals("\"東\"\"京\"\",都\n区\",typed" + NL, read(a));
    }

    @Test
    void saveAsAppendsCsvAndFollowsTheNewFile() throws Exception {
        start();
        load(csv("a.csv", "x,y\n"));
        later(() -> item("名前を付けて保存...").doClick());
        // A name without extension, out, is saved as out.csv, which then becomes the current file
        // in the title, status and history.
        answerFileDialog(dir.resolve("out").toFile());
        answer(OK);
        File out = dir.resolve("out.csv").toFile();
        assertEquals("x,y" + NL, read(out));
        assertEquals("PureCSV Editor - out.csv", editor.getTitle());
        assertEquals(" 保存完了: out.csv", status());
        assertEquals(out.getAbsolutePath(), recent().get(0));
    }

    @Test
    void closeFileAsksAndSavesClearsOrKeeps() throws Exception {
        File a = csv("a.csv", "x\n");
        start();
        load(a);
        onEdt(() -> table().setValueAt("edited", 0, 0));
        later(() -> item("ファイルを閉じる").doClick());
        // CANCEL abandons the close and the edit stays.
        answer(CANCEL);
        assertEquals("edited", table().getValueAt(0, 0));
        later(() -> item("ファイルを閉じる").doClick());
        // NO clears the table and title without writing, so a.csv keeps its original text.
        answer(NO);
        waitFor(() -> table().getRowCount() == 0);
        assertEquals("PureCSV Editor", editor.getTitle());
        assertEquals("x" + NL, read(a));
        load(a);
        onEdt(() -> table().setValueAt("edited", 0, 0));
        later(() -> item("ファイルを閉じる").doClick());
        // YES saves first; the OK closes the saved message, after which the table clears.
        answer(YES);
        answer(OK);
        waitFor(() -> table().getRowCount() == 0);
        assertEquals("edited" + NL, read(a));
        load(a);
        onEdt(() -> table().setValueAt("kept", 0, 0));
        // Replacing a.csv with a directory of the same name makes the write fail; the failure
        // message appears and the unsaved cell stays, so the close is abandoned.
        assertTrue(a.delete() && a.mkdir());
        later(() -> item("ファイルを閉じる").doClick());
        answer(YES);
        assertTrue(answer(OK).startsWith("ファイルの保存に失敗しました"));
        assertEquals("kept", table().getValueAt(0, 0));
    }

    @Test
    void exitAndCloseButtonAskAndCancelKeepsRunning() throws Exception {
        start();
        load(csv("a.csv", "x\n"));
        later(() -> item("終了").doClick());
        assertEquals("変更を上書き保存しますか？", answer(CANCEL));
        // Simulates the title-bar close button; after CANCEL the frame must still be displayable,
        // that is, not disposed.
        later(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
        answer(CANCEL);
        assertTrue(editor.isDisplayable());
    }

    @Test
    void findSelectsNextMatchingCellInViewOrder() throws Exception {
        start();
        load(csv("a.csv", "a,b\nb,c\n"));
        // later because QuickFind opens a dialog, which the next line finds by its title.
        later(() -> action("QuickFind"));
        JDialog d = dialog("検索");
        onEdt(() -> find(d, JTextField.class).get(0).setText("b"));
        // Search walks the rows across each view row: "b" is first found at row 1, column 2, then
        // at row 2, column 1; status numbers count from 1.
        onEdt(() -> button(d, "次を検索").doClick());
        assertEquals(" 検索ヒット: 行 1, 列 2", status());
        onEdt(() -> button(d, "次を検索").doClick());
        assertEquals(" 検索ヒット: 行 2, 列 1", status());
    }

    @Test
    void replaceNextAndReplaceAllCountingCells() throws Exception {
        start();
        load(csv("a.csv", "aa,b\nca,aa\n"));
        later(() -> action("QuickReplace"));
        JDialog d = dialog("置換");
        List<JTextField> f = find(d, JTextField.class);
        onEdt(() -> { f.get(0).setText("a"); f.get(1).setText("x"); });
        // Replace next changes the first matching cell, every occurrence in it: aa becomes xx.
        onEdt(() -> button(d, "次を置換").doClick());
        assertEquals("xx", table().getValueAt(0, 0));
        onEdt(() -> f.get(1).setText("y"));
        // With y as the new text, replace all changes the two cells still holding a, ca and aa,
        // and counts cells, not occurrences, so the message says 2 although aa held two.
        later(() -> button(d, "すべて置換").doClick());
        assertEquals("2件の置換を完了しました。", answer(OK));
        assertEquals(Arrays.asList("xx", "b", "cy", "yy"), Arrays.asList(table().getValueAt(0, 0), table().getValueAt(0, 1), table().getValueAt(1, 0), table().getValueAt(1, 1)));
    }

    @Test
    void fitColumnWidensSelectedColumnOrAsksForSelection() throws Exception {
        start();
        load(csv("a.csv", "a,bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb\n"));
        onEdt(() -> table().changeSelection(0, 1, false, false));
        onEdt(() -> item("この列の幅を自動調整").doClick());
        assertEquals(" 列 2 の幅を自動調整しました", status());
        // 75 is the width Swing gives a new TableColumn; only the selected column grows.
        assertTrue(width(1) > 75);
        assertEquals(75, width(0));
        onEdt(() -> table().clearSelection());
        // With nothing selected, both the menu item and the QuickFitCol action ask for a selection
        // instead.
        later(() -> item("この列の幅を自動調整").doClick());
        assertEquals("調整する列（セル）を選択してください。", answer(OK));
        later(() -> action("QuickFitCol"));
        assertEquals("調整する列（セル）を選択してください。", answer(OK));
    }

    @Test
    void fitAllColumnsWidensEveryColumn() throws Exception {
        start();
        load(csv("a.csv", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa,bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb\n"));
        onEdt(() -> item("すべての列幅を自動調整").doClick());
        assertTrue(width(0) > 75 && width(1) > 75);
        assertEquals(" すべての列幅を自動調整しました", status());
    }

    @Test
    void ctrlCCopiesSelectionTabAndNewlineSeparated() throws Exception {
        start();
        load(csv("a.csv", "a,b,c\nd,e,f\n"));
        // Rows 0-1 by columns 1-2 are copied as one line per row, with a tab between cells and a
        // newline after each row, the last included.
        onEdt(() -> { table().setRowSelectionInterval(0, 1); table().setColumnSelectionInterval(1, 2); });
        assertEquals("b\tc\ne\tf\n", copy());
    }

    @Test
    void headerClickSortsAsTextAndRowHeaderFollowsData() throws Exception {
        start();
        // The values 9, 10, 8 sort as text, so 10 comes before 8 and 9.
        load(csv("a.csv", "9\n10\n8\n"));
        assertEquals(3, rowHeader().getModel().getSize());
        clickHeader(0);
        assertEquals(Arrays.asList("10", "8", "9"), Arrays.asList(table().getValueAt(0, 0), table().getValueAt(1, 0), table().getValueAt(2, 0)));
        // The first row header entry still reads 1 after the sort.
        assertEquals("1", rowHeader().getModel().getElementAt(0));
        // Loading a two-row file shrinks the row header to two entries.
        load(csv("b.csv", "1\n2\n"));
        assertEquals(2, rowHeader().getModel().getSize());
    }

    // --- rules the jobs rest on ---

    @Test
    void csvGuardAcceptsAnyCaseAndWarnsOtherwise() throws Exception {
        start();
        later(() -> item("開く...").doClick());
        answerFileDialog(csv("t.txt", "x\n"));
        // t.txt is refused with a warning, while B.CSV opens, so the extension check ignores case.
        assertEquals("このエディタで開けるのは「.csv」ファイルのみです。", answer(OK));
        later(() -> item("開く...").doClick());
        answerFileDialog(csv("B.CSV", "x\n"));
        waitFor(() -> status().equals(" 読み込み完了: B.CSV (1行)"));
    }

    @Test
    void quotedQuotesAndLineBreaksSurviveSaveAndReopen() throws Exception {
        // Three records: a header, a doubled quote that reads back as one, and a quoted field
        // spanning a line break that stays one record.
        File a = csv("a.csv", "名前,メモ\n佐藤,\"x\"\"y\"\n鈴木,\"福岡\n博多\"\n");
        start();
        load(a);
        assertEquals(" 読み込み完了: a.csv (3行)", status());
        assertEquals(2, table().getColumnCount());
        assertEquals("x\"y", table().getValueAt(1, 1));
        assertEquals("福岡\n博多", table().getValueAt(2, 1));
        String[] cells = { "a,b", "a\"b", "c\nd", "\"q\"" };
        // Cell i goes to row i / 2, column i % 2; for example i = 3 lands in row 1, column 1.
        onEdt(() -> { for (int i = 0; i < 4; i++) table().setValueAt(cells[i], i / 2, i % 2); });
        later(() -> action("QuickSave"));
        answer(OK);
        // Reloading after the save must give back the same four values and still three rows.
        load(a);
        for (int i = 0; i < 4; i++) assertEquals(cells[i], table().getValueAt(i / 2, i % 2));
        assertEquals(3, table().getRowCount());
    }

    @Test
    void recentListKeepsFiveNewestWithoutDuplicatesAndDropsMissing() throws Exception {
        start();
        // With no history the menu holds one disabled placeholder item.
        assertEquals(Arrays.asList("履歴はありません"), recent());
        assertFalse(item("履歴はありません").isEnabled());
        File[] f = new File[6];
        // Loads 0.csv to 5.csv, then 2.csv again: the list keeps five, moves 2.csv to the front
        // instead of repeating it, and drops 0.csv as the oldest.
        for (int i = 0; i < 6; i++) load(f[i] = csv(i + ".csv", "x\n"));
        load(f[2]);
        assertEquals(Arrays.asList(f[2], f[5], f[4], f[3], f[1]).stream().map(File::getAbsolutePath).collect(Collectors.toList()), recent());
        assertTrue(f[1].delete());
        // Opening a deleted entry shows a not-found message and removes the entry, leaving four.
        later(() -> recentItem(f[1]).doClick());
        assertTrue(answer(OK).startsWith("ファイルが見つかりません"));
        assertEquals(4, recent().size());
        assertFalse(recent().contains(f[1].getAbsolutePath()));
    }

    @Test
    void saveWithNoCurrentFileGoesToSaveAs() throws Exception {
        start();
        // With no current file QuickSave opens the save-as file dialog, and the chosen name gets
        // .csv appended.
        later(() -> action("QuickSave"));
        answerFileDialog(dir.resolve("new").toFile());
        answer(OK);
        assertTrue(dir.resolve("new.csv").toFile().exists());
        assertEquals("PureCSV Editor - new.csv", editor.getTitle());
    }

    @Test
    void findWrapsOnceAndReportsNothingToFind() throws Exception {
        start();
        later(() -> action("QuickFind"));
        // With an empty table QuickFind shows only a message, no search dialog.
        assertEquals("検索するデータがありません。", answer(OK));
        load(csv("a.csv", "a,b\nc,d\n"));
        onEdt(() -> table().changeSelection(1, 1, false, false));
        later(() -> action("QuickFind"));
        JDialog d = dialog("検索");
        JTextField field = find(d, JTextField.class).get(0);
        // With an empty search field the selection stays on row 1.
        onEdt(() -> button(d, "次を検索").doClick());
        assertEquals(1, table().getSelectedRow());
        onEdt(() -> field.setText("b"));
        // The search starts after the selected last cell, wraps to the top and finds b at row 1,
        // column 2.
        onEdt(() -> button(d, "次を検索").doClick());
        assertEquals(" 検索ヒット: 行 1, 列 2", status());
        onEdt(() -> field.setText("z"));
        // With no match anywhere a message appears.
        later(() -> button(d, "次を検索").doClick());
        assertEquals("これ以上見つかりませんでした。", answer(OK));
    }

    // --- with a moved column and sorted rows, actions use the cell the user sees ---

    @Test
    void movedColumnCopy() throws Exception {
        startMovedAndSorted();
        onEdt(() -> { table().setRowSelectionInterval(0, 0); table().setColumnSelectionInterval(0, 1); });
        // View row 0 after the sort shows LONG in view column 0 and a in view column 1, so the
        // copy follows view order, not model order.
        assertEquals(LONG + "\ta\n", copy());
    }

    @Test
    void movedColumnReplaceNext() throws Exception {
        startMovedAndSorted();
        later(() -> action("QuickReplace"));
        JDialog d = dialog("置換");
        List<JTextField> f = find(d, JTextField.class);
        onEdt(() -> { f.get(0).setText("de"); f.get(1).setText("DE"); });
        onEdt(() -> button(d, "次を置換").doClick());
        // The replace hits the first cell in view order, LONG, and leaves a untouched.
        assertEquals(LONG.replace("de", "DE"), table().getValueAt(0, 0));
        assertEquals("a", table().getValueAt(0, 1));
    }

    @Test
    void movedColumnFit() throws Exception {
        startMovedAndSorted();
        onEdt(() -> table().changeSelection(0, 0, false, false));
        onEdt(() -> action("QuickFitCol"));
        // The status names column 3, the model column of LONG, now at view column 0; the column
        // now at view 2 keeps 75.
        assertEquals(" 列 3 の幅を自動調整しました", status());
        assertTrue(width(0) > 75);
        assertEquals(75, width(2));
    }

    /**
     * Moves model column 2 to view 0, then sorts on view column 1, which is model column 0 (b, a),
     * so the row starting with a, which holds LONG, becomes view row 0.
     */
    void startMovedAndSorted() throws Exception {
        start();
        load(csv("a.csv", "b,x,abc\na,y," + LONG + "\n"));
        onEdt(() -> table().moveColumn(2, 0));
        clickHeader(1);
        assertEquals("a", table().getValueAt(0, 1));
    }

    // --- helpers ---

    File csv(String name, String text) throws Exception {
        // Fixtures are encoded in MS932 so non-ASCII text loads back as written.
        return Files.write(dir.resolve(name), text.getBytes(MS932)).toFile();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), MS932);
    }

    void start(String... args) throws Exception {
        // Frames that existed before are excluded so a disposed frame from an earlier start is not
        // matched.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        PureCSVEditor.main(args);
        // showing polls until the new editor frame is visible.
        editor = (PureCSVEditor) showing(w -> w instanceof PureCSVEditor && !before.contains(w));
    }

    void load(File f) throws Exception {
        // Completion is detected only by the status text starting with the loaded message and the
        // file name.
        onEdt(() -> editor.loadCSVAsync(f));
        waitFor(() -> status().startsWith(" 読み込み完了: " + f.getName()));
    }

    void drop(File... files) {
        // Feeds a made-up drop event straight to the frame's DropTarget, with a transferable that
        // lists the files in the given order.
        DropTarget target = editor.getDropTarget();
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return Arrays.asList(files); }
        };
        // getTransferable is overridden so the drop handler receives the made-up file list.
        @SuppressWarnings("serial")
        DropTargetDropEvent e = new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override public Transferable getTransferable() { return t; }
        };
        // later because the drop may open a modal dialog.
        later(() -> target.drop(e));
    }

    void clickHeader(int viewColumn) throws Exception {
        JTableHeader h = table().getTableHeader();
        Rectangle r = h.getHeaderRect(viewColumn);
        // A single left click 5 pixels inside the header cell, dispatched on the event thread, so
        // a sort started by the click finishes before this returns.
        onEdt(() -> h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1)));
    }

    String copy() throws Exception {
        // Runs the table's ExcelCopy action directly, then reads the text back from the system
        // clipboard.
        onEdt(() -> table().getActionMap().get("ExcelCopy").actionPerformed(null));
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    static void later(Runnable r) { SwingUtilities.invokeLater(r); }

    static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static void waitFor(BooleanSupplier cond) throws Exception {
        // Gives up after 10 seconds, polling every 20 ms; the final empty invokeAndWait returns
        // only after events already queued have run, so later checks see settled state.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
        onEdt(() -> {});
    }

    /** Waits for a showing window that matches. */
    static Window showing(Predicate<Window> match) throws Exception {
        Window[] found = new Window[1];
        // The assignment inside the condition keeps the window matched by the last poll, which is
        // returned.
        waitFor(() -> (found[0] = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && match.test(w)).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Picks the option in the showing JOptionPane and returns its message. */
    static String answer(Object option) throws Exception {
        // Takes the first showing window that contains a JOptionPane, and the first pane in it.
        JOptionPane pane = find(showing(w -> !find(w, JOptionPane.class).isEmpty()), JOptionPane.class).get(0);
        // setValue ends the dialog with that option; the message is read once the pane stops
        // showing.
        later(() -> pane.setValue(option));
        waitFor(() -> !pane.isShowing());
        return String.valueOf(pane.getMessage());
    }

    static void answerFileDialog(File file) throws Exception {
        FileDialog fd = (FileDialog) showing(w -> w instanceof FileDialog);
        // A FileDialog's modal show returns once it is hidden, and the editor then reads the
        // directory and file set here.
        fd.setDirectory(file.getParent());
        fd.setFile(file.getName());
        later(() -> fd.setVisible(false));
        waitFor(() -> !fd.isShowing());
    }

    static JDialog dialog(String title) throws Exception {
        return (JDialog) showing(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
    }

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(c)) out.add(type.cast(c));
        // A JMenu keeps its items in a popup, not as children, so they are walked separately.
        if (c instanceof JMenu) for (Component m : ((JMenu) c).getMenuComponents()) out.addAll(find(m, type));
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) out.addAll(find(k, type));
        return out;
    }

    static AbstractButton button(Container c, String text) {
        // Throws NoSuchElementException when no button has exactly this text.
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    JMenuItem item(String text) { return (JMenuItem) button(editor.getJMenuBar(), text); }

    List<String> recent() {
        // Texts of all items in the history menu, in menu order.
        return Arrays.stream(((JMenu) item("最近使ったファイル")).getMenuComponents()).map(c -> ((JMenuItem) c).getText()).collect(Collectors.toList());
    }

    JMenuItem recentItem(File f) { return item(f.getAbsolutePath()); }

    /**
     * Runs the action bound in the root pane on the calling thread, without any keystroke.
     */
    void action(String name) { editor.getRootPane().getActionMap().get(name).actionPerformed(null); }

    JTable table() { return find(editor, JTable.class).get(0); }

    int width(int viewColumn) { return table().getColumnModel().getColumn(viewColumn).getPreferredWidth(); }

    /**
     * The row header list is the view of the first scroll pane's row header.
     */
    JList<?> rowHeader() { return (JList<?>) find(editor, JScrollPane.class).get(0).getRowHeader().getView(); }

    /**
     * The status label is taken as the content pane's second child.
     */
    String status() { return ((JLabel) editor.getContentPane().getComponent(1)).getText(); }
}
