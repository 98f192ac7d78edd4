/*
 * Static Swing helpers for messages, yes/no questions, text and password prompts, file choosers,
 * opening files, placing windows, committing formatted fields, filling read-only tables, splitting
 * text, colours and quarter-turn image rotation. Every interactive path first asks noWindows. In
 * that case messages go to standard output (errors to standard error), questions answer false or
 * null, and windows are positioned but not shown. Many methods are aliases that forward to one
 * implementation, so a change in behaviour belongs in the target method. The only shared state is
 * the static flags.
 */
package reutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumnModel;
import javax.swing.table.DefaultTableModel;

/**
 * Swing helpers: messages, confirmations, prompts, file choosers and window setup. With headless
 * set (or no display), messages are printed and questions get no answer.
 */
public class UtilI
{
    /** Set when the program runs without a window; messages go to the console. */
    public static boolean headless = GraphicsEnvironment.isHeadless();
    public static boolean advancedMode = false;

    /** Evaluation state: nothing in this program buys it, so these stay as they are. */
    public static final boolean versionEvaluacion = true;
    public static final boolean versionDemo = false;
    public static final boolean evaluacion = true;

    /**
     * The value is upper-cased and empty when the property is missing, so callers can test it with
     * contains without caring about case or null.
     */
    public static final String osName = System.getProperty("os.name", "").toUpperCase();

    /**
     * The public headless flag lets callers force console mode even with a display. The JVM check
     * as well means clearing that flag cannot open dialogs where Swing has no display.
     */
    private static boolean noWindows()
    {
        return headless || GraphicsEnvironment.isHeadless();
    }

    // ----- messages

