package com.ca.portal.search.apidefault;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.User;
import com.ca.portal.util.i18n.Translator;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SearchService interface defines APIs to provide object indexing and searching capability.
 * 
 */
public interface SearchService {

    /**
     * Gives callers a SearchObject of the implementation's own type to fill before insert.
     * SearchObjectDefaultImpl casts the Object arguments of setDocumentGroups and setDocumentPrivs
     * to OneToMany and ObjectRec, so values of any other type throw ClassCastException there.
     */
    public SearchObject getSearchObject();

    /**
     * Indexes the object for this doc object
     * 
     * @param searchObject The document object to index.
     * @param isNew True for new objects or false for updating existing objects.
     */
    public boolean insert(SearchObject searchObject, boolean isNew);

    /**
     * Removes the index for this object. The object is identified by its object key and object type.
     * 
     * @param type The object type.
     * @param key The object key.
     */
    public boolean remove(String type, long key);

    /**
     * Develops an example query request.
     * @param t The translator used for the text of the example.
     */
    public String exampleQuery(Translator t);
    
    /**
     * Converts a free-form, natural language or simple query string submitted via this interface to
     * the native query structure of the underlying search engine
     * 
     * @param request The servlet request containing the query.
     * @param associations The parameters and values associated with this query.
     * @return This is converted to a native search query that is searchable by the search engine
     */
    public Object generateQuery(HttpServletRequest request, HashMap associations);

    /**
     * Performs a search with a native query object
     * 
     * @param query The native query representation of this search.
     * @return The results of the search.
     */
    public Object performSearch(Object query);
    
    /**
     * Searches indexed content of the object based on the request query. The request is adjusted to
     * the permissions of the requesting user such that only permitted objects are returned. The
     * initial result page may be returned if requested.
     * 
     * @param request The servlet request contains the query string.
     * @param response The servlet response.
     * @param user The user who submits this query.
     * @param ps The portal session of this user that contains user's locale and other details such
     *          as roles of which the user is a member. Those information is required for ranking
     *          the relevancy.
     * @param queryString The query string specified by the user.
     * @param associations The parameters and values are associated with this query.
     * @param sortBy The column in which to sort the result set
     * @param sortDirection The sort direction, DESC or ASC
     * @param retbuf The buffer receiving the output.
     * @param t The translator for the user's language.
     * @return Whether the search succeeded.
     */
    public boolean search(HttpServletRequest request, HttpServletResponse response, User user,
            PortalSession ps, String queryString, String associations, String sortBy,
            String sortDirection, StringBuffer retbuf, Translator t);

    /**
     * Searches indexed content of the object based on the request query. The request is adjusted to
     * the permissions of the requesting user such that only permitted objects are returned. The
     * initial result page may be returned if requested.
     * 
     * @param user The user who submits this query.
     * @param ps The portal session of this user that contains user's locale and other details such
     *          as roles of which the user is a member. Those information is required for ranking
     *          the relevancy.
     * @param queryString The query string specified by the user.
     * @param associations The parameters and values are associated with this query.
     * @param sortby The column in which to sort the result set
     * @param sortDir The sort direction, DESC or ASC
     * @param pageNum The result page number to display
     * @param pageSize The number of results to display per page
     * @return The result set in an xml document
     */
    public String searchXML(User user, PortalSession ps, String queryString, String associations,
            String sortby, String sortDir, String pageNum, String pageSize);

    /**
     * Optimizes the index file of this search service. The index file layout is optimized so that
     * accessing to the index file will be efficient.
     */
    public void optimize();

}
