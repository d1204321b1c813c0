<%-- The files waiting for a workflow (model WORKFLOW_FILE_HISTORY of WorkFlowServiceImpl.getExecutedFiles: ACCOUNT_NAME,
     WORKFLOW_GROUP and WORKFLOW_ITEM_NAME by their own names): bGServicesMgrController.processData (exec/file) runs the
     selected ones (processFiles), deletes them (deleteFiles), shows one (viewFile), or runs the files uploaded here --%>
<c:set var="wfgKey" value="${model['ACCOUNT_NAME']}/${model['WORKFLOW_GROUP']}"/>
<c:set var="wfKey" value="${wfgKey}/${model['WORKFLOW_ITEM_NAME']}"/>
<h3>Files waiting for <c:out value="${wfKey}"/></h3>
<form method="post" action="<c:url value='/bridgegate/ops/proc/exec/file'/>">
<input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${model.ACCOUNT_NAME}'/>"/>
<input type="hidden" name="WORKFLOW_GROUP" value="<c:out value='${wfgKey}'/>"/>
<input type="hidden" name="WORKFLOW_ITEM_NAME" value="<c:out value='${wfKey}'/>"/>
<table border="1"><tr><th></th><th>file</th><th>folder</th><th>size</th><th>time</th></tr>
<c:forEach var="f" items="${model['WORKFLOW_FILE_HISTORY']}"><tr><td><input type="checkbox" name="WORKFLOW_FILES" value="<c:out value='${f.fileName}'/>"/></td>
 <td><a href="<c:url value='/bridgegate/ops/proc/exec/file'><c:param name='viewFile' value='true'/><c:param name='FILE_NAME' value='${f.fileName}'/><c:param name='FILE_PATH' value='${f.filePath}'/><c:param name='ACCOUNT_NAME' value='${model.ACCOUNT_NAME}'/><c:param name='WORKFLOW_GROUP' value='${model.WORKFLOW_GROUP}'/><c:param name='WORKFLOW_ITEM_NAME' value='${model.WORKFLOW_ITEM_NAME}'/></c:url>"><c:out value="${f.fileName}"/></a></td>
 <td><c:out value="${f.filePath}"/></td><td><c:out value="${f.fileSize}"/></td><td><c:out value="${f.fileTime}"/></td></tr></c:forEach></table>
<button type="submit" name="processFiles" value="true">Run the selected files</button> <button type="submit" name="deleteFiles" value="true">Delete the selected files</button>
</form>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/ops/proc/exec/file'><c:param name='processFiles' value='true'/><c:param name='ACCOUNT_NAME' value='${model.ACCOUNT_NAME}'/><c:param name='WORKFLOW_GROUP' value='${wfgKey}'/><c:param name='WORKFLOW_ITEM_NAME' value='${wfKey}'/></c:url>">
<input type="file" name="upload" multiple="multiple"/> <input type="submit" value="Upload and run"/>
</form>
