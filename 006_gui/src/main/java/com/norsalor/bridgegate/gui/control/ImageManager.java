/*
 * Loads the GUI's icon, status, splash-screen and cursor resources once, during class
 * initialization, and exposes them as public static constants. Each image field passes a path
 * constant from ImageUtil to getTransparentImage or getImage. Both put "images/" and the session's
 * resource folder plus "/4.0" in front of that path, read the file from the system class path,
 * create an SWT Image on the session's Display, and record it in imageMap under the original path.
 * Static initializers run in source order, so display, imageMap, resourcePath and resourcePath40
 * must stay above the first image field. A failed load prints a message and leaves its field null
 * instead of aborting class initialization; main writes an HTML contact sheet of the ImageUtil
 * paths.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.util.ImageUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class ImageManager
{
	/**
	 * Read once, when the class initializes. Every Image and Cursor below is created on this
	 * Display, so a later change to the session attribute does not affect them.
	 */
	static Display display = (Display) Session.getAttribute("DISPLAY");
	
	/**
	 * Filled as a side effect of each getTransparentImage and getImage call. It is keyed by the
	 * ImageUtil-relative path, such as "/16/curly-braces.gif", not by field name. It must be
	 * declared above the first image field, because those initializers call put during class
	 * initialization. A failed load adds no entry.
	 */
	public static final HashMap<String, Image> imageMap = new HashMap<String, Image>();
	
	/**
	 * Default resource folder, used when the session has no "RESOURCE_PATH" attribute. It becomes
	 * the first segment after "images/" in every loaded path.
	 */
	static String resourcePath = "en";

	static {
			
		// This static block runs in source order: after resourcePath gets its default and before
		// resourcePath40 is computed. That is how a session override reaches every image path.
		if (Session.getAttribute("RESOURCE_PATH") != null) {
		
			// The cast means a non-String attribute throws ClassCastException during class
			// initialization.
			resourcePath = (String) Session.getAttribute("RESOURCE_PATH");
		}
	}
		
	/**
	 * Example: with the default "en" this is "en/4.0". It is declared after the static block so it
	 * sees any session override; placed above the block it would always use "en". Placed below the
	 * image fields it would still be null when they load, and concatenation would produce paths
	 * like "images/null/16/...".
	 */
	static String resourcePath40 = resourcePath + "/4.0";
	
	/**
	 * From here on, each initializer loads its file immediately, in declaration order. So
	 * initializing the class loads every listed image, and any resource missing from the system
	 * class path leaves its field null.
	 */
	public static final Image imgTradingPartner16 = getTransparentImage(ImageUtil.imgTradingPartner16);

        /**
         * Creates a new native Cursor on each call rather than caching one. Each returned Cursor
         * is a separate SWT resource that lives until it is disposed. Because this is a method,
         * its position among the fields does not affect initialization order.
         */
        public static final Cursor getCursor(int type) {
            return new Cursor(display, type);
        }
        
	public static final Image imgTradingPartner32 = getTransparentImage(ImageUtil.imgTradingPartner32);

	public static final Image imgEmail16 = getTransparentImage(ImageUtil.imgEmail16);

	public static final Image imgEmail32 = getTransparentImage(ImageUtil.imgEmail32);

	public static final Image imgSortArrow16 = getTransparentImage(ImageUtil.imgSort_ARROW16);

	public static final Image imgSortArrowUp16 = getTransparentImage(ImageUtil.imgSort_ARROWUP16);

	public static final Image imgSortArrowDown16 = getTransparentImage(ImageUtil.imgSort_ARROWDOWN16);

	public static final Image imgSortArrow32 = getTransparentImage(ImageUtil.imgSort_ARROW32);

	public static final Image imgSortArrowUp32 = getTransparentImage(ImageUtil.imgSort_ARROWUP32);

	public static final Image imgSortArrowDown32 = getTransparentImage(ImageUtil.imgSort_ARROWDOWN32);

	public static final Image imgHelpIcon16 = getTransparentImage(ImageUtil.imgHelpIcon16);

	public static final Image imgViewerIcon16 = getTransparentImage(ImageUtil.imgViewerIcon16);

	public static final Image imgTemplateViewerIcon16 = getTransparentImage(ImageUtil.imgTemplateViewerIcon16);

	public static final Image imgNavigatorIcon16 = getTransparentImage(ImageUtil.imgNavigatorIcon16);

	public static final Image imgTextViewer16 = getTransparentImage(ImageUtil.imgTextViewer16);

	public static final Image imgHexViewer16 = getTransparentImage(ImageUtil.imgHexViewer16);

	public static final Image imgExternalViewer16 = getTransparentImage(ImageUtil.imgExternalViewer16);

	public static final Image imgExternalViewer32 = getTransparentImage(ImageUtil.imgExternalViewer32);

	public static final Image imgPrint16 = getTransparentImage(ImageUtil.imgPrint16);

	public static final Image imgVisualWorkflow16 = getTransparentImage(ImageUtil.imgVisualWorkflow16);

	public static final Image imgVisualWorkflow32 = getTransparentImage(ImageUtil.imgVisualWorkflow32);

	public static final Image imgResults16 = getTransparentImage(ImageUtil.imgResults16);

	public static final Image imgBlackDot16 = getTransparentImage(ImageUtil.imgBlackDot16);

	public static final Image imgCopy16 = getTransparentImage(ImageUtil.imgCopy16);

	public static final Image imgPaste16 = getTransparentImage(ImageUtil.imgPage16);

	public static final Image imgMessageBoxErrorIcon32 = getTransparentImage(ImageUtil.imgMessageBoxErrorIcon32);

	public static final Image imgMessageBoxInfoIcon32 = getTransparentImage(ImageUtil.imgMessageBoxInfoIcon32);

	/**
	 * Loaded through getImage, which builds the Image from the ImageData without a separate mask
	 * from getTransparencyMask, unlike the icons above.
	 */
	public static final Image imgApplicationIcon16 = getImage(ImageUtil.imgApplicationIcon16);
	
	/**
	 * main's report skips imgSplashScreen, imgSplashScreenStudent, imgSplashScreenExpress,
	 * imgSplashScreenProfessional and imgHelpScreen by name. These images are still loaded here at
	 * class initialization like every other field.
	 */
	public static final Image imgSplashScreen = getImage(ImageUtil.imgSplashScreen);
	
	public static final Image imgSplashScreenStudent = getImage(ImageUtil.imgSplashScreenStudent);
	
	public static final Image imgSplashScreenExpress = getImage(ImageUtil.imgSplashScreenExpress);
	
	public static final Image imgSplashScreenProfessional = getImage(ImageUtil.imgSplashScreenProfessional);
	
	public static final Image imgSplashScreenHealth = getImage(ImageUtil.imgSplashScreenHealth);

	public static final Image imgHelpScreen = getImage(ImageUtil.imgHelpScreen);
	
	public static final Image imgHelpScreenHealth = getImage(ImageUtil.imgHelpScreenHealth);
	
	public static final Image imgWarning16 = getTransparentImage(ImageUtil.imgWarning16);

	public static final Image imgCheck16 = getTransparentImage(ImageUtil.imgCheck16);

	public static final Image imgWizard16 = getTransparentImage(ImageUtil.imgWizard16);

	public static final Image imgDelete16 = getTransparentImage(ImageUtil.imgDelete16);

	public static final Image imgRename16 = getTransparentImage(ImageUtil.imgRename16);

	public static final Image imgMove16 = getTransparentImage(ImageUtil.imgMove16);

	public static final Image imgLogin32 = getTransparentImage(ImageUtil.imgLogin32);

	public static final Image imgLock16 = getTransparentImage(ImageUtil.imgLock16);

	public static final Image imgRoot16 = getTransparentImage(ImageUtil.imgRoot16);

	public static final Image imgRecord16 = getTransparentImage(ImageUtil.imgRecord16);

	public static final Image imgWorkflowGroup16 = getTransparentImage(ImageUtil.imgWorkflowGroup16);
	
	public static final Image imgRecordMapping16 = getTransparentImage(ImageUtil.imgRecordMapping16);

	public static final Image imgCompoundRecordMapping16 = getTransparentImage(ImageUtil.imgCompoundRecordMapping16);
	
	public static final Image imgEditRule16 = getTransparentImage(ImageUtil.imgEditRule16);

	public static final Image imgElement16 = getTransparentImage(ImageUtil.imgElement16);

	public static final Image imgElementLoop16 = getTransparentImage(ImageUtil.imgElementLoop16);

	public static final Image imgConditionIF16 = getTransparentImage(ImageUtil.imgConditionIF16);
	
	public static final Image imgConditionELSE16 = getTransparentImage(ImageUtil.imgConditionELSE16);

	public static final Image imgConditionIF32 = getTransparentImage(ImageUtil.imgConditionIF32);

	public static final Image imgConditionELSE32 = getTransparentImage(ImageUtil.imgConditionELSE32);
	
	public static final Image imgVariable32 = getTransparentImage(ImageUtil.imgVariable32);

	public static final Image imgVariableCollection32 = getTransparentImage(ImageUtil.imgVariableCollection32);
	
	public static final Image imgVariable16 = getTransparentImage(ImageUtil.imgVariable16);

	public static final Image imgVariableCollection16 = getTransparentImage(ImageUtil.imgVariableCollection16);
	
	public static final Image imgAttribute16 = getTransparentImage(ImageUtil.imgAttribute16);
	
	public static final Image imgPlugin16 = getTransparentImage(ImageUtil.imgPlugin16);
	
	public static final Image imgPlugin32 = getTransparentImage(ImageUtil.imgPlugin32);

	public static final Image imgSequence16 = getTransparentImage(ImageUtil.imgSequence16);
	
	public static final Image imgCustomDBField16 = getTransparentImage(ImageUtil.imgCustomDBField16);
	
	public static final Image imgDatabaseColumn16 = getTransparentImage(ImageUtil.imgDatabaseColumn16);
	
	public static final Image imgDatabaseColumnPrimary16 = getTransparentImage(ImageUtil.imgDatabaseColumnPrimary16);

	public static final Image imgDatabaseColumnUnique16 = getTransparentImage(ImageUtil.imgDatabaseColumnUnique16);

	public static final Image imgField16 = getTransparentImage(ImageUtil.imgField16);

	public static final Image imgFieldLoop16 = getTransparentImage(ImageUtil.imgFieldLoop16);

	public static final Image imgFieldGroup16 = getTransparentImage(ImageUtil.imgFieldGroup16);

	public static final Image imgFieldGroupLoop16 = getTransparentImage(ImageUtil.imgFieldGroupLoop16);

	public static final Image imgLoop16 = getTransparentImage(ImageUtil.imgLoop16);
	
	public static final Image imgClipboard16 = getTransparentImage(ImageUtil.imgClipboard16);

	public static final Image imgQuestion16 = getTransparentImage(ImageUtil.imgQuestion16);
	
	public static final Image imgGlobalSubstitution16 = getTransparentImage(ImageUtil.imgGlobalSubstitution16);

	public static final Image imgRenameInbound16 = getTransparentImage(ImageUtil.imgRenameInbound16);
	
	public static final Image imgReloadInbound16 = getTransparentImage(ImageUtil.imgReloadInbound16);
	
	public static final Image imgDeleteInbound16 = getTransparentImage(ImageUtil.imgDeleteInbound16);
	
	public static final Image imgMoveInbound16 = getTransparentImage(ImageUtil.imgMoveInbound16);

	public static final Image imgRenameOutbound16 = getTransparentImage(ImageUtil.imgRenameOutbound16);
	
	public static final Image imgReloadOutbound16 = getTransparentImage(ImageUtil.imgReloadOutbound16);
	
	public static final Image imgDeleteOutbound16 = getTransparentImage(ImageUtil.imgDeleteOutbound16);

	public static final Image imgMoveOutbound16 = getTransparentImage(ImageUtil.imgMoveOutbound16);
	
	public static final Image imgRenameWorkflow16 = getTransparentImage(ImageUtil.imgRenameWorkflow16);
	
	public static final Image imgReloadWorkflow16 = getTransparentImage(ImageUtil.imgReloadWorkflow16);
	
	public static final Image imgDeleteWorkflow16 = getTransparentImage(ImageUtil.imgDeleteWorkflow16);

	public static final Image imgMoveWorkflow16 = getTransparentImage(ImageUtil.imgMoveWorkflow16);
	
	public static final Image imgWorkflow16 = getTransparentImage(ImageUtil.imgWorkflow16);
	
	public static final Image imgWorkflow32 = getTransparentImage(ImageUtil.imgWorkflow32);

	public static final Image imgInboundTemplate16 = getTransparentImage(ImageUtil.imgInboundTemplate16);
	
	public static final Image imgOutboundTemplate16 = getTransparentImage(ImageUtil.imgOutboundTemplate16);
	
	public static final Image imgStatusFlagYellow16 = getTransparentImage(ImageUtil.imgStatusFlagYellow16);

	public static final Image imgStatusFlagGreen16 = getTransparentImage(ImageUtil.imgStatusFlagGreen16);
	
	public static final Image imgStatusFlagBlue16 = getTransparentImage(ImageUtil.imgStatusFlagBlue16);
	
	public static final Image imgStatusFlagRed16 = getTransparentImage(ImageUtil.imgStatusFlagRed16);

	public static final Image imgError16 = getTransparentImage(ImageUtil.imgError16);

	public static final Image imgError32 = getTransparentImage(ImageUtil.imgError32);

	public static final Image imgAction16 = getTransparentImage(ImageUtil.imgAction16);

	public static final Image imgAction32 = getTransparentImage(ImageUtil.imgAction32);

	public static final Image imgComment16 = getTransparentImage(ImageUtil.imgComment16);

	public static final Image imgComment32 = getTransparentImage(ImageUtil.imgComment32);
	
	public static final Image imgStop16 = getTransparentImage(ImageUtil.imgStop16);
	
	public static final Image imgStop32 = getTransparentImage(ImageUtil.imgStop32);
	
	public static final Image imgDisabledSchedule16 = getTransparentImage(ImageUtil.imgDisabledSchedule16);
	
	public static final Image imgSchedule16 = getTransparentImage(ImageUtil.imgSchedule16);

	public static final Image imgSchedule32 = getTransparentImage(ImageUtil.imgSchedule32);

	public static final Image imgServices16 = getTransparentImage(ImageUtil.imgServices16);
	
	public static final Image imgServices32 = getTransparentImage(ImageUtil.imgServices32);
	
	public static final Image imgRenameSchedule16 = getTransparentImage(ImageUtil.imgRenameSchedule16);
	
	public static final Image imgReloadSchedule16 = getTransparentImage(ImageUtil.imgReloadSchedule16);
	
	public static final Image imgDeleteSchedule16 = getTransparentImage(ImageUtil.imgDeleteSchedule16);

	public static final Image imgSave16 = getTransparentImage(ImageUtil.imgSave16);

	public static final Image imgSave32 = getTransparentImage(ImageUtil.imgSave32);
	
	public static final Image imgConfig16 = getTransparentImage(ImageUtil.imgConfig16);
	
	public static final Image imgSSL16 = getTransparentImage(ImageUtil.imgSSL16);
	
	public static final Image imgUserGrp16 = getTransparentImage(ImageUtil.imgUserGrp16);
	
	public static final Image imgSSL32 = getTransparentImage(ImageUtil.imgSSL32);

	public static final Image imgHelp32 = getTransparentImage(ImageUtil.imgHelp32);
	
	public static final Image imgHelp16 = getTransparentImage(ImageUtil.imgHelp16);
	
	public static final Image imgTest16 = getTransparentImage(ImageUtil.imgTest16);
	
	public static final Image imgAccounts32 = getTransparentImage(ImageUtil.imgAccounts32);
	
	public static final Image imgInboundTemplate32 = getTransparentImage(ImageUtil.imgInboundTemplate32);
	
	public static final Image imgOutboundTemplate32 = getTransparentImage(ImageUtil.imgOutboundTemplate32);

	public static final Image imgTestTemplate32 = getTransparentImage(ImageUtil.imgTestTemplate32);
	
	public static final Image imgTestTemplate16 = getTransparentImage(ImageUtil.imgTestTemplate16);
	
	public static final Image imgTestWorkflow32 = getTransparentImage(ImageUtil.imgTestWorkflow32);
	
	public static final Image imgTestWorkflow16 = getTransparentImage(ImageUtil.imgTestWorkflow16);
	
	public static final Image imgTransfer32 = getTransparentImage(ImageUtil.imgTransfer32);
	
	public static final Image imgTransfer16 = getTransparentImage(ImageUtil.imgTransfer16);
	
	public static final Image imgNewItem16 = getTransparentImage(ImageUtil.imgNewItem16);
	
	public static final Image imgGlobe16 = getTransparentImage(ImageUtil.imgGlobe16);

	public static final Image imgFolder16 = getTransparentImage(ImageUtil.imgFolder16);
	
	public static final Image imgFolder32 = getTransparentImage(ImageUtil.imgFolder32);

	public static final Image imgPage16 = getTransparentImage(ImageUtil.imgPage16);
	
	/**
	 * imgLine, imgBlackLine and imgExpress also go through getImage without a mask, and main's
	 * report skips them by name.
	 */
	public static final Image imgLine = getImage(ImageUtil.imgLine);
	
	public static final Image imgBlackLine = getImage(ImageUtil.imgBlackLine);
	
	public static final Image imgBlueSwoosh = getImage(ImageUtil.imgBlueSwoosh);

	public static final Image imgExpress = getImage(ImageUtil.imgExpress);
	
	public static final Image imgComputer16 = getTransparentImage(ImageUtil.imgComputer16);
	
	public static final Image imgTranslate16 = getTransparentImage(ImageUtil.imgTranslate16);
	
	public static final Image imgTranslate32 = getTransparentImage(ImageUtil.imgTranslate32);
	
	public static final Image imgNavigationArrowLeft16 = getTransparentImage(ImageUtil.imgNavigationArrowLeft16);
	
	public static final Image imgWorkflowLocked16 = getTransparentImage(ImageUtil.imgWorkflowLocked16);
	
	public static final Image imgInboundLocked16 = getTransparentImage(ImageUtil.imgInboundLocked16);
	
	public static final Image imgOutboundLocked16 = getTransparentImage(ImageUtil.imgOutboundLocked16);
	
	public static final Image imgMagnifyingGlass16 = getTransparentImage(ImageUtil.imgMagnifyingGlass16);
	
	public static final Image imgFind16 = getTransparentImage(ImageUtil.imgFind16);
	
	public static final Image imgReplace16 = getTransparentImage(ImageUtil.imgReplace16);
	
	public static final Image imgDownArrowIcon16 = getTransparentImage(ImageUtil.imgDownArrowIcon16);
	
	public static final Image imgUpArrowIcon16 = getTransparentImage(ImageUtil.imgUpArrowIcon16);
	
	public static final Image imgDragDropIcon = getTransparentImage(ImageUtil.imgDragDropIcon);
	
	public static final Image imgDeleteWorkflowGroup16 = getTransparentImage(ImageUtil.imgDeleteWorkflowGroup16);
	
	public static final Image imgRenameWorkflowGroup16 = getTransparentImage(ImageUtil.imgRenameWorkflowGroup16);
	
	public static final Image imgQuickFieldAdd16 = getTransparentImage(ImageUtil.imgQuickFieldAdd16);
	
	public static final Image imgTableRowBlank16 = getTransparentImage(ImageUtil.imgTableRowBlank16);
	
	public static final Image imgTableRowBlankSmall16 = getTransparentImage(ImageUtil.imgTableRowBlankSmall16);
	
	public static final Image imgTableRowCurrent16 = getTransparentImage(ImageUtil.imgTableRowBlank16);
	
	public static final Image imgTableRowNew16 = getTransparentImage(ImageUtil.imgTableRowNew16);
	
	public static final Image imgTransferLock16 = getTransparentImage(ImageUtil.imgTransferLock16);
	
	public static final Image imgTransferUnlock16 = getTransparentImage(ImageUtil.imgTransferUnlock16);
	
	public static final Image imgMinimize16 = getTransparentImage(ImageUtil.imgMinimize16);
	
	public static final Image imgMaximize16 = getTransparentImage(ImageUtil.imgMaximize16);
	
	public static final Image imgPopOut16 = getTransparentImage(ImageUtil.imgPopOut16);
	
	public static final Image imgCollapseAll16 = getTransparentImage(ImageUtil.imgCollapseAll16);
	
	public static final Image imgExpandAll16 = getTransparentImage(ImageUtil.imgExpandAll16);
	
	public static final Image imgRevisionHistory16 = getTransparentImage(ImageUtil.imgRevisionHistory16);
	
	public static final Image imgCalendar16 = getTransparentImage(ImageUtil.imgCalendar16);
	
	public static final Image imgArrowImage16 = getTransparentImage(ImageUtil.imgArrowImage16);
	
	public static final Image imgHideToolbarIcon16 = getTransparentImage(ImageUtil.imgHideToolbarIcon16);
	
	public static final Image imgShowToolbarIcon16 = getTransparentImage(ImageUtil.imgShowToolbarIcon16);

	public static final Image inOutMapIcon = getTransparentImage(ImageUtil.inOutMapIcon);
	
	public static final Image imgDisplayAll16 = getTransparentImage(ImageUtil.imgDisplayAll16);

	public static final Image imgHideAll16 = getTransparentImage(ImageUtil.imgHideAll16);

	public static final Image imgConnected = getTransparentImage(ImageUtil.imgConnected);
	
	public static final Image imgDisconnected = getTransparentImage(ImageUtil.imgDisconnected);
	
	public static final Image imgAddToTemplate = getTransparentImage(ImageUtil.imgAddToTemplate);

	public static final Image imgAddFields = getTransparentImage(ImageUtil.imgAddFields);

	/**
	 * Status images keep the ImageUtil constant names unchanged. Each 16-pixel status in this
	 * group has a 32-pixel counterpart with the same name declared after the group.
	 */
	public static final Image STATUS_COMPLETE_16 = getTransparentImage(ImageUtil.STATUS_COMPLETE_16);

	public static final Image STATUS_ERROR_16 = getTransparentImage(ImageUtil.STATUS_ERROR_16);

	public static final Image STATUS_DISABLED_16 = getTransparentImage(ImageUtil.STATUS_DISABLED_16);
	
	public static final Image STATUS_NOT_EXECUTED_16 = getTransparentImage(ImageUtil.STATUS_NOT_EXECUTED_16);

	public static final Image STATUS_ERROR_INPROGRESS_16 = getTransparentImage(ImageUtil.STATUS_ERROR_INPROGRESS_16);

	public static final Image STATUS_PROCESSING_16 = getTransparentImage(ImageUtil.STATUS_PROCESSING_16);

	public static final Image STATUS_QUEUED_16 = getTransparentImage(ImageUtil.STATUS_QUEUED_16);
	
	public static final Image STATUS_REMOVED_FROM_QUEUE_16 = getTransparentImage(ImageUtil.STATUS_REMOVED_FROM_QUEUE_16);

	public static final Image STATUS_RESOLVED_16 = getTransparentImage(ImageUtil.STATUS_RESOLVED_16);

	public static final Image STATUS_SUCCESS_16 = getTransparentImage(ImageUtil.STATUS_SUCCESS_16);

	public static final Image STATUS_SUCCESS_NO_DATA_16 = getTransparentImage(ImageUtil.STATUS_SUCCESS_NO_DATA_16);

	public static final Image STATUS_TRANSLATION_ERRORS_16 = getTransparentImage(ImageUtil.STATUS_TRANSLATION_ERRORS_16);

	public static final Image STATUS_USER_CANCELLED_16 = getTransparentImage(ImageUtil.STATUS_USER_CANCELLED_16);
	
	public static final Image STATUS_VALIDATION_ERRORS_16 = getTransparentImage(ImageUtil.STATUS_VALIDATION_ERRORS_16);

	public static final Image STATUS_UNKNOWN_16 = getTransparentImage(ImageUtil.STATUS_UNKNOWN_16);

	public static final Image STATUS_COMPLETE_32 = getTransparentImage(ImageUtil.STATUS_COMPLETE_32);

	public static final Image STATUS_ERROR_32 = getTransparentImage(ImageUtil.STATUS_ERROR_32);
	
	public static final Image STATUS_ERROR_INPROGRESS_32 = getTransparentImage(ImageUtil.STATUS_ERROR_INPROGRESS_32);

	public static final Image STATUS_DISABLED_32 = getTransparentImage(ImageUtil.STATUS_DISABLED_32);
	
	public static final Image STATUS_NOT_EXECUTED_32 = getTransparentImage(ImageUtil.STATUS_NOT_EXECUTED_32);

	public static final Image STATUS_PROCESSING_32 = getTransparentImage(ImageUtil.STATUS_PROCESSING_32);
	
	public static final Image STATUS_QUEUED_32 = getTransparentImage(ImageUtil.STATUS_QUEUED_32);
	
	public static final Image STATUS_REMOVED_FROM_QUEUE_32 = getTransparentImage(ImageUtil.STATUS_REMOVED_FROM_QUEUE_32);
	
	public static final Image STATUS_RESOLVED_32 = getTransparentImage(ImageUtil.STATUS_RESOLVED_32);

	public static final Image STATUS_SUCCESS_32 = getTransparentImage(ImageUtil.STATUS_SUCCESS_32);
	
	public static final Image STATUS_SUCCESS_NO_DATA_32 = getTransparentImage(ImageUtil.STATUS_SUCCESS_NO_DATA_32);
	
	public static final Image STATUS_TRANSLATION_ERRORS_32 = getTransparentImage(ImageUtil.STATUS_TRANSLATION_ERRORS_32);
	
	public static final Image STATUS_USER_CANCELLED_32 = getTransparentImage(ImageUtil.STATUS_USER_CANCELLED_32);
	
	public static final Image STATUS_VALIDATION_ERRORS_32 = getTransparentImage(ImageUtil.STATUS_VALIDATION_ERRORS_32);
	
	public static final Image STATUS_UNKNOWN_32 = getTransparentImage(ImageUtil.STATUS_UNKNOWN_32);
	
	public static final Image imgNavigationPlay16 = getTransparentImage(ImageUtil.imgNavigationPlay16);
	
	public static final Image imgNavigationPause16 = getTransparentImage(ImageUtil.imgNavigationPause16);
	
	public static final Image imgNavigationResume16 = getTransparentImage(ImageUtil.imgNavigationResume16);
	
	public static final Image imgNavigationStop16 = getTransparentImage(ImageUtil.imgNavigationStop16);
	
	public static final Image imgNavigationStep16 =getTransparentImage(ImageUtil.imgNavigationStepForward16);

        /**
         * Both cursors are created through getCursor during class initialization, in the same pass
         * as the images. They are not entered in imageMap, which holds only images.
         */
        public static final Cursor csrCURSOR_SIZEALL = getCursor(SWT.CURSOR_SIZEALL);

        public static final Cursor csrCURSOR_ARROW = getCursor(SWT.CURSOR_ARROW);

        /**
         * Uses a literal path instead of an ImageUtil constant, but still gets the same prefix:
         * with the default folder the file read is "images/en/4.0/16/curly-braces.gif". It is
         * stored in imageMap under "/16/curly-braces.gif". main reports only ImageUtil's String
         * fields, so this field's name does not appear in the report.
         */
        public static final Image imgJsonRootRecord = getTransparentImage("/16/curly-braces.gif");

	public static final Image imgActionWithDescr16 = getTransparentImage(ImageUtil.imgActionWithDescr16);
	
	public static final Image imgPluginWithDescr16 = getTransparentImage(ImageUtil.imgPluginWithDescr16);

	public static final Image imgWorkflowWithDescr16 = getTransparentImage(ImageUtil.imgWorkflowWithDescr16);

	public static final Image imgCommentWithDescr16 = getTransparentImage(ImageUtil.imgCommentWithDescr16);

	public static final Image imgConditionELSEWithDescr16 = getTransparentImage(ImageUtil.imgConditionELSEWithDescr16);

	public static final Image imgErrorWithDescr16 = getTransparentImage(ImageUtil.imgErrorWithDescr16);

	public static final Image imgInboundTemplateWithDescr16 = getTransparentImage(ImageUtil.imgInboundTemplateWithDescr16);

	public static final Image imgConditionIFWithDescr16 = getTransparentImage(ImageUtil.imgConditionIFWithDescr16);

	public static final Image imgScheduleWithDescr16 = getTransparentImage(ImageUtil.imgScheduleWithDescr16);

	public static final Image imgDisabledScheduleWithDescr16 = getTransparentImage(ImageUtil.imgDisabledScheduleWithDescr16);

	public static final Image imgOutboundTemplateWithDescr16 = getTransparentImage(ImageUtil.imgOutboundTemplateWithDescr16);
	
	public static final Image imgTradingPartnerWithDescr16 = getTransparentImage(ImageUtil.imgTradingPartnerWithDescr16);
	
	public static final Image imgTranslateWithDescr16 = getTransparentImage(ImageUtil.imgTranslateWithDescr16);
	
	public static final Image imgVariableWithDescr16 = getTransparentImage(ImageUtil.imgVariableWithDescr16);

	public static final Image imgVariableCollectionWithDescr16 = getTransparentImage(ImageUtil.imgVariableCollectionWithDescr16);
	
	public static final Image imgViewerIconWithDescr16 = getTransparentImage(ImageUtil.imgViewerIconWithDescr16);
	
	public static final Image imgCustomDBFieldWithDescr16 = getTransparentImage(ImageUtil.imgCustomDBFieldWithDescr16);
	
	public static final Image imgStopWithDescr16 = getTransparentImage(ImageUtil.imgStopWithDescr16);





        /**
         * The 24x16 variants use the same masked loading as the square icons. Nothing here resizes
         * them, so their dimensions are whatever the resource file contains.
         */
        public static final Image imgAction24x16 = getTransparentImage(ImageUtil.imgAction24x16);

        public static final Image imgPlugin24x16 = getTransparentImage(ImageUtil.imgPlugin24x16);

        public static final Image imgWorkflow24x16 = getTransparentImage(ImageUtil.imgWorkflow24x16);

        public static final Image imgComment24x16 = getTransparentImage(ImageUtil.imgComment24x16);

        public static final Image imgStop24x16 = getTransparentImage(ImageUtil.imgStop24x16);

        public static final Image imgConditionELSE24x16 = getTransparentImage(ImageUtil.imgConditionELSE24x16);

        public static final Image imgError24x16 = getTransparentImage(ImageUtil.imgError24x16);

        public static final Image imgInboundTemplate24x16 = getTransparentImage(ImageUtil.imgInboundTemplate24x16);

        public static final Image imgConditionIF24x16 = getTransparentImage(ImageUtil.imgConditionIF24x16);

        public static final Image imgSchedule24x16 = getTransparentImage(ImageUtil.imgSchedule24x16);

        public static final Image imgDisabledSchedule24x16 = getTransparentImage(ImageUtil.imgDisabledSchedule24x16);

        public static final Image imgOutboundTemplate24x16 = getTransparentImage(ImageUtil.imgOutboundTemplate24x16);

        public static final Image imgTradingPartner24x16 = getTransparentImage(ImageUtil.imgTradingPartner24x16);

        public static final Image imgTranslate24x16 = getTransparentImage(ImageUtil.imgTranslate24x16);

        public static final Image imgVariable24x16 = getTransparentImage(ImageUtil.imgVariable24x16);

        public static final Image imgVariableCollection24x16 = getTransparentImage(ImageUtil.imgVariableCollection24x16);

        public static final Image imgViewerIcon24x16 = getTransparentImage(ImageUtil.imgViewerIcon24x16);

        public static final Image imgWorkflowGroup24x16 = getTransparentImage(ImageUtil.imgWorkflowGroup24x16);

        public static final Image imgRecord24x16 = getTransparentImage(ImageUtil.imgRecord24x16);

        public static final Image imgRoot24x16 = getTransparentImage(ImageUtil.imgRoot24x16);

        public static final Image imgFieldLoop24x16 = getTransparentImage(ImageUtil.imgFieldLoop24x16);

        public static final Image imgFieldGroupLoop24x16 = getTransparentImage(ImageUtil.imgFieldGroupLoop24x16);

        public static final Image imgFieldGroup24x16 = getTransparentImage(ImageUtil.imgFieldGroup24x16);

        public static final Image imgLoop24x16 = getTransparentImage(ImageUtil.imgLoop24x16);

        public static final Image imgJsonRootRecord24x16 = getTransparentImage(ImageUtil.imgJsonRootRecord24x16);

        public static final Image imgElement24x16 = getTransparentImage(ImageUtil.imgElement24x16);

        public static final Image imgElementLoop24x16 = getTransparentImage(ImageUtil.imgElementLoop24x16);

        public static final Image imgCustomDBField24x16 = getTransparentImage(ImageUtil.imgCustomDBField24x16);

        public static final Image imgAttribute24x16 = getTransparentImage(ImageUtil.imgAttribute24x16);

        public static final Image imgDatabaseColumnUnique24x16 = getTransparentImage(ImageUtil.imgDatabaseColumnUnique24x16);

        public static final Image imgDatabaseColumnPrimary24x16 = getTransparentImage(ImageUtil.imgDatabaseColumnPrimary24x16);

        public static final Image imgDatabaseColumn24x16 = getTransparentImage(ImageUtil.imgDatabaseColumn24x16);

        public static final Image imgSequence24x16 = getTransparentImage(ImageUtil.imgSequence24x16);

        public static final Image imgField24x16 = getTransparentImage(ImageUtil.imgField24x16);

        public static final Image imgQuestion24x16 = getTransparentImage(ImageUtil.imgQuestion24x16);

        public static final Image imgSequenceWithDescr16 = getTransparentImage(ImageUtil.imgSequenceWithDescr16);












	/**
	 * Loads one file and pairs it with a transparency mask so the icon can be drawn over any
	 * background. Any exception, whether a missing resource or undecodable data, is caught and
	 * turned into a null return. Because every caller is a static final field, a null here stays
	 * in that constant for the life of the class. Code that uses a constant must tolerate null or
	 * rely on the resource being present.
	 */
	private static Image getTransparentImage(String filename) {
		
		// Trace: with resourcePath "en" and filename "/16/curly-braces.gif", fullFileName is
		// "images/en/4.0/16/curly-braces.gif". filename must start with a slash, or it runs into
		// the "4.0" segment.
		String fullFileName = "images/" + resourcePath40 + filename;

		try {
			
			// getSystemResourceAsStream searches the system class path, not this class's own
			// loader. When the file is absent it returns null, the ImageData constructor throws on
			// the null stream, and the catch below turns that into a null result.
			ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(fullFileName));
			
			// getTransparencyMask derives a mask from the file's transparency information. For a
			// file without transparency it returns a fully opaque mask, so such images still load.
			ImageData maskData = imgData.getTransparencyMask();

			// With a source and a mask, pixels where the mask is clear are left undrawn and show
			// the background.
			Image image = new Image(display, imgData, maskData);

			// A later load of the same filename replaces this map entry. The earlier Image is then
			// reachable only through its own field.
			imageMap.put(filename, image);
			
			return image;

		} catch (Exception e) {

			// Both messages go to standard output. The stack trace shows whether the stream was
			// missing or the data could not be decoded.
			System.out.println("<ImageManager> Unable to locate resource: " + fullFileName);

			System.out.println("<ImageManager> Please ensure the resources.jar file is in your classpath.");

			e.printStackTrace();

			// Returning null instead of rethrowing keeps one bad resource from failing
			// ImageManager's static initialization. Such a failure would surface as
			// ExceptionInInitializerError and make every constant in the class unusable.
			return null;
		}
	}

	/**
	 * Uses the same path building, lookup and error handling as getTransparentImage. It differs
	 * only in creating the Image straight from the ImageData, with no separate mask. It is used
	 * for the splash, help-screen and line graphics.
	 */
	private static Image getImage(String filename) {
		
		String fullFileName = "images/" + resourcePath40 + filename;

		try {
			
			// Same system-class-path lookup: a missing file fails on this line and ends in the
			// catch with a null return.
			ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(fullFileName));
			
			Image image = new Image(display, imgData);

			// Shares imageMap with getTransparentImage, so keys from both loaders live in one
			// namespace. Whichever load of a given path ran last owns its entry.
			imageMap.put(filename, image);
			
			return image;

		} catch (Exception e) {

			System.out.println("<ImageManager> Unable to locate resource: " + fullFileName);

			System.out.println("<ImageManager> Please ensure the resources.jar file is in your classpath.");

			e.printStackTrace();

			return null;
		}		
	}
	
	/**
	 * Writes an HTML table listing each public String constant of ImageUtil next to an img tag for
	 * its file. Running main initializes ImageManager first, so every image field is loaded, and
	 * resourcePath40 fixed, before this body starts. The report uses that same resourcePath40 for
	 * its img paths.
	 */
	public static final void main(String[] args) {
		
		// A LinkedHashMap keeps insertion order, which is the order getFields returned. The
		// report's grid follows that order, and the JVM does not guarantee any particular order
		// for getFields.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		
		Class<ImageUtil> cls = ImageUtil.class;
		
		Field[] fields = cls.getDeclaredFields();
		
		// getFields returns only public fields, including public fields inherited from
		// superclasses and interfaces. Non-public ImageUtil fields are not reported.
		fields = cls.getFields();
		
		for(int i =0; i < fields.length; i++) {

			Field f = fields[i];
			
			// Only String-typed fields are treated as image paths; fields of any other type are
			// skipped silently.
			if (f.getType() == String.class) {

				try {					
					
					String imageName = f.getName();
					
					// For a static field, Field.get ignores its object argument and returns the
					// static value.
					String imagePath = ((String) f.get(new String()));
	
					map.put(imageName, imagePath);
					
				} catch (IllegalAccessException e) {
					
					// An IllegalAccessException skips just that field; the loop continues with the
					// rest.
					e.printStackTrace();
				}
			}
		}
		
		try {
			
			int count = 0;
			
			// A relative path, resolved against the working directory and written with
			// Windows-style backslashes. On systems that use forward slashes, a backslash is an
			// ordinary file-name character.
			File file = new File("..\\resources\\images\\ImageReport.html");

			// createNewFile returns false without error if the file already exists. The FileWriter
			// below truncates it either way, so each run rewrites the report. A missing parent
			// directory throws IOException here, which goes to the outer catch.
			file.createNewFile();
			
			// FileWriter encodes with the platform default charset.
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			
			out.write("<table>\r\n");
			
			Iterator<String> it = map.keySet().iterator();
			
			while (it.hasNext()) {
				
				String key = it.next();
				
				// Example: with folder "en" and path "/16/x.gif", the src becomes
				// "en/4.0/16/x.gif". A browser resolves this relative src against the folder the
				// report is opened from.
				String value = (resourcePath40 + map.get(key));

				// Large images are skipped before count changes, so they neither take a grid cell
				// nor count toward the printed total.
				if (key.equals("imgSplashScreenStudent") ||
					key.equals("imgSplashScreenExpress") ||
					key.equals("imgSplashScreenProfessional") ||
					key.equals("imgHelpScreen") ||
					key.equals("imgSplashScreen")) {
					
					continue;
				}
				
				// Line graphics and imgExpress are excluded the same way, without touching count.
				if (key.equals("imgLine") ||
					key.equals("imgBlackLine") ||
					key.equals("imgExpress")) {
					continue;
				}
				
				// count holds the number of cells already written, so count % 4 == 0 means the
				// next cell starts a new row. Trace with 6 reported images: "<tr>" is written
				// before the 1st and 5th cells, and "</tr>" after the 4th.
				if ((count % 4) == 0) {

					out.write("<tr>\r\n");

				}
				
				// Each cell is a nested one-column table with the field name above its image. The
				// name and path are written as-is, without HTML escaping.
				out.write(
					"<td><table><tr><td>" + 
					key + 
					"</td></tr><tr><td>" +
					"<img src=\"" + value + "\"></td></tr></table></td>");

				count++;
				
				// Checked after the increment, so a row is closed right after every fourth cell.
				if ((count % 4) == 0) {
					
                    out.write("</tr>\r\n");
				}				
			}

            out.write("</table>\r\n");			

            // The total is written as plain text after the closing table tag. It equals the number
            // of cells written, so excluded large images are not counted.
            out.write(count + " total images reported.  Large images are excluded, including splash screens and etched border lines.");			
			
            out.flush();
	         
            out.close();
			
		} catch (IOException e) {
		
			// An IOException while creating or writing the file is printed, and main returns. Any
			// rows already written remain in the file as they were.
			e.printStackTrace();

		}
	}
}
