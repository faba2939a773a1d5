package com.ca.portal.search.portaldefault;

import com.ca.portal.search.apidefault.SearchCondition;
import com.ca.portal.search.apidefault.SearchQuery;
import com.ca.portal.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class sets and gets the search query associated with the searchService. It contains
 * attributes for a SearchCondition, query string, the querys locale, and the querying users portal
 * key. Default query string processing is done by building a native search query string and
 * returning it to the calling application
 * 
 * @see com.ca.portal.search.apidefault.SearchCondition
 */

public class SearchQueryDefaultImpl implements SearchQuery {
  /*
   * Columns whose LIKE and NOT LIKE conditions are combined with OR.
   */
  private static String[] orColumns = {"FILENAME", "OBJECTNAME", "DESCRIPTION"};
  /**
   * List form of orColumns for contains(), filled once in the static block. Matching is
   * case-sensitive, so a column name in another case falls into the AND list.
   */
  private static ArrayList orColumnsList = new ArrayList();
  private ArrayList searchConditions;
  private Locale locale;
  private long userKey;

  private int resultPageSize;
  private int requestedPage;
  private int sortOrder;
  /**
   * Cache for getQueryString. Null means it is built from the conditions on the next call; once
   * built, later addSearchCondition calls do not change it unless setQueryString(null) clears it.
   */
  private String queryString = null;
  private HashMap queryParams;

  static {
    // initialize static variables
    orColumnsList.add(orColumns[0]);
    orColumnsList.add(orColumns[1]);
    orColumnsList.add(orColumns[2]);
  }

  /**
   * Construct a new SearchQueryDefaultImpl
   */
  public SearchQueryDefaultImpl() {
    searchConditions = new ArrayList();
  }

  /**
   * Set the query string for this search query.
   */
  public void setQueryString(String q) {
    queryString = q;
  }

  /**
   * Set the query parameters for this search query.
   */
  public void setQueryParms(HashMap parms) {
    queryParams = parms;
  }

  /**
   * Returns the query parameters.
   * 
   * @return HashMap the query parameters for the current query
   */
  public HashMap getQueryParms() {
    return queryParams;
  }

  /**
   * Build a search query string from individual parameters, and return the string.
   * 
   * @return String This is the native search query statement to submit to the default Portal
   *         engine.
   */
  public String getParamString() {
    // Throws NullPointerException if setQueryParms was never called. Clause order follows HashMap
    // iteration, so it is not stable between maps.
    Set keySet = queryParams.keySet();
    Object[] keys = keySet.toArray();
    StringBuffer buf = new StringBuffer();
    boolean first = true;
    for (int i = 0; i < keys.length; i++) {
      // Keys and values must be Strings; anything else throws ClassCastException.
      String key = (String) keys[i];
      String value = (String) queryParams.get(key);
      // "<AND>" goes only between emitted clauses. Example: {OFINTEREST=x, TYPE=%,
      // NOTOFINTEREST=y} gives "x<AND>NOT y" or "NOT y<AND>x".
      if (value != null && value.length() > 0 && !"%".equals(value)) // if there is no text
      // then any interest
      // matches. No need to add a
      // clause for "%",
      {
        if (first) {
          first = false;
        } else {
          buf.append("<AND>");
        }
        if (key.equalsIgnoreCase("OFINTEREST")) {
          buf.append(value);
        } else if (key.equalsIgnoreCase("NOTOFINTEREST")) {
          buf.append("NOT ").append(value);
        } else {
          buf.append(key).append("=").append(value);
        }
      }
    }
    return buf.toString();
  }

  /**
   * Set the requested result page of this query's result.
   */
  public void setRequestedPage(int requestedPage) {
    this.requestedPage = requestedPage;
  }

  /**
   * Get the requested result page for this query.
   * 
   * @return int This is the index of the requested page of this query's result.
   */
  public int getRequestedPage() {
    return requestedPage;
  }

  /**
   * Set the resultPageSize attribute for this class.
   * 
   * @param resultPageSize The number of fields to display per result page
   */
  public void setResultPageSize(int resultPageSize) {
    this.resultPageSize = resultPageSize;
  }

