package com.ca.portal.search.portaldefault;

import com.ca.portal.search.apidefault.SearchCondition;

/**
 * This class contains the default implementation of the SearchCondition for
 * the Portal Default Implementation: one table column, an operator (such as
 * "LIKE") and the values to match.
 * 
 * @see com.ca.portal.search.apidefault.SearchCondition
 */
public class SearchConditionDefaultImpl implements SearchCondition {

    /**
     * All fields are null until set, and the setters check nothing.
     */
    private String tableName;
    private String columnName;
    /**
     * The operator is kept as free text. Nothing here limits it to known operators.
     */
    private String operator;
    private String[] values;

    /**
     * Sets the table name for this search condition.
     * 
     * @param table The table name used for this search criterion.
     */
    public void setTableName(String table) {
        this.tableName = table;
    }

    /**
     * Returns the table name for this search condition.
     * 
     * @return The table name used for this search criterion.
     */
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Sets the column name for this search condition.
     * 
     * @param column The column name used for this search criterion.
     */
    public void setColumnName(String column) {
        this.columnName = column;
    }

    /**
     * Returns the column name for this search condition.
     * 
     * @return The column name used for this search criterion.
     */
    public String getColumnName() {
        return this.columnName;
    }

    /**
     * Sets the operator for this search condition.
     * 
     * @param operator The operator to use with values in this search condition.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Returns the operator for this search condition.
     * 
     * @return The operator used for this search criterion.
     */
    public String getOperator() {
        return this.operator;
    }

    /**
     * Sets the values for this search condition.
     * 
     * @param values The values used for this search criterion.
     */
    public void setValues(String values[]) {
        // The caller's array is stored as it is, so later changes to it show in this condition.
        this.values = values;
    }

    /**
     * Returns the values for this search condition.
     * 
     * @return The values used for this search criterion.
     */
    public String[] getValues() {
        // This returns the stored array itself, not a copy.
        return this.values;
    }
}
