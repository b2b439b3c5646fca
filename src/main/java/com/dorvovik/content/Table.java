package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a Table container in the Re4ctor dialog model.
 * Tables are used to display data in a tabular fashion. Data can be
 * static or broad value tokens. Column widths can be specified
 * but they may not be heeded by platform.
 *
 */
public class Table extends DisplayableObject {

  /**
   * The title of this table
   */
  public String tableTitle;
  
  /**
   * Should the first row be drawn as a header row
   */
  public boolean firstRowIsHeader;

  /**
   * Should the first column be drawn as a header column
   */
  public boolean firstColumnIsHeader;

  /**
   * An array describing the minimum column widths
   */
  public int [] columnMinWidth;

  /**
   * An array describing the maximum column widths
   */
  public int [] columnMaxWidth;

  /**
   *  The data in this table, indexed in the form tableData[row][column]
   */
  public String[][] tableData;

  /**
   * The style specifier for the table header
   */
  public String headerStyle;

  /**
   * The style specifier for the alternative lines
   */
  public String alternativeRowStyle;
  
  /**
   * Create a new Table from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public Table(DataInputWrapper in) {
    super(in);

    tableTitle = in.readUTF();
    setStyle(in.readUTF());

    super.readCommands(in);

    firstRowIsHeader = in.readBoolean();
    firstColumnIsHeader = in.readBoolean();
    headerStyle = in.readUTF();
    alternativeRowStyle = in.readUTF();

    // Column count comes before row count in the stream.
    short columnCount = in.readShort();
    short rowCount = in.readShort();

    columnMinWidth = new int[columnCount];
    columnMaxWidth = new int[columnCount];
    // Even with zero rows, column widths are still sized by columnCount.
    tableData = new String[rowCount][columnCount];

    // Data is stored column by column: each column's min and max width, then that column's cell
    // for every row.
    for (int column = 0; column < columnCount; column++) {
      columnMinWidth[column] = in.readShort();
      columnMaxWidth[column] = in.readShort();

      for (int row = 0; row < rowCount; row++) {
	tableData[row][column] = in.readUTF();
      }
    }

    // No property block follows the default command for tables.
    defaultCommand = in.readUTF();      
  }

  /**
   * Get the column count in this table container.
   *
   * @return column count
   */
  public int getColumnCount() {
    // Stays correct with zero rows, where tableData has no row to measure.
    return columnMinWidth.length;
  }

  /**
   * Get the row count in this table container.
   *
   * @return row count
   */
  public int getRowCount() {
    // Gives the number of rows, since the data is indexed as [row][column].
    return tableData.length;
  }

  public int getObjectType() {
    return 30;
  }
  

}
