package com.ca.portal.search.apidefault;

/**
 * SearchCondition class represents the criterion used by SearchService, which provides a simplified
 * attributes column-to-value matching criterion in a search query represented in SearchQuery.
 * 
 * @see SearchQuery
 */
public interface SearchCondition {

  /**
   * Sets the table name for this search condition.
   * 
   * @param table The table name used for this search criterion.
   */
  public void setTableName(String table);

  /**
   * Returns the table name for this search condition.
   * 
   * @return The table name used for this search criterion.
   */
  public String getTableName();

  /**
   * Sets the column name for this search condition
   * 
   * @param column The column name used for this search criterion.
   */
  public void setColumnName(String column);

  /**
   * Returns the column name for this search condition.
   * 
   * @return The column name used for this search criterion.
   */
  public String getColumnName();

  /**
   * Sets the operator for this search condition.
   * 
   * @param operator The operator to use with values in this search condition.
   */
  public void setOperator(String operator);

  /**
   * Returns the operator for this search condition.
   * 
   * @return The operator used for this search criterion.
   */
  public String getOperator();

  /**
   * Sets the values for this search condition.
   * 
   * @param values The values used for this search criterion.
   */
  public void setValues(String values[]);

  /**
   * Returns the values for this search condition.
   * 
   * @return The values used for this search criterion.
   */
  public String[] getValues();

}
