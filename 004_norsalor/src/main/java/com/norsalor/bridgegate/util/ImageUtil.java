package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.log.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.commerce.util.BASE64Decoder;
import javax.imageio.ImageIO;

/**
 * Static references for image resources. All images should be accessed from
 * here
 */
public class ImageUtil {
	/**
	 * Only this path is final; every other path field in the class is a plain public static
	 * String, so any code can reassign it at run time. Each path starts with "/", and most sized
	 * icons live in a "/16/" or "/32/" folder matching the number at the end of the field name.
	 */
	public static final String imgJsonRootRecord = "/16/curly-braces.gif";
	/**
	 * Media navigation icons in the 16 pixel folder; the 32 pixel set further down uses the same
	 * file names under "/32/".
	 */
	public static String imgNavigationStop16 = "/16/Navigation Media Stop.gif";
	public static String imgNavigationStepForward16 = "/16/NavigationStep.gif";
	public static String imgNavigationStepBackward16 = "/16/Navigation Media Step Backward.gif";
	public static String imgNavgiationRewind16 = "/16/Navigation Media Rewind.gif";
	public static String imgNavigationPlay16 = "/16/Navigation Media Play.gif";
	public static String imgNavigationPause16 = "/16/Navigation Media Pause.gif";
	/**
	 * Resume shares its file with imgNavigationPlay16, so both states show the same picture.
	 */
	public static String imgNavigationResume16 = "/16/Navigation Media Play.gif";
	public static String imgNavigationFastForward16 = "/16/Navigation Media Fast Forward.gif";
	public static String imgEmail16 = "/16/Email.gif";

	/**
	 * Sort indicator icons for the off, ascending and descending states, in both sizes.
	 */
	public static String imgSort_ARROW16 = "/16/Arrow_off.gif";
	public static String imgSort_ARROWUP16 = "/16/Arrow_up.gif";
	public static String imgSort_ARROWDOWN16 = "/16/Arrow_down.gif";

	public static String imgNavigationStop32 = "/32/Navigation Media Stop.gif";
	public static String imgNavigationStepForward32 = "/32/Navigation Media Step Forward.gif";
	public static String imgNavigationStepBackward32 = "/32/Navigation Media Step Backward.gif";
	public static String imgNavgiationRewind32 = "/32/Navigation Media Rewind.gif";
	public static String imgNavigationPlay32 = "/32/Navigation Media Play.gif";
	public static String imgNavigationPause32 = "/32/Navigation Media Pause.gif";
	public static String imgNavigationFastForward32 = "/32/Navigation Media Fast Forward.gif";
	public static String imgEmail32 = "/32/Email.gif";

	public static String imgSort_ARROW32 = "/32/Arrow_off.gif";
	public static String imgSort_ARROWUP32 = "/32/Arrow_up.gif";
	public static String imgSort_ARROWDOWN32 = "/32/Arrow_down.gif";
	/**
	 * Points at the same file as imgHelp16 further down.
	 */
	public static String imgHelpIcon16 = "/16/Help.gif";

	public static String imgViewerIcon16 = "/16/Viewer Icon.gif";
	public static String imgTemplateViewerIcon16 = "/16/Tree View.gif";
	/**
	 * The navigator and template viewer icons share the same "Tree View" file.
	 */
	public static String imgNavigatorIcon16 = "/16/Tree View.gif";

	public static String imgTextViewer16 = "/16/Text Viewer.gif";
	public static String imgHexViewer16 = "/16/Hex Viewer.gif";
	/**
	 * Both external viewer sizes reuse the "Find Text" image.
	 */
	public static String imgExternalViewer16 = "/16/Find Text.gif";
	public static String imgExternalViewer32 = "/32/Find Text.gif";
	public static String imgPrint16 = "/16/Printer.gif";

	public static String imgVisualWorkflow16 = "/16/VisualWorkflow.gif";
	public static String imgVisualWorkflow32 = "/32/VisualWorkflow.gif";

	public static String imgResults16 = "/16/Document.gif";

	public static String imgBlackDot16 = "/16/Black Dot.gif";

	public static String imgCopy16 = "/16/Copy.gif";
	public static String imgPaste16 = "/16/Paste.gif";

	public static String imgMessageBoxErrorIcon32 = "/32/Symbol Error.gif";
	public static String imgMessageBoxInfoIcon32 = "/32/Symbol Chat.gif";

	/**
	 * The application icon is an .ico file, unlike the GIF and JPEG files around it.
	 */
	public static String imgApplicationIcon16 = "/16/BridgeGate.ico";

	/**
	 * Splash screens sit at the resource root with no size folder, one file per variant named in
	 * the field suffix.
	 */
	public static String imgSplashScreen = "/SplashScreen.jpg";
	public static String imgSplashScreenStudent = "/SplashScreen_STUDENT.jpg";
	public static String imgSplashScreenExpress = "/SplashScreen_EXPRESS.jpg";
	public static String imgSplashScreenProfessional = "/SplashScreen_PROFESSIONAL.jpg";
	public static String imgSplashScreenHealth = "/SplashScreen_HEALTH.jpg";

	/**
	 * The help screen images also sit at the resource root.
	 */
	public static String imgHelpScreen = "/helpScreen.jpg";
	public static String imgHelpScreenHealth = "/helpScreenHealth.jpg";

	public static String imgWarning16 = "/16/Symbol Warning.gif";
	public static String imgCheck16 = "/16/Symbol Check.gif";

	public static String imgWizard16 = "/16/Wizard.gif";

	public static String imgDelete16 = "/16/Symbol Delete.gif";

