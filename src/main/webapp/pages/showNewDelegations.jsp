<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.valdador.pwfl.administration.substitution.SubstitutionDto" %>
<%-- Substitutions (delegations) after one was deleted: message, the page and the total. --%>
<html><body>
<p class="${messageType}">${message}</p>
<p id="total">${maxPageSize}</p>
<table id="delegations">
<% List<SubstitutionDto> delegations = (List<SubstitutionDto>) request.getAttribute("alDelegations");
   if (delegations != null) for (SubstitutionDto d : delegations) { %>
<tr><td><%= d.getId() %></td><td><%= d.getProcessDefId() %></td><td><%= d.getRoleId() %></td><td><%= d.getSubstitutedUserName() %></td><td><%= d.getSubstituteUserName() %></td><td><%= d.getStartDate() %></td><td><%= d.getFinishDate() %></td></tr>
<% } %>
</table>
</body></html>
