/*
 * Holds style codes that DataTable.setColumnStyle stores per column; setEmphasizedColumns uses
 * EMPHASIS.
 */
package reutil;

/** Styles a report column may be shown in (DataTable.setColumnStyle). */
public class ColumnStyle {
    public static final int EMPHASIS = 1;
}