  /**
   * Returns the resultPageSize attribute of this SearchQueryDefaultImpl instance
   * 
   * @return int The number of fields to display per result page
   */
  public int getResultPageSize() {
    return resultPageSize;
  }

  /**
   * Sets the sort order of this query's result.
   * 
   * @param sortOrder This is the order of the result.
   */
  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  /**
   * Gets the sort order of this query's result.
   * 
   * @return int The sort order of this query's result.
   */
  public int getSortOrder() {
    return sortOrder;
  }

  /**
   * Adds a search condition to this query.
   * 
   * @param searchCondition The search condition to add to the query.
   */
  public void addSearchCondition(SearchCondition searchCondition) {
    searchConditions.add(searchCondition);
  }

  /**
   * Returns the SearchConditions for this query.
   * 
   * @return SearchCondition[] An array of the search conditions that have been added to this query
   */
  public SearchCondition[] getSearchConditions() {
    // Returns a fresh array each call; the SearchCondition objects in it are the ones held by this
    // query.
    SearchCondition[] conditions = new SearchCondition[searchConditions.size()];
    return (SearchCondition[]) searchConditions.toArray(conditions);
  }

  /**
   * This method converts the search conditions to a search query string. It converts the following
   * query structure to a search query string:
   * 
   * <pre>
   * 
   *  METADATA1 = value1 AND METADATA2 BETWEEN value21 AND value22 OR METADATA3 IN (value31, value32, value33) AND KEYVALUE1 = value1
   * 
   * e.g. name LIKE %Sample% AND age BETWEEN 20 AND 30 AND marriagedDate Between '1209767537979' AND '1209767637979' AND propertyValueLegend = 'NAR'
   * </pre>
   * 
   * @return String The search native query statement to submit to the default Portal engine
   */
  public String getQueryString() {

    boolean hasNotLike = false;

    // Conditions are read only on the first call; the built string is then returned unchanged.
    if (this.queryString == null) {

      StringBuffer conditions;
      StringBuffer ret;
      StringBuffer queryString;

      ArrayList tableList = new ArrayList();
      ArrayList orConditionsList = new ArrayList();
      ArrayList notLikeColumnsList = new ArrayList();
      ArrayList andCondtionsList = new ArrayList();

      SearchCondition sc = null; // search condition object for each condition in our array

      queryString = new StringBuffer(getSelectClause()); // build begin of query string
      conditions = new StringBuffer(" WHERE ");

      // Sort the search conditions into OR, NOT LIKE and AND lists
      for (Iterator i = searchConditions.iterator(); i.hasNext();) {
        sc = (SearchCondition) i.next();

        // Populate a list of conditions using OR
        if (orColumnsList.contains(sc.getColumnName()) && "LIKE".equals(sc.getOperator())) {
          orConditionsList.add(sc);
        }
        // Populate a list of conditions using NOT LIKE
        else if (orColumnsList.contains(sc.getColumnName())
            && "NOT LIKE".equals(sc.getOperator())) {
          hasNotLike = true;
          notLikeColumnsList.add(sc);
        } // Populate rest of conditions using And
        else {
          andCondtionsList.add(sc);
        }
      } // End of for loop

      String andClause = getAndClause(andCondtionsList, tableList);
      String orClause = getOrClause(orConditionsList, tableList);
      String fromClause = getFromClause(tableList);
      String joinClause = getJoinClause(tableList);
      String orderClause = getOrderClause();

      if (hasNotLike) {
        String notLike = getNotLikeClause(notLikeColumnsList, tableList);
        // Clause order keeps the WHERE well formed: the join clause ends in "AND ", each AND
        // condition ends in " AND ", and the OR clause always emits something ("1 = 1 " when
        // empty). The NOT IN part starts with its own " AND". Example with one AND condition and
        // no OR: "WHERE <join> AND T.C = 'v' AND 1 = 1  ORDER BY ...".
        ret = new StringBuffer().append(fromClause).append(conditions).append(joinClause).append(
            andClause).append(orClause).append(notLike).append(orderClause);
      } else {
        ret =
            new StringBuffer().append(fromClause).append(conditions).append(joinClause).append(
                andClause).append(orClause).append(orderClause);
      }
      queryString.append(ret.toString()); // combine everything to one final query string.s

      this.queryString = queryString.toString();

    }
    return this.queryString;
  }