	public static String imgMove16 = "/16/Move.gif";
	public static String imgRename16 = "/16/Rename.gif";

	public static String imgLogin32 = "/32/Symbol Security.gif";
	/**
	 * Shares its file with imgLogin32's 16 pixel counterpart and with imgTransferLock16.
	 */
	public static String imgLock16 = "/16/Symbol Security.gif";

	public static String imgRoot16 = "/16/Root Tree Icon.gif";
	/**
	 * imgRecord16, imgWorkflowGroup16 and imgFolder16 all resolve to the same "Folder.gif".
	 */
	public static String imgRecord16 = "/16/Folder.gif";
	public static String imgWorkflowGroup16 = "/16/Folder.gif";
	public static String imgRecordMapping16 = "/16/Record Mapping.gif";
	public static String imgCompoundRecordMapping16 = "/16/Network Folder.gif";

	public static String imgClipboard16 = "/16/Clipboard.gif";

	public static String imgStatusFlagYellow16 = "/16/Status Flag Yellow.gif";
	public static String imgStatusFlagGreen16 = "/16/Status Flag Green.gif";
	public static String imgStatusFlagRed16 = "/16/Status Flag Red.gif";
	public static String imgStatusFlagBlue16 = "/16/Status Flag Blue.gif";

	public static String imgEditRule16 = "/16/Settings.gif";

	public static String imgElement16 = "/16/Element.gif";
	public static String imgElement32 = "/32/Element.gif";

	public static String imgElementLoop16 = "/16/Element Loop.gif";
	public static String imgElementLoop32 = "/32/Element Loop.gif";

	public static String imgConditionIF16 = "/16/Conditional_IF.gif";
	public static String imgConditionELSE16 = "/16/Conditional_ELSE.gif";

	public static String imgConditionIF32 = "/32/Conditional_IF.gif";
	public static String imgConditionELSE32 = "/32/Conditional_ELSE.gif";

	public static String imgTradingPartner16 = "/16/Trading Partner.gif";
	public static String imgTradingPartner32 = "/32/Trading Partner.gif";

	public static String imgVariable16 = "/16/Variable.gif";
	public static String imgVariableCollection16 = "/16/Variable Collection.gif";
	public static String imgVariable32 = "/32/Variable.gif";

	public static String imgAction16 = "/16/action_icon.gif";
	public static String imgAction32 = "/32/action_icon.gif";

	public static String imgComment16 = "/16/comment.gif";
	public static String imgComment32 = "/32/comment.gif";

	public static String imgStop16 = "/16/stop.gif";
	public static String imgStop32 = "/32/stop.gif";

	public static String imgVariableCollection32 = "/32/Variable Collection.gif";

	public static String imgAttribute16 = "/16/Attribute.gif";
	public static String imgAttribute32 = "/32/Attribute.gif";

	public static String imgPlugin16 = "/16/Plugin.gif";
	public static String imgPlugin32 = "/32/Plugin.gif";

	public static String imgSequence16 = "/16/Sequence.gif";
	public static String imgCustomDBField16 = "/16/Coins.gif";
	public static String imgDatabaseColumn16 = "/16/Database Column.gif";
	public static String imgDatabaseColumnPrimary16 = "/16/Database Column Primary.gif";
	public static String imgDatabaseColumnUnique16 = "/16/DatabaseColumnUnique.gif";

	public static String imgField16 = "/16/Field.gif";
	public static String imgField32 = "/32/Field.gif";

	public static String imgFieldLoop16 = "/16/Field Loop.gif";
	public static String imgFieldLoop32 = "/32/Field Loop.gif";

	/**
	 * The field group icons are JPEG files, while the loop variants next to them are GIFs.
	 */
	public static String imgFieldGroup16 = "/16/Field Group.jpg";
	public static String imgFieldGroup32 = "/32/Field Group.jpg";

	public static String imgFieldGroupLoop16 = "/16/Field Group Loop.gif";
	public static String imgFieldGroupLoop32 = "/32/Field Group Loop.gif";

	public static String imgLoop16 = "/16/Loop.gif";

	public static String imgQuestion16 = "/16/QuestionMark.gif";

	public static String imgGlobalSubstitution16 = "/16/Global Substitution.gif";

	/**
	 * One rename, reload, delete and move icon for each of inbound, outbound and workflow items.
	 */
	public static String imgRenameInbound16 = "/16/Rename Inbound.gif";
	public static String imgReloadInbound16 = "/16/Reload Inbound.gif";
	public static String imgDeleteInbound16 = "/16/Delete Inbound.gif";
	public static String imgMoveInbound16 = "/16/Move Inbound.gif";
	public static String imgRenameOutbound16 = "/16/Rename Outbound.gif";
	public static String imgReloadOutbound16 = "/16/Reload Outbound.gif";
	public static String imgDeleteOutbound16 = "/16/Delete Outbound.gif";
	public static String imgMoveOutbound16 = "/16/Move Outbound.gif";
	public static String imgRenameWorkflow16 = "/16/Rename Workflow.gif";
	public static String imgReloadWorkflow16 = "/16/Reload Workflow.gif";
	public static String imgDeleteWorkflow16 = "/16/Delete Workflow.gif";
	public static String imgMoveWorkflow16 = "/16/Move Workflow.gif";

	public static String imgWorkflow16 = "/16/Objects.gif";
	public static String imgWorkflow32 = "/32/Objects.gif";

	public static String imgInboundTemplate16 = "/16/Inbound Template.gif";
	public static String imgOutboundTemplate16 = "/16/Outbound Template.gif";

	public static String imgError16 = "/16/Symbol Error.gif";
	public static String imgError32 = "/32/Symbol Error.gif";

