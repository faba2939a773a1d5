<%-- the same attributes as the other engine's results --%><%@ include file="autonomyresults.jsp" %>