  /*
   * builds the order by clause
   */
  private String getOrderClause() {

    // Every sortOrder yields an ORDER BY; only values above 0 take the ascending branch, in which
    // ASC is written after OBJECTKEY alone.
    if (sortOrder > 0) { // positive = asc, otherwise desc
      return new String(" ORDER BY POR_OBJECTREPOS.OBJECTNAME, POR_OBJECTREPOS.OBJECTKEY " + "ASC ");
    } else {
      return new String(" ORDER BY POR_OBJECTREPOS.OBJECTNAME DESC, POR_OBJECTREPOS.OBJECTKEY DESC ");
    }
  }

  /*
   * Builds the join query statements for the multiple tables used
   */
  private String getJoinClause(List tableList) {
    // The trailing "AND " is completed by the AND and OR clauses the caller appends after it.
    StringBuffer joinClause =
        new StringBuffer("POR_OBJECTREPOS.OBJECTKEY = POR_DOCUMENT.OBJECTKEY");

    joinClause.append(" AND POR_OBJECTREPOS.OBJECTKEY = POR_DOCUMENTGROUPS.OBJECTKEY AND ");

    return joinClause.toString();
  }

  /*
   * builds the from clause for the multiple tables used
   */
  private String getFromClause(List tableList) {
    // These three tables must cover every table named in the select and join clauses.
    StringBuffer fromClause = new StringBuffer("FROM POR_DOCUMENT, POR_OBJECTREPOS, POR_DOCUMENTGROUPS");

    return fromClause.toString();
  }

  /**
   * Build the selection clause that determines the set of the fields for the view.
   * 
   * @return String This is a string of the field selections for the select statement
   */
  private String getSelectClause() {
    // SELECT CLAUSE
    StringBuffer selectClause =
        new StringBuffer("SELECT DISTINCT POR_OBJECTREPOS.OBJECTKEY, ");
    selectClause.append("POR_OBJECTREPOS.OBJECTNAME, ");

    selectClause.append("POR_OBJECTREPOS.OWNERREADPRIV, ");
    selectClause.append("POR_OBJECTREPOS.OWNERWRITEPRIV, ");
    selectClause.append("POR_OBJECTREPOS.OWNEREXECUTEPRIV, ");

    selectClause.append("POR_OBJECTREPOS.GROUPREADPRIV, ");
    selectClause.append("POR_OBJECTREPOS.GROUPWRITEPRIV, ");
    selectClause.append("POR_OBJECTREPOS.GROUPEXECUTEPRIV, ");

    selectClause.append("POR_OBJECTREPOS.ENTREADPRIV, ");
    selectClause.append("POR_OBJECTREPOS.ENTWRITEPRIV, ");
    selectClause.append("POR_OBJECTREPOS.ENTEXECUTEPRIV, ");
    selectClause.append("POR_OBJECTREPOS.OWNERID, ");

    // The trailing space lets the FROM clause be appended directly.
    selectClause.append("POR_DOCUMENTGROUPS.GROUPOWNER ");

    return selectClause.toString();

  }