	public static String imgDisabledSchedule16 = "/16/Disabled Clock Alarm.gif";
	public static String imgSchedule16 = "/16/Clock Alarm.gif";
	public static String imgSchedule32 = "/32/Clock Alarm.gif";

	/**
	 * imgServices16 and imgGlobe16 share the same "Globe.gif".
	 */
	public static String imgServices16 = "/16/Globe.gif";
	public static String imgServices32 = "/32/Globe.gif";

	public static String imgRenameSchedule16 = "/16/Rename Schedule.gif";
	public static String imgReloadSchedule16 = "/16/Reload Schedule.gif";
	public static String imgDeleteSchedule16 = "/16/Delete Schedule.gif";

	public static String imgSave32 = "/32/Save.gif";
	public static String imgSave16 = "/16/Save.gif";

	public static String imgConfig16 = "/16/Configuration Tools.gif";

	public static String imgSSL16 = "/16/SSL.gif";

	public static String imgUserGrp16 = "/16/User Group.gif";

	public static String imgSSL32 = "/32/SSL.gif";

	public static String imgHelp32 = "/32/Help.gif";
	public static String imgHelp16 = "/16/Help.gif";

	public static String imgTest16 = "/16/Key.gif";

	public static String imgAccounts32 = "/32/User Group Business.gif";

	public static String imgInboundTemplate32 = "/32/Inbound Template.gif";
	public static String imgOutboundTemplate32 = "/32/Outbound Template.gif";

	public static String imgTestTemplate32 = "/32/Test Template.gif";
	public static String imgTestTemplate16 = "/16/Test Template.gif";
	
	public static String imgTestWorkflow32 = "/32/Test Workflow.gif";
	public static String imgTestWorkflow16 = "/16/Test Workflow.gif";

	public static String imgTransfer32 = "/32/Network Harddisk.gif";
	public static String imgTransfer16 = "/16/Network Harddisk.gif";

	public static String imgNewItem16 = "/16/New Item.gif";

	public static String imgGlobe16 = "/16/Globe.gif";

	public static String imgFolder16 = "/16/Folder.gif";
	public static String imgFolder32 = "/32/Folder.gif";
	public static String imgPage16 = "/16/Document.gif";

	public static String imgLine = "/wizard_line.jpg";
	public static String imgBlackLine = "/blackLine.jpg";
	public static String imgBlueSwoosh = "/blueSwoosh.jpg";

	public static String imgExpress = "/express.jpg";

	public static String imgComputer16 = "/16/PC Desktop.gif";

	public static String imgTranslate16 = "/16/Analyze.gif";
	public static String imgTranslate32 = "/32/Analyze.gif";

	public static String imgNavigationArrowLeft16 = "/16/Navigation 1 Left Green.gif";

	public static String imgWorkflowLocked16 = "/16/Locked Workflow.gif";

	public static String imgInboundLocked16 = "/16/Locked Inbound Template.gif";
	public static String imgOutboundLocked16 = "/16/Locked Outbound Template.gif";

	public static String imgMagnifyingGlass16 = "/16/Symbol Search.gif";
	public static String imgFind16 = "/16/Find.gif";
	public static String imgReplace16 = "/16/Replace_icon.gif";

	public static String imgDownArrowIcon16 = "/16/downArrow.gif";
	public static String imgUpArrowIcon16 = "/16/upArrow.gif";

	public static String imgDragDropIcon = "/dragDropIcon.gif";

	public static String imgDeleteWorkflowGroup16 = "/16/Delete Workflow Group.gif";

	public static String imgRenameWorkflowGroup16 = "/16/Rename Workflow Group.gif";

	public static String imgQuickFieldAdd16 = "/16/QuickFieldAdd.gif";
	public static String imgQuickFieldAdd32 = "/32/QuickFieldAdd.gif";

	/**
	 * Table row markers sit at the resource root rather than in a size folder.
	 */
	public static String imgTableRowBlank16 = "/tableRowBlank.gif";
	public static String imgTableRowBlankSmall16 = "/tableRowBlankSmall.gif";
	public static String imgTableRowCurrent16 = "/tableRowCurrent.gif";
	public static String imgTableRowNew16 = "/tableRowNew.gif";

	public static String imgTransferLock16 = "/16/Symbol Security.gif";
	public static String imgTransferUnlock16 = "/16/Symbol Security Unlocked.gif";

	public static String imgMinimize16 = "/16/minimize.gif";
	public static String imgMaximize16 = "/16/maximize.gif";

	public static String imgPopOut16 = "/16/popOut.gif";

	public static String imgCollapseAll16 = "/16/Collapse Up.gif";
	public static String imgExpandAll16 = "/16/Collapse Down.gif";

	public static String imgRevisionHistory16 = "/16/Revision History.gif";

	public static String imgCalendar16 = "/16/Calendar 2.gif";

	public static String imgArrowImage16 = "/16/Arrow Right.gif";
	public static String imgHideToolbarIcon16 = "/16/hideToolbar.gif";
	public static String imgShowToolbarIcon16 = "/16/showToolbar.gif";
	public static String inOutMapIcon = "/inOutMapIcon.gif";

	public static String imgDisplayAll16 = "/16/Show Lines.gif";
	public static String imgHideAll16 = "/16/Remove Lines.gif";
	
	public static String imgConnected = "/dbConnected.gif";
	public static String imgDisconnected = "/dbDisconnected.gif";
	
	public static String imgAddToTemplate="/addToTemplate.gif";
	public static String imgAddFields="/addFields.gif";

