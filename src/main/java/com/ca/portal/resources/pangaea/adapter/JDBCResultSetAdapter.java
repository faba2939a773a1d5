package com.ca.portal.resources.pangaea.adapter;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * <B> This adapter creates a cube from a SQL query result set
 *
 */
public class JDBCResultSetAdapter {

  private Table cube;
  private Pivot pivot;

  /** Creates a cube from a JDBC resultset
   * @param cubeName The name to give the newly created cube
   * @param rs A valid JDBC resultset
   * @param dimensionColumns The index of the columns to be considered as dimensions (rows and columns in a pivot table)
   */
  public Table createCube(String cubeName, ResultSet rs, int[] dimensionColumns) throws SQLException {

	// Display the translated message and time the load
  	long start_time = System.currentTimeMillis();
  System.out.print(BasePane.getTranslator().translate("Loading cube from JDBC ResultSet..."));

    ResultSetMetaData rsmd = rs.getMetaData();

    int dimCount = dimensionColumns.length;
    // Sized dimCount + 1 so the last slot is reserved for the measure dimension; only the first
    // dimCount slots are filled here.
    Table[] dimensions = new Table[dimCount + 1];		// one more dimesion the last one,that is the measure one
    for (int i = 0; i < dimCount; i++) {
      // Column indexes are JDBC 1-based positions, and the column labels become the dimension
      // names.
      dimensions[i] = new Table(rsmd.getColumnLabel(dimensionColumns[i]));	// to get the name of the selected columns
    }

    cube = new Table(cubeName, dimensions);
    // store in the cube all the elements 
    String[] keys;	// to get each row aka one measure
    // Each row adds one cube entry keyed by its dimension values; a null column value is stored as
    // a null key.
    while (rs.next()) {
      // A fresh array per row, because addRow may keep the reference it receives.
      keys = new String[dimCount];

      for (int i = 0; i < dimCount; i++) {
        keys[i] = rs.getString(dimensionColumns[i]);	// to get each column aka the different dimension
      }

      cube.addRow(keys);
    }
    // Prints the elapsed load time in milliseconds on the same console line as the start message.
    System.out.println(" "+(System.currentTimeMillis() - start_time)+"ms.");
    return cube;
   }
}