  /**
   * This method calls upon the attributes to the SearchConditions and builds a query string that
   * contains 'OR' clauses between keywords
   * 
   * @param orConditionsList a list of all the search conditions in the query for OR clauses
   * @param tableList the tables used by the query
   * @return String The portion of a Search query that handles keywords
   */
  private String getOrClause(List orConditionsList, List tableList) {

    int conditionsCount = 0;
    boolean hasValues = true;

    // Null inputs give "", but an empty list gives "1 = 1 " so the trailing AND before it still
    // forms valid SQL.
    if ((orConditionsList == null) || (tableList == null)) {
      return "";
    }

    SearchCondition sc = null; // search condition object for each condition in our array

    if (orConditionsList.isEmpty()) {
      return "1 = 1 ";
    }
    // Example: LIKE conditions on T.OBJECTNAME with "a" and T.DESCRIPTION with "o'b" give
    // "(T.OBJECTNAME LIKE '%a%' OR T.DESCRIPTION LIKE '%o''b%') ".
    StringBuffer conditions = new StringBuffer("(");

    for (Iterator i = orConditionsList.iterator(); i.hasNext();) {
      sc = (SearchCondition) i.next();

      String tableName = sc.getTableName();
      String op = sc.getOperator();
      String column = sc.getColumnName();
      String values[] = sc.getValues();

      /*
       * As wildcard is used with conditions to build OR string
       */
      if (values == null) {
        hasValues = false;
      }

      if (!tableList.contains(tableName)) {
        tableList.add(tableName);
      }

      // escape for some special chars "'"
      if (values != null && (values[0].indexOf("'") >= 0)) {
        values[0] = StringUtility.replaceAll(values[0], "'", "''");
      }
      // other special chars: % _ [ ] ^ I@
      if (conditionsCount > 0) { // if more than one condition use OR
        if (hasValues) {
          conditions.append(" OR "
              + tableName
              + "."
              + column
              + " "
              + op
              + " '%" + values[0] + "%'");
        } else {
          conditions.append(" OR " + tableName + "." + column + " " + op + " '%'");
        }
      } else {
        if (hasValues) {
          conditions.append(tableName + "." + column + " " + op + " '%" + values[0] + "%'");
        } else {
          conditions.append(tableName + "." + column + " " + op + " '%'");
        }
      }
      ++conditionsCount;
    } // end of for

    conditions.append(") ");

    return conditions.toString();
  }

  /**
   * This method calls upon the attributes to the SearchConditions and builds a query string that
   * contains 'NOT LIKE' clauses between keywords
   * 
   * @param notLikeConditionsList a list of all the search conditions in the query for NOT LIKE
   *        clauses
   * @param tableList the tables used by the query
   * @return String The portion of a Search query that handles keywords
   */
  private String getNotLikeClause(List notLikeConditionsList, List tableList) {

    int conditionsCount = 0;
    boolean hasValues = true;

    SearchCondition sc = null; // search condition object for each condition in our array

    // Excludes every object where any listed column matches, using a NOT IN subquery. Inside it
    // the operator is written as LIKE because the negation comes from NOT IN. Example: NOT LIKE
    // "x" on T.OBJECTNAME gives " AND POR_OBJECTREPOS.OBJECTKEY NOT IN (SELECT DISTINCT ... WHERE
    // ... AND (T.OBJECTNAME LIKE '%x%')) ".
    StringBuffer conditions = new StringBuffer(" AND POR_OBJECTREPOS.OBJECTKEY NOT IN ");
    conditions.append("(SELECT DISTINCT POR_OBJECTREPOS.OBJECTKEY ");
    conditions.append(this.getFromClause(tableList));
    conditions.append(" WHERE POR_OBJECTREPOS.OBJECTKEY = POR_DOCUMENT.OBJECTKEY AND (");

    for (Iterator i = notLikeConditionsList.iterator(); i.hasNext();) {
      sc = (SearchCondition) i.next();

      String tableName = sc.getTableName();
      sc.getOperator();
      String column = sc.getColumnName();
      String values[] = sc.getValues();

      /*
       * As wildcard is used with conditions to build OR string
       */
      if (values == null) {
        hasValues = false;
      }

      if (!tableList.contains(tableName)) {
        tableList.add(tableName);
      }

      // escape for some special chars "'"
      if (values != null && (values[0].indexOf("'") >= 0)) {
        values[0] = StringUtility.replaceAll(values[0], "'", "''");
      }

      if (conditionsCount > 0) { // if more than one condition use OR
        if (hasValues) {
          conditions.append(" OR "
              + tableName
              + "."
              + column
              + " LIKE '%"
              + values[0]
              + "%'");
        } else {
          conditions.append(" OR " + tableName + "." + column + " LIKE '%'");
        }
      } else {
        if (hasValues) {
          conditions.append(tableName + "." + column + " LIKE '%" + values[0] + "%'");
        } else {
          conditions.append(tableName + "." + column + " LIKE '%'");
        }
      }

      ++conditionsCount;
    } // end of for
    conditions.append(")) ");
    return conditions.toString();
  }