	/**
	 * One 16 pixel icon per status name, with a matching 32 pixel set below.
	 */
	public static String STATUS_COMPLETE_16 = "/16/STATUS_COMPLETE.gif";
	public static String STATUS_ERROR_16 = "/16/STATUS_ERROR.gif";
	public static String STATUS_ERROR_INPROGRESS_16 = "/16/STATUS_ERROR_INPROGRESS.gif";
	public static String STATUS_PROCESSING_16 = "/16/STATUS_PROCESSING.gif";
	public static String STATUS_QUEUED_16 = "/16/STATUS_QUEUED.gif";
	public static String STATUS_QUEUED_FOR_REPROCESS_16 = "/16/STATUS_QUEUED_FOR_REPROCESS.gif";
	public static String STATUS_REMOVED_FROM_QUEUE_16 = "/16/STATUS_REMOVED_FROM_QUEUE.gif";
	public static String STATUS_RESOLVED_16 = "/16/STATUS_RESOLVED.gif";
	public static String STATUS_SUCCESS_16 = "/16/STATUS_SUCCESS.gif";
	public static String STATUS_SUCCESS_NO_DATA_16 = "/16/STATUS_SUCCESS_NO_DATA.gif";
	public static String STATUS_TRANSLATION_ERRORS_16 = "/16/STATUS_TRANSLATION_ERRORS.gif";
	public static String STATUS_DISABLED_16 = "/16/STATUS_DISABLED.gif";
	public static String STATUS_NOT_EXECUTED_16 = "/16/STATUS_NOT_EXECUTED.gif";
	public static String STATUS_USER_CANCELLED_16 = "/16/STATUS_USER_CANCELLED.gif";
	public static String STATUS_VALIDATION_ERRORS_16 = "/16/STATUS_VALIDATION_ERRORS.gif";
	/**
	 * The unknown status reuses the complete status image.
	 */
	public static String STATUS_UNKNOWN_16 = "/16/STATUS_COMPLETE.gif";

	public static String STATUS_COMPLETE_32 = "/32/STATUS_COMPLETE.gif";
	public static String STATUS_DISABLED_32 = "/32/STATUS_DISABLED.gif";
	public static String STATUS_ERROR_32 = "/32/STATUS_ERROR.gif";
	public static String STATUS_NOT_EXECUTED_32 = "/32/STATUS_NOT_EXECUTED.gif";
	public static String STATUS_ERROR_INPROGRESS_32 = "/32/STATUS_ERROR_INPROGRESS.gif";
	public static String STATUS_PROCESSING_32 = "/32/STATUS_PROCESSING.gif";
	public static String STATUS_QUEUED_FOR_REPROCESS_32 = "/32/STATUS_QUEUED_FOR_REPROCESS.gif";
	public static String STATUS_QUEUED_32 = "/32/STATUS_QUEUED.gif";
	public static String STATUS_REMOVED_FROM_QUEUE_32 = "/32/STATUS_REMOVED_FROM_QUEUE.gif";
	public static String STATUS_RESOLVED_32 = "/32/STATUS_RESOLVED.gif";
	public static String STATUS_SUCCESS_32 = "/32/STATUS_SUCCESS.gif";
	public static String STATUS_SUCCESS_NO_DATA_32 = "/32/STATUS_SUCCESS_NO_DATA.gif";
	public static String STATUS_TRANSLATION_ERRORS_32 = "/32/STATUS_TRANSLATION_ERRORS.gif";
	public static String STATUS_USER_CANCELLED_32 = "/32/STATUS_USER_CANCELLED.gif";
	public static String STATUS_VALIDATION_ERRORS_32 = "/32/STATUS_VALIDATION_ERRORS.gif";
	/**
	 * As in the 16 pixel set, unknown shares the complete status image.
	 */
	public static String STATUS_UNKNOWN_32 = "/32/STATUS_COMPLETE.gif";

	// Begin BAM related
	public static String BAM_ICON_DEFAULT = "/bam/default.png";
	/**
	 * BAM icons are PNG files under "/bam/", unlike the GIF folders used elsewhere.
	 */
	public static String BAM_ICON_COMMS = "/bam/comm.png";
	public static String BAM_ICON_ERROR = "/bam/error.png";
	public static String BAM_ICON_BROKEN_COMMS = "/bam/broken-com.png";
	public static String BAM_ICON_PROCESSING = "/bam/processing.png";
	public static String BAM_ICON_TIMECOMPLY = "/bam/time-compy.png";
	public static String BAM_ICON_GETDATA = "/bam/get-data.png";

	// End BAM
	public static String imgActionWithDescr16 = "/16/actionwithdescr.gif";

	/**
	 * Variants whose file name appends "withdescr" to the base icon's name.
	 */
	public static String imgPluginWithDescr16 = "/16/Pluginwithdescr.gif";

	public static String imgWorkflowWithDescr16 = "/16/Objectswithdescr.gif";

	public static String imgCommentWithDescr16 = "/16/commentwithdescr.gif";

	public static String imgConditionELSEWithDescr16 = "/16/Conditional_ELSEwithdescr.gif";

	public static String imgErrorWithDescr16 = "/16/Symbol Errorwithdescr.gif";

	public static String imgInboundTemplateWithDescr16 = "/16/Inbound Templatewithdescr.gif";

	public static String imgConditionIFWithDescr16 = "/16/Conditional_IFwithdescr.gif";

	public static String imgScheduleWithDescr16 = "/16/Clock Alarmwithdescr.gif";

	public static String imgDisabledScheduleWithDescr16 = "/16/Disabled Clock Alarmwithdescr.gif";

