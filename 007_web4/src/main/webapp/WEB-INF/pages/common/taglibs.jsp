<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@
 taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@
 taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%@
 taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%@
 taglib prefix="spring" uri="http://www.springframework.org/tags" %><%@
 taglib prefix="display" uri="http://displaytag.sf.net" %>