  /**
   * This method calls upon the SearchConditions and builds the portion of the query string that
   * joins conditions with 'AND'
   * 
   * @param andCondtionsList List of all the search conditions in the query for AND clauses
   * @param tableList List of all the tables needed
   * @return String The query string
   */
  private String getAndClause(List andCondtionsList, List tableList) {
    String tableName;
    String column;
    String op;

    SearchCondition sc = null; // search condition object for each condition in our array
    StringBuffer conditions = new StringBuffer();
    Iterator i = andCondtionsList.iterator();
    while (i.hasNext()) {
      sc = (SearchCondition) i.next();

      tableName = sc.getTableName();
      op = sc.getOperator();
      column = sc.getColumnName();
      String values[] = sc.getValues();

      if (!tableList.contains(tableName)) {
        tableList.add(tableName);
      }

      // A single value is written with whatever operator is given; for IN it is wrapped in
      // parentheses, as in "T.C IN( 'v') AND ". An empty values array adds nothing, and a null
      // array throws NullPointerException.
      if (values.length == 1) {

        conditions.append(tableName + "." + column + " " + op);

        if (op.toUpperCase().equals("IN")) {
          conditions.append("(");
        }

        conditions.append(" '" + escapeQuotes(values[0]) + "'");

        if (op.toUpperCase().equals("IN")) {
          conditions.append(")");
        }
        // Every condition ends with " AND "; the OR clause the caller appends afterwards completes
        // the expression.
        conditions.append(" AND ");
      } else if (values.length > 1) {
        // With more than one value, only IN and BETWEEN operators are rendered.
        if (op.toUpperCase().equals("IN")) {
          getInCondition(conditions, tableName, column, values);
        } else if (op.toUpperCase().equals("BETWEEN")) {
          getBetweenCondition(conditions, tableName, column, values);
        }

        conditions.append(" AND ");
      }
    } // end of ands
    return conditions.toString();
  }

  /*
   * Doubles single quotes so a value can be placed inside a quoted SQL literal.
   */
  private static String escapeQuotes(String value) {
    // A null value stays null, and string concatenation then writes it as 'null' inside the
    // quotes.
    return value == null ? null : StringUtility.replaceAll(value, "'", "''");
  }

  /**
   * Builds a "BETWEEN" argument where there are 2 values.
   * 
   * @param sqlPhrase The logical sql phrase being built.
   * @param tableName The table name for this portion of the phrase.
   * @param column The column name for the portion of the phrase.
   * @param values The values for this portion of the phrase.
   */
  private void
      getBetweenCondition(StringBuffer sqlPhrase, String tableName, String column, String values[]) {

    // Uses values[0] and values[1] only. Example: {"1", "5"} gives "T.C BETWEEN '1' AND '5'".
    sqlPhrase.append(tableName
        + "."
        + column
        + " BETWEEN '"
        + escapeQuotes(values[0]) + "' AND '" + escapeQuotes(values[1]) + "'");
  }

  /**
   * Builds the "IN" portions of the SQL phrase that contains several choices.
   * 
   * @param sqlPhrase The logical sql phrase being built.
   * @param tableName The table name for this portion of the phrase.
   * @param column The column name for the portion of the phrase.
   * @param values The values for this portion of the phrase.
   */
  private void
      getInCondition(StringBuffer sqlPhrase, String tableName, String column, String[] values) {
    // Called only with two or more values, so the closing parenthesis is always written. Example:
    // {"a", "b'c"} gives "T.C IN ('a','b''c')".
    sqlPhrase.append(tableName + "." + column + " IN (");
    int index = 0;

    while (index < values.length) {
      sqlPhrase.append("'" + escapeQuotes(values[index]) + "'");
      ++index;
      if (index < values.length) {
        sqlPhrase.append(",");
      } else {
        sqlPhrase.append(")");
      }
    }

  }

  /**
   * Sets the locale for this query.
   * 
   * @param locale The locale attribute for this query
   */
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Gets the locale to be used for this query.
   * 
   * @return Locale The locale of the calling application
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Sets the portal user key of the user who requested the query.
   * 
   * @param userKey The user key of the requesting user.
   */
  public void setPortalUserKey(long userKey) {
    this.userKey = userKey;

  }

  /**
   * Gets the user key of the user who requested the search
   * 
   * @return long The user key of the requesting user.
   */
  public long getPortalUserKey() {
    return userKey;
  }
}