	public static String imgOutboundTemplateWithDescr16 = "/16/Outbound Templatewithdescr.gif";

	public static String imgTradingPartnerWithDescr16 = "/16/Trading Partnerwithdescr.gif";

	public static String imgTranslateWithDescr16 = "/16/Analyzewithdescr.gif";
	/**
	 * Disabled-item icons per workflow item kind; this path equals imgDisableWorkflowIcon.
	 */
	public static String imgDisableWorkflowItem16 = "/16/Disable_Workflow_With_Viewer_Icon.gif";
	public static String imgItemListDisableWorkflowItem16 = "/16/ItemList_Disable_Workflow_Item_Icon.gif";
	public static String imgTranslateDisableWorkflowItem16 = "/16/Translate_Disable_Workflow_Item_Icon.gif";
	public static String imgGetDataDisableWorkflowItem16 = "/16/GetData_Disable_Workflow_Item_Icon.gif";
	public static String imgSendDataDisableWorkflowItem16 = "/16/SendData_Disable_Workflow_Item_Icon.gif";
	public static String imgPluginDisableWorkflowItem16 = "/16/Plugin_Disable_Workflow_Item_Icon.gif.gif";
	public static String imgCallWorkflowItemDisableWorkflowItem16 = "/16/CallWorkflow_Disable_Workflow_Item_Icon.gif";

	public static String imgVariableWithDescr16 = "/16/Variablewithdescr.gif";

	public static String imgVariableCollectionWithDescr16 = "/16/Variable Collectionwithdescr.gif";

	public static String imgViewerIconWithDescr16 = "/16/Viewer IconWithDescr.gif";
	public static String imgDisableWorkflowIcon = "/16/Disable_Workflow_With_Viewer_Icon.gif";
	public static String imgStopWithDescr16 = "/16/stopwithdescr.gif";
	/**
	 * The 24x16 variants are stored in the "/16/" folder and append "24x16" to the base file name.
	 */
	public static String imgAction24x16 = "/16/action_icon24x16.gif";

	public static String imgPlugin24x16 = "/16/Plugin24x16.gif";

	public static String imgWorkflow24x16 = "/16/Objects24x16.gif";

	public static String imgComment24x16 = "/16/comment24x16.gif";

	public static String imgConditionELSE24x16 = "/16/Conditional_ELSE24x16.gif";

	public static String imgError24x16 = "/16/Symbol Error24x16.gif";

	public static String imgInboundTemplate24x16 = "/16/Inbound Template24x16.gif";

	public static String imgConditionIF24x16 = "/16/Conditional_IF24x16.gif";

	public static String imgSchedule24x16 = "/16/Clock Alarm24x16.gif";

	public static String imgDisabledSchedule24x16 = "/16/Disabled Clock Alarm24x16.gif";

	public static String imgOutboundTemplate24x16 = "/16/Outbound Template24x16.gif";

	public static String imgTradingPartner24x16 = "/16/Trading Partner24x16.gif";

	public static String imgTranslate24x16 = "/16/Analyze24x16.gif";

	public static String imgVariable24x16 = "/16/Variable24x16.gif";

	public static String imgVariableCollection24x16 = "/16/Variable Collection24x16.gif";

	public static String imgViewerIcon24x16 = "/16/Viewer Icon24x16.gif";

	/**
	 * imgWorkflowGroup24x16 and imgRecord24x16 share "Folder24x16.gif", mirroring the 16 pixel
	 * pair.
	 */
	public static String imgWorkflowGroup24x16 = "/16/Folder24x16.gif";
	public static String imgRoot24x16 = "/16/Root Tree Icon24x16.gif";
	public static String imgRecord24x16 = "/16/Folder24x16.gif";
	public static String imgStop24x16 = "/16/stop24x16.gif";

	public static String imgFieldLoop24x16 = "/16/Field Loop24x16.gif";

	public static String imgFieldGroupLoop24x16 = "/16/Field Group Loop24x16.gif";

	public static String imgFieldGroup24x16 = "/16/Field Group24x16.gif";

	public static String imgLoop24x16 = "/16/Loop24x16.gif";
	public static String imgJsonRootRecord24x16 = "/16/curly-braces24x16.gif";
	

	public static String imgElement24x16 = "/16/Element24x16.gif";

	public static String imgElementLoop24x16 = "/16/Element Loop24x16.gif";

	public static String imgCustomDBField24x16 = "/16/Coins24x16.gif";

	public static String imgAttribute24x16 = "/16/Attribute24x16.gif";

	public static String imgDatabaseColumnUnique24x16 = "/16/DatabaseColumnUnique24x16.gif";

	public static String imgDatabaseColumnPrimary24x16 = "/16/Database Column Primary24x16.gif";

	public static String imgDatabaseColumn24x16 = "/16/Database Column24x16.gif";

	public static String imgSequence24x16 = "/16/Sequence24x16.gif";

	public static String imgField24x16 = "/16/Field24x16.gif";
	public static String imgQuestion24x16 = "/16/QuestionMark24x16.gif";
	/**
	 * Two more "withdescr" variants, following the pattern used above.
	 */
	public static String imgCustomDBFieldWithDescr16 = "/16/Coinswithdescr.gif";

	public static String imgSequenceWithDescr16 = "/16/Sequencewithdescr.gif";

