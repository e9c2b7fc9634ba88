<%@ page contentType="text/html;charset=UTF-8" %><%--
  Called by the other applications that share this one's news (sharenewsapplist) after their news
  changed: the cached news lists and home pages are built again.
--%><% dalnerio.news.jstl.NewsHome.clearAllNewsCache(); %>
