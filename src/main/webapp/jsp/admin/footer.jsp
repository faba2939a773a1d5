<%@ page session="false" %></BODY>
</HTML>