	/**
	 * use getScaledInstance method to resize image
	 * 
	 * @param sourceFile
	 *            - the absolute path of the file, or http:// URL, you want to resize
	 * @param targetFile
	 *            - the absolute path of the file you want to save
	 * @param targetType
	 *            - the image format name you want to save the file as
	 * @param width
	 *            - the width of the image you want to resize to
	 * @param height
	 *            - the height of the image you want to resize to
	 * @param sourceImageStats
	 *            - receives the type, width and height of the source image
	 * @throws BridgeGateException
	 */
	public static void resizeImage(String sourceFile, String targetFile,
			String targetType, int width, int height, HashMap<String, String> sourceImageStats)
			throws Exception, BridgeGateException {
		// Both source branches assign this; any read failure leaves the method by an exception
		// before the scaling step runs.
		BufferedImage image;
		// Stays empty when format identification returns null, and is turned into "unknown"
		// further down.
		String inputImageTypeName = "";

		// Looked up once here and passed to both conversion helpers so they do not query the
		// environment again.
		GraphicsConfiguration gc = getDefaultConfiguration();

		if (sourceFile.toLowerCase().startsWith("http://")) {
			try {
				// A malformed URL throws here and is rewrapped by the catch below.
				URL url = new URL(sourceFile);
				if (sourceFile == null || sourceFile.length() == 0) {
					throw new BridgeGateException(
							LocalizedText.encodeKey("IMAGE_PLG_FILE_NOT_FOUND")
									+ sourceFile);
				}
				// A null description leaves the type empty; otherwise the MIME type, such as
				// "image/gif", is kept.
				FormatDescription fd = FormatIdentification.identify(url);
				if(fd != null) {
					inputImageTypeName = fd.getMimeType();
				}
				
				// ImageIO.read returns null when no registered reader accepts the data;
				// toCompatibleImage turns that null into a BridgeGateException.
				image = toCompatibleImage(ImageIO.read(url), gc);

			} catch (Exception e) {
				// Every failure in the URL branch, including the BridgeGateExceptions thrown
				// inside it, becomes one FILE_NOT_FOUND exception carrying the source and the
				// original message, or no message text when that is null.
				String msg = "";
				if (e.getMessage() != null)
					msg = e.getMessage();
				throw new BridgeGateException(LocalizedText
						.encodeKey("IMAGE_PLG_FILE_NOT_FOUND")
						+ sourceFile + " " + msg);

			}
		} else {

			// Checking existence first reports a missing path as FILE_NOT_FOUND. In this branch,
			// errors from ImageIO.read are not wrapped and propagate unchanged, because it is
			// outside any try block.
			File file = new File(sourceFile);
			if (!file.exists()) {
				throw new BridgeGateException(LocalizedText
						.encodeKey("IMAGE_PLG_FILE_NOT_FOUND")
						+ sourceFile);
			}
			
			// Same format identification as the URL branch, applied to the file.
			FormatDescription fd = FormatIdentification.identify(file);
			if(fd != null) {
				inputImageTypeName = fd.getMimeType();
			}

			// An unreadable format yields null from ImageIO.read, which toCompatibleImage reports
			// as FILE_NOT_FOUND.
			image = toCompatibleImage(ImageIO.read(file), gc);
		}
		
		
		// at this point inputImageTypeName will have the format of the source
		// file in the form image/jpeg or image/gif

		try {

			// This list feeds only the debug output below.
			List<String> types = Arrays.asList(ImageIO.getReaderMIMETypes());

			// The guard keeps the image type and reader list from being built into log text when
			// debug logging is off.
			if (Log.isDebug(ImageUtil.class)) {
				Log.debug(ImageUtil.class, "BufferedImage.getType() = "
						+ image.getType());

				Log.debug(ImageUtil.class, "Input Image Type: " + inputImageTypeName);
				
				Log.debug(ImageUtil.class, "Registered ReaderMIMETypes:");
				for (int x = 0; x < types.size(); x++) {
					Log.debug(ImageUtil.class, types.get(x));
				}
			}
			
			// Strips the MIME prefix, so "image/jpeg" is stored as "jpeg"; replace removes every
			// occurrence, and an empty or null type becomes "unknown".
			if (inputImageTypeName != null && inputImageTypeName.length() > 0) {
				inputImageTypeName = inputImageTypeName.replace("image/", "");
			} else {
				inputImageTypeName = "unknown";
			}
			
			// populate the source image stats map 
			sourceImageStats.put("IMAGE_SOURCE_TYPE", inputImageTypeName);
			// Dimensions are taken before scaling, so they describe the source. The map must be
			// non-null here, because this method does not substitute one, and existing entries
			// under these keys are overwritten.
			sourceImageStats.put("IMAGE_SOURCE_WIDTH", image.getWidth() + "");
			sourceImageStats.put("IMAGE_SOURCE_HEIGHT", image.getHeight() + "");
			
			// Zero keeps the source size on that axis. For an 800 x 600 source with width 0 and
			// height 100, the canvas is 800 x 100, copy picks the height ratio 1/6, and the
			// picture covers about 133 x 100.
			if (width == 0) {
				width = image.getWidth();
			}
			if (height == 0) {
				height = image.getHeight();
			}

			// Produces a new RGB canvas of exactly width x height. A negative size is not replaced
			// here and makes the BufferedImage constructor throw IllegalArgumentException, which
			// the IOException catch does not intercept.
			image = getScaledInstance(image, width, height, gc);
			File target = new File(targetFile);
			// getParentFile is null for a bare file name, meaning the working directory; mkdirs
			// creates any missing folders and its boolean result is not consulted.
			File targetDir = target.getParentFile();
			if (targetDir != null) {
				targetDir.mkdirs();
			}
			// targetType is an ImageIO format name such as "jpeg" or "png"; the RGB canvas has no
			// alpha channel, so JPEG writers accept it.
			ImageIO.write(image, targetType, target);

		} catch (IOException ioe) {
			// Only IOExceptions from the conversion block are rewrapped, under the IMAGE_PLG_ERROR
			// key.
			throw new BridgeGateException(LocalizedText
					.encodeKey("IMAGE_PLG_ERROR")
					+ ioe.getMessage());

		}
	}

