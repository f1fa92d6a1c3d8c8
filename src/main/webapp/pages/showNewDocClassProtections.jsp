<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.talrarex.util.DocClassProtection" %>
<%-- Rights to a document class after a change: message and the users/groups with their rights. --%>
<html><body>
<p class="${messageType}">${message}</p>
<table id="protections" data-source="${protectionSource}">
<% List<DocClassProtection> rights = (List<DocClassProtection>) request.getAttribute("alDocClassProtection");
   if (rights != null) for (DocClassProtection p : rights) { %>
<tr><td><%= p.getRight().getResourceName() %></td><td><%= p.getRight().isGroup() %></td><td><%= p.getRight().getRightLevel() %></td><td><%= p.getRight().isCanAddDocumentInArchive() %></td><td><%= p.getRight().isCanAddDocumentInProcess() %></td><td><%= p.getRight().isCanPrint() %></td><td><%= p.getRight().getDocumentDetachType() %></td></tr>
<% } %>
</table>
</body></html>