    public static void showMessage(Component parent, String msg)
    {
        if (noWindows())
        {
            System.out.println(msg);
            return;
        }
        JOptionPane.showMessageDialog(parent, msg, "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * showInfo, informa and mostrarMensaje only forward here, so they share its title and its
     * console behaviour.
     */
    public static void showInfo(Component parent, String msg)
    {
        showMessage(parent, msg);
    }

    public static void informa(Component parent, String msg)
    {
        showMessage(parent, msg);
    }

    public static void mostrarMensaje(Component parent, String msg)
    {
        showMessage(parent, msg);
    }

    public static void showWarning(Component parent, String msg)
    {
        if (noWindows())
        {
            System.out.println("ADVERTENCIA: " + msg);
            return;
        }
        JOptionPane.showMessageDialog(parent, msg, "Advertencia", JOptionPane.WARNING_MESSAGE);
    }

    public static void showError(Component parent, String msg)
    {
        if (noWindows())
        {
            // Unlike the other messages, errors go to standard error when there is no window.
            System.err.println("ERROR: " + msg);
            return;
        }
        JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void mostrarError(Component parent, String msg)
    {
        showError(parent, msg);
    }

    /** Shows the exception's message; the stack trace goes to the console. */
    public static void showError(Component parent, Exception ex)
    {
        // The stack trace is printed even when a dialog also shows the message.
        ex.printStackTrace();
        String msg = ex.getMessage();
        // An exception without a message falls back to toString, which includes the class name; a
        // bare NullPointerException shows as "java.lang.NullPointerException".
        if (msg == null || msg.length() == 0) msg = ex.toString();
        showError(parent, msg);
    }

    public static void showException(Component parent, Exception ex)
    {
        showError(parent, ex);
    }

    public static void muestraError(Component parent, Exception ex)
    {
        showError(parent, ex);
    }

    public static void muestraError(Component parent, String msg)
    {
        showError(parent, msg);
    }

    public static void mostrarExcepcion(Component parent, Exception ex)
    {
        showError(parent, ex);
    }

    // ----- questions

    /** Yes/no question; false without a window. */
    public static boolean confirm(Component parent, String msg)
    {
        if (noWindows())
        {
            // The question is echoed with the automatic answer, so console logs show what was
            // decided.
            System.out.println(msg + " (no)");
            return false;
        }
        // Closing the dialog returns CLOSED_OPTION, which counts as no, the same as the No button.
        return JOptionPane.showConfirmDialog(parent, msg, "Confirmar", JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }

    public static boolean confirma(Component parent, String msg)
    {
        return confirm(parent, msg);
    }

    /** Asks for a text, offering def; null when cancelled or without a window. */
    public static String promptTextWithDefault(Component parent, String msg, String def)
    {
        // Without a window the result is null, the same as a cancel, so callers cannot tell the
        // two apart.
        if (noWindows()) return null;
        // With no list of choices, the dialog shows a text field seeded with def, and it returns
        // null when cancelled.
        Object r = JOptionPane.showInputDialog(parent, msg, "", JOptionPane.QUESTION_MESSAGE, null, null, def);
        return r == null ? null : r.toString();
    }

    public static String promptText(Component parent, String msg)
    {
        return promptTextWithDefault(parent, msg, "");
    }

    public static String pideTexto(Component parent, String msg, String def)
    {
        return promptTextWithDefault(parent, msg, def);
    }

    public static String askInput(Component parent, String msg, String def)
    {
        return promptTextWithDefault(parent, msg, def);
    }

    /** Asks for a password, hidden while typed; null when cancelled. */
    public static String promptPassword(Component parent, String msg)
    {
        return askPassword(parent, msg, "");
    }

    /**
     * Asks for a new password of at least minLength characters, offering def, and asks again until
     * one that long is given; null when cancelled.
     */
    public static String promptNewPassword(Component parent, String msg, String def, int minLength)
    {
        // The loop ends only on a long enough answer or a cancel. With minLength 8, typing "abc"
        // shows the warning and asks again with def offered once more. With minLength 0 or less,
        // the first answer is accepted, even an empty one. Without a window, askPassword returns
        // null, so the loop ends at once.
        while (true)
        {
            String p = askPassword(parent, msg, def);
            if (p == null || p.length() >= minLength) return p;
            showWarning(parent, "La contrase\u00f1a debe tener al menos " + minLength + " caracteres.");
        }
    }

    private static String askPassword(Component parent, String msg, String def)
    {
        if (noWindows()) return null;
        // The field starts with def as its text and is 20 columns wide.
        JPasswordField field = new JPasswordField(def, 20);
        // Passing an array as the message stacks the prompt text above the password field.
        int r = JOptionPane.showConfirmDialog(parent, new Object[] { msg, field }, "Contrase\u00f1a",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return null;
        // Only OK reaches here; the typed characters are copied into a new String.
        return new String(field.getPassword());
    }

    // ----- files

    private static File choose(Component parent, String title, int mode, String ext, String suggested, boolean save)
    {
        if (noWindows()) return null;
        // The chooser starts in the process's working directory.
        JFileChooser fc = new JFileChooser(new File(".").getAbsoluteFile());
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(mode);
        if (ext != null && ext.length() > 0)
        {
            // A leading dot is stripped, so ".txt" and "txt" both give the filter "*.txt".
            String e = ext.startsWith(".") ? ext.substring(1) : ext;
            fc.setFileFilter(new FileNameExtensionFilter("*." + e, e));
        }
        if (suggested != null) fc.setSelectedFile(new File(suggested));
        int r = save ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
        // Cancel, or any result other than approval, gives null.
        return r == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    public static File chooseFile(Component parent, String title, String ext)
    {
        return choose(parent, title, JFileChooser.FILES_ONLY, ext, null, false);
    }

    public static File chooseFile(Component parent, String title)
    {
        return chooseFile(parent, title, null);
    }

    public static File eligeArchivo(Component parent, String title)
    {
        return chooseFile(parent, title, null);
    }

    public static File selectFileOrFolder(Component parent, String title)
    {
        return choose(parent, title, JFileChooser.FILES_AND_DIRECTORIES, null, null, false);
    }

    public static File chooseDirectory(Component parent, String title)
    {
        return choose(parent, title, JFileChooser.DIRECTORIES_ONLY, null, null, false);
    }

    public static File eligeDirectorio(Component parent, String title)
    {
        return chooseDirectory(parent, title);
    }

    public static File selectSaveFile(Component parent, String title, String suggestedName)
    {
        // The save dialog offers suggestedName but sets no extension filter.
        return choose(parent, title, JFileChooser.FILES_ONLY, null, suggestedName, true);
    }

    /** Opens the file with the desktop's program for it; without a desktop, prints its path. */
    public static void open(File f) throws Exception
    {
        // Without a window or desktop support, only the absolute path is printed. Otherwise
        // Desktop.open may throw, for example when no program is registered for the file type.
        if (noWindows() || !Desktop.isDesktopSupported())
        {
            System.out.println(f.getAbsolutePath());
            return;
        }
        Desktop.getDesktop().open(f);
    }

    // ----- windows and tables

    /** Centres the window on its owner (or the screen) and shows it. */
    public static void center(Window w)
    {
        // With no owner, setLocationRelativeTo(null) centres the window on the screen.
        w.setLocationRelativeTo(w.getOwner());
        // The window is still positioned without a display, but it is not made visible.
        if (!noWindows()) w.setVisible(true);
    }

    public static void setupWindow(Window w)
    {
        center(w);
    }

    public static void initWindow(Window w)
    {
        center(w);
    }

    public static void configureWindow(Window w)
    {
        center(w);
    }

    /** Commits what is being typed in the formatted fields of c, so the values are read as shown. */
    public static void commitEdits(Container c)
    {
        // This walks all child containers depth-first, so fields inside nested panels are
        // committed too.
        for (Component child : c.getComponents())
        {
            // commitEdit parses the field's current text into its value. On a ParseException the
            // value stays unchanged.
            if (child instanceof JFormattedTextField)
            {
                try
                {
                    ((JFormattedTextField) child).commitEdit();
                }
                catch (java.text.ParseException ex)
                {
                    // the field keeps its last valid value
                }
            }
            if (child instanceof Container) commitEdits((Container) child);
        }
    }

    public static void prepareDialog(Container c)
    {
        commitEdits(c);
    }

    /**
     * Shows the rows of data in the table, read-only, with column widths as percentages of the
     * table's width.
     */
    public static void fillTable(JTable table, int[] widths, DataTable data)
    {
        String[] names = new String[data.getColumnCount()];
        for (int c = 0; c < names.length; c++) names[c] = data.getColumnTitle(c);
        // A new model replaces any previous one on every call. The override makes every cell
        // read-only.
        DefaultTableModel model = new DefaultTableModel(names, 0)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        // Values are copied row by row, so later changes to data do not reach the table.
        for (int r = 0; r < data.getRowCount(); r++)
        {
            Object[] row = new Object[names.length];
            for (int c = 0; c < names.length; c++) row[c] = data.getValueAt(r, c);
            model.addRow(row);
        }
        table.setModel(model);
        TableColumnModel cm = table.getColumnModel();
        // Before layout a table's width is 0, so 400 is the minimum base. With widths {25, 75} and
        // width 0, the columns get 100 and 300; integer division truncates.
        int total = Math.max(table.getWidth(), 400);
        // Extra entries in widths are ignored, and columns without an entry keep their default
        // width.
        for (int i = 0; i < widths.length && i < cm.getColumnCount(); i++)
        {
            cm.getColumn(i).setPreferredWidth(total * widths[i] / 100);
        }
    }

    public static void setTableModel(JTable table, int[] widths, DataTable data)
    {
        fillTable(table, widths, data);
    }

    /** Splits a text into its lines. */
    public static Vector splitLines(String s)
    {
        Vector v = new Vector();
        // CRLF is tried first so it counts as one break, not two. The -1 limit keeps trailing
        // empty strings, so "a\n" gives ["a", ""] and "" gives one empty line.
        for (String line : s.split("\r\n|\r|\n", -1)) v.add(line);
        return v;
    }

    // ----- drawing

    /** Width of s in the canvas's current font. */
    public static int textWidth(String s, PrintCanvas gc)
    {
        return gc.textWidth(s);
    }

    /** A colour stored as 0xRRGGBB. */
    public static Color toColor(int rgb)
    {
        // The mask drops any alpha byte and Color(int) is opaque, so 0xFF123456 gives the colour
        // 0x123456.
        return new Color(rgb & 0xFFFFFF);
    }

    /** Turns the image by a multiple of 90 degrees, clockwise. */
    public static BufferedImage rotate(BufferedImage img, int degrees)
    {
        // This normalises to 0..3 quarter turns clockwise; -90 gives 3 (270 degrees), and 135
        // truncates to 1. A zero turn returns the same instance, not a copy.
        int q = ((degrees / 90) % 4 + 4) % 4;
        if (q == 0) return img;
        int w = img.getWidth();
        int h = img.getHeight();
        // One or three quarter turns swap width and height, so a 100x50 image becomes 50x100.
        int nw = q == 2 ? w : h;
        int nh = q == 2 ? h : w;
        AffineTransform t = new AffineTransform();
        // The transforms apply in reverse order of these calls: move the old centre to the origin,
        // rotate, then move to the new image's centre.
        t.translate(nw / 2.0, nh / 2.0);
        t.quadrantRotate(q);
        t.translate(-w / 2.0, -h / 2.0);
        // Type 0 is TYPE_CUSTOM, which cannot build a new BufferedImage, so ARGB is used instead.
        int type = img.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : img.getType();
        BufferedImage out = new BufferedImage(nw, nh, type);
        // Nearest neighbour keeps pixels exact, since a right-angle turn needs no blending.
        new AffineTransformOp(t, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(img, out);
        return out;
    }
}