	/**
	 * Command-line use takes source, target, width and height; the output format is fixed to
	 * "jpeg", and the stats map is created and discarded.
	 */
	public static void main(String[] args) {

		ImageIO.getReaderMIMETypes();
		ImageIO.getWriterMIMETypes();

		// Fewer than four arguments print usage and exit with status 3; arguments beyond the
		// fourth are ignored.
		if (args.length < 4) {
			System.out.println("");
			System.out.println("Usage:");
			System.out.println("");
			System.out
					.println("  java com.norsalor.bridgegate.gui.util.ImageUtil [sourceFile] [targetFile] [width] [height]");
			System.out.println("");
			System.out
					.println("  [sourceFile]...............Pass in the absolute path to the jpg file you want to resize");
			System.out
					.println("                             OR - You can pass in an http:// URL");
			System.out
					.println("  [targetFile]..............Pass in the absolute path to the jpg file you want to save as");
			System.out
					.println("  [width]..............................................Pass in the width of the new image");
			System.out
					.println("  [height]........................................Pass in the height of the new image");
			System.exit(3);
		}

		int width = 0;
		int height = 0;

		// A non-numeric width or height exits with status 1. A zero keeps the source size on that
		// axis, as in resizeImage.
		try {
			width = Integer.parseInt(args[2]);
			height = Integer.parseInt(args[3]);
		} catch (NumberFormatException e) {
			System.out
					.println("Please enter a valid Integer for the width and height.");
			System.exit(1);

		}

		try {
			// A resize failure is printed with its stack trace, and main then returns without
			// calling System.exit.
			ImageUtil.resizeImage(args[0], args[1], "jpeg", width, height, new HashMap<String, String> ());
		} catch (Exception e) {
			System.out.println("Unable to resize image: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Uses the local graphics environment's default screen device. In a headless JVM,
	 * getDefaultScreenDevice throws HeadlessException, so both public conversion methods need a
	 * display environment.
	 */
	private static GraphicsConfiguration getDefaultConfiguration() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		return gd.getDefaultConfiguration();
	}
	
    /**
     * Redraws the image into a new image created by gc with the same size and transparency mode,
     * so its pixel layout matches the screen configuration. A null gc falls back to the default
     * one.
     */
    private static BufferedImage toCompatibleImage(BufferedImage image, GraphicsConfiguration gc) throws Exception 
    {
         if (gc == null) {
            gc = getDefaultConfiguration();
         }
        
         // Must run before getWidth; this is where an unreadable source becomes a FILE_NOT_FOUND
         // BridgeGateException without the file name.
         if(image == null) {
     		throw new BridgeGateException(LocalizedText
					.encodeKey("IMAGE_PLG_FILE_NOT_FOUND"));
     	}

     	int w = image.getWidth();
         int h = image.getHeight();
         // One of OPAQUE, BITMASK or TRANSLUCENT, carried over so alpha in the source survives the
         // copy.
         int transparency = image.getColorModel().getTransparency();

         BufferedImage result = gc.createCompatibleImage(w, h, transparency);
         Graphics2D g2 = result.createGraphics();
         // A null transform draws the image at the origin without scaling, so result holds an
         // exact copy.
         g2.drawRenderedImage(image, null);

         // Releases the graphics context; the pixels are already in result.
         g2.dispose();
         return result;
	} 

	/**
	 * Returns a scaled copy of the provided {@code BufferedImage} drawn onto a
	 * new RGB image of the requested size.
	 * 
	 * @param sourceImage
	 *            the original image to be scaled
	 * @param width
	 *            the desired width of the scaled instance, in pixels
	 * @param height
	 *            the desired height of the scaled instance, in pixels
	 * @param gc
	 *            the graphics configuration, or null for the default one
	 * @return a scaled version of the original {@code BufferedImage}
	 */
    private static BufferedImage getScaledInstance(BufferedImage sourceImage, int width, int height, GraphicsConfiguration gc) 
    {
        // A null gc falls back to the default configuration, as in toCompatibleImage.
        if (gc == null) {
            gc = getDefaultConfiguration();
         }
        
        BufferedImage image;
        
        sourceImage.getColorModel().getTransparency();
        
         // TYPE_INT_RGB has no alpha channel, so transparent source pixels end up over the white
         // fill that copy paints first; width and height must both be positive.
         image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
             
         // copy draws into this canvas and returns the same object.
         return copy(sourceImage, image);
	}

	/**
    * Draws the source image onto a white-filled target image, scaled with
    * bicubic interpolation by the smaller of the two per-axis
    * factors.
    * 
    * @param source the image to copy
    * @param target the target to copy the image to
    * @return the target image
    */
   private static BufferedImage copy(BufferedImage source, BufferedImage target) {
       // All drawing goes into target itself, which is why the caller can use the returned
       // reference or the one it passed in.
       Graphics2D g2 = target.createGraphics();

       // Improves drawing quality:
       g2.setBackground(Color.WHITE);
       // The fill, not setBackground, is what paints the canvas white; setBackground only affects
       // later clearRect calls. The white shows in any strip the scaled picture does not cover.
       g2.setColor(Color.WHITE);
       g2.fillRect(0,0,target.getWidth(),target.getHeight());
       // Bicubic interpolation applies when drawRenderedImage scales through the transform below.
       g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
       
       // These two lines print the sizes to standard output on every call, independent of the Log
       // debug setting.
       System.out.println("target: " + target.getWidth() + "," + target.getHeight());
       System.out.println("source: " + source.getWidth() + "," +source.getHeight());
       
       // The casts force floating-point division; with integers, 400/800 would give 0 and the
       // picture would vanish. Here it gives 0.5.
       double scalex = (double)target.getWidth()/source.getWidth();
       double scaley = (double)target.getHeight()/source.getHeight();
       
       
       double scaleToUse = 0;
       
       // Only one factor is applied, so the aspect ratio is kept. It is the smaller of the two
       // ratios, and a tie uses the height ratio. With an 800 x 600 source and a
       // 400 x 400 target, the width ratio 0.5 is used, the image covers 400 x 300, and the bottom
       // 100 rows stay white. The drawn image therefore always fits inside the target. For
       // example, 800 x 600 scaled into 400 x 200 uses the height ratio and covers about
       // 267 x 200, so the columns on the right stay white.
       if(scalex < scaley) {
    	   scaleToUse = scalex;
       } else {
    	   scaleToUse = scaley;
       }

       // A uniform scale with no translation anchors the picture at the top-left corner, so any
       // uncovered strip is on the right or at the bottom.
       AffineTransform xform = AffineTransform.getScaleInstance(scaleToUse, scaleToUse);
       
       g2.drawRenderedImage(source,xform);
       
       // Releases the context once drawing is complete.
       g2.dispose();
       
       return target;
   }




	/**
	 * decodes a base64 string into an image. Must be a valid image string.
	 * @param imageString
	 * @return the decoded image, or null if it could not be read
	 */
	public static BufferedImage decodeToImage(String imageString) {
		// Stays null if decoding or reading fails.
		BufferedImage image = null;
        try {
            // The decoded bytes go straight to ImageIO. A format with no registered reader also
            // gives null from ImageIO.read, without an exception.
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] imageByte = decoder.decodeBuffer(imageString);
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            image = ImageIO.read(bis);
            // Closing a ByteArrayInputStream frees nothing. It is skipped when ImageIO.read
            // throws.
            bis.close();
        } catch (Exception e) {
            // Failures are printed to standard error and swallowed; the caller only sees the null
            // result.
            e.printStackTrace();
        }
        return image;
	}

	/**
	 * take a base64 string and saves it as an image.
	 * @param imageString
	 * @param targetFile
	 * @param targetType
	 * @param width
	 * @param height
	 * @param sourceImageStats
	 * @throws Exception
	 * @throws BridgeGateException
	 */
	public static void saveBase64StringAsImage(String imageString, String targetFile,
			String targetType, int width, int height, HashMap<String, String> sourceImageStats)
			throws Exception, BridgeGateException {

		// Looked up once and passed to getScaledInstance, as in resizeImage.
		GraphicsConfiguration gc = getDefaultConfiguration();
		
		// A null map is replaced by a local one, so the stats are computed but no caller can see
		// them.
		if (sourceImageStats == null) {
			sourceImageStats = new HashMap<String, String > ();
		}
		
		// Unlike resizeImage, the decoded image goes straight to scaling without passing through
		// toCompatibleImage.
		BufferedImage image = decodeToImage(imageString);

		// No format identification runs on this path, so the type stays empty and the stats always
		// record "unknown".
		String inputImageTypeName = "";
		try {

			// As in resizeImage, the list feeds only the debug output.
			List<String> types = Arrays.asList(ImageIO.getReaderMIMETypes());

			if (Log.isDebug(ImageUtil.class)) {
				Log.debug(ImageUtil.class, "BufferedImage.getType() = "
						+ image.getType());

				Log.debug(ImageUtil.class, "Input Image Type: " + inputImageTypeName);
				
				Log.debug(ImageUtil.class, "Registered ReaderMIMETypes:");
				for (int x = 0; x < types.size(); x++) {
					Log.debug(ImageUtil.class, types.get(x));
				}
			}
			
			// The type is always empty at this point, so the else branch stores "unknown".
			if (inputImageTypeName != null && inputImageTypeName.length() > 0) {
				inputImageTypeName = inputImageTypeName.replace("image/", "");
			} else {
				inputImageTypeName = "unknown";
			}
			
			// populate the source image stats map
			sourceImageStats.put("IMAGE_SOURCE_TYPE", inputImageTypeName);
			// Dimensions of the decoded source, recorded before scaling.
			sourceImageStats.put("IMAGE_SOURCE_WIDTH", image.getWidth() + "");
			sourceImageStats.put("IMAGE_SOURCE_HEIGHT", image.getHeight() + "");
			
			// Zero keeps the decoded image's size on that axis, with the same aspect-ratio fitting
			// in copy as in resizeImage.
			if (width == 0) {
				width = image.getWidth();
			}
			if (height == 0) {
				height = image.getHeight();
			}
			
			// Same RGB canvas and white letterboxing as the file path.
			image = getScaledInstance(image, width, height, gc);
			File target = new File(targetFile);
			
			// Parent folders are created when the target path names any; a bare file name writes
			// to the working directory.
			File targetDir = target.getParentFile();
			if (targetDir != null) {
				targetDir.mkdirs();
			}
			
			// Written in the requested ImageIO format to the target file.
			ImageIO.write(image, targetType, target);


		} catch (IOException ioe) {
			// Only IOExceptions are rewrapped with IMAGE_PLG_ERROR; other exceptions propagate
			// unchanged.
			throw new BridgeGateException(LocalizedText
					.encodeKey("IMAGE_PLG_ERROR")
					+ ioe.getMessage());

		}
	}

}
