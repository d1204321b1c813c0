package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Workflow item that holds a comment
 */
public class CommentItem extends WorkflowItem {
  private static final long serialVersionUID = 1L;
  private String comment = "";

  /**
   * Starts as not executed so performedAction stays false until execute has run.
   */
  public CommentItem() {
    super();

    setAction("COMMENT");
    setType("COMMENT");
    setStatus(IWorkflowStatus.STATUS_NOT_EXECUTED);
  }

  @Override
  public String getImagePath16() {
    return ImageUtil.imgComment16;
  }

  @Override
  public String getImagePath24x16() {
    return ImageUtil.imgComment24x16;
  }

  @Override
  public String getWithDescrImagePath16() {
    // Uses the 24x16 image even though this getter is for the 16-pixel description image.
    return ImageUtil.imgComment24x16;
  }

  @Override
  public String getImagePath32() {
    return ImageUtil.imgComment32;
  }

  /**
   * Only records the comment as a status message
   */
  @Override
  public WFSession execute(WFSession wfS) {
    setWfSession(wfS);
    // Any exception while recording the message is swallowed; status has already been set to
    // complete by then.
    try {
      setExecuted(true);
      setStatus(IWorkflowStatus.STATUS_COMPLETE);
      getWfSession().appendStatusMessage(LocalizedText.encodeKey("MSG_COMMENT_ITEM") + ": " + getComment(), getId());
    } catch (Exception ex) {
    }
    return wfSession;
  }

  @Override
  public String toString() {
    return "Comment";
  }

  /**
   * Return the description of this CommentItem by adding
   * the localized name COMMENT and the name to a string.
   * @return String: name + Type.
   */
  @Override
  public String getNameAndType() {
    return LocalizedText.getLocalizedString("COMMENT") + ": " + getName();
  }

  public ArrayList getSessionVarNames(String idIn) {
    ArrayList retList = new ArrayList();
    return retList;
  }

  public HashMap getTemplateAttribs() {
    HashMap attribMap = new HashMap();
    attribMap.put("ACTION", getAction());
    attribMap.put("COMMENT", getComment());
    attribMap.put("ENABLED", isEnabled() ? "TRUE" : "FALSE");
    attribMap.put("ID", getId());
    attribMap.put("LOG_WFITEM_DETAILS", isLogWfItemDetails() ? "TRUE" : "FALSE");
    attribMap.put("NAME", getName());
    return attribMap;
  }

  /**
   * @param comment The comment to set.
   */
  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * @return Returns the comment.
   */
  public String getComment() {
    return comment;
  }

  /**
   * Returns the status of this item.
   * @return String
   */
  public String getStatus() {
    return status;
  }

  public void setAttribs(HashMap attribMap) {
    // The comment is read before the superclass attributes are applied; a missing key sets it to
    // null.
    setComment((String) attribMap.get("COMMENT"));
    super.setAttribs(attribMap);
  }

  @Override
  public boolean performedAction() {
    boolean performed = false;
    if (STATUS_COMPLETE.equals(status)) {
      performed = true;
    }
    return performed;
  }

}
