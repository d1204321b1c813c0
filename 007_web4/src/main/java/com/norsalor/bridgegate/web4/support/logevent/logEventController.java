/*
 * Builds user event records for download, update and service pack actions and hands each one to
 * UserEventPersister.logEvent. Every method follows the same sequence: create a UserEvent, set the
 * account id, user id and a type string, load a localized message template by key for the current
 * locale, fill its placeholders through successive setNextPlaceHolder calls, then store the
 * resulting text as the description. The order of those placeholder calls is the order in which
 * values reach the template, so adding or reordering calls changes the message. Only the first two
 * methods catch exceptions; the rest let any failure reach the caller.
 */
package com.norsalor.bridgegate.web4.support.logevent;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.ZipUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Has no fields; every method is static and works only on its arguments and the current locale.
 */
public class logEventController {

	/**
	 * Records a DOWNLOAD_HISTORY_ event with the user name and the client address as the two
	 * placeholder values. Any exception from building or persisting the event is swallowed, so a
	 * logging problem does not interrupt the caller.
	 */
	public static void logDownloadEvent(User user, Account account, HttpServletRequest request
			) {
		try {
			UserEvent userEvent = new UserEvent();
			// A missing account is allowed here and leaves the account id null rather than
			// failing.
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent.setType("DOWNLOAD_HISTORY_");
			// The template is looked up for the locale Spring's LocaleContextHolder holds for the
			// current thread, so the stored description is in the caller's language rather than a
			// fixed one.
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DOWNLOADED_BG_CLIENT", LocaleContextHolder
					.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			// The second value joins remote address and remote host with a slash; for example,
			// address a and host h become "a/h", and without a request both halves read UNKNOWN.
			dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost()
					: "UNKNOWN/UNKNOWN");
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception ex) {
			// logging failures are ignored
		}
	}

	/**
	 * Same pattern as logDownloadEvent, with type UPDATE_HISTORY_ and a third placeholder carrying
	 * the accumulated error text. errorBuffer must be non-null, otherwise toString throws and the
	 * catch below drops the event without notice.
	 */
	public static void logUpdateEvent(User user, Account account, StringBuffer errorBuffer, HttpServletRequest request
			) {
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent.setType("UPDATE_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BG_SERV_UPDT_ATTEMPTED_BY", LocaleContextHolder
					.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost()
					: "UNKNOWN/UNKNOWN");
			dt.setNextPlaceHolder(errorBuffer.toString());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			// logging failures are ignored
		}
	}

	/**
	 * Logs a successful download under SERVICE_PACK_DOWNLOAD with up to four values: user name,
	 * client address, file name and the temporary file location. There is no catch here, and
	 * account, _user and tmpSP are dereferenced directly, so each must be non-null.
	 */
	public static void LogEventForSPDownloadSuccess(final User _user, final Account account, HttpServletRequest request,
			final String latestSPFileName, File tmpSP) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DOWNLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DOWNLOAD_LOGGED",
				LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPFileName);
		// The path value is conditional, so the template receives three or four values depending
		// on this check.
		if (StringUtils.isNotBlank(tmpSP.getAbsolutePath())) {
			dt.setNextPlaceHolder(tmpSP.getAbsolutePath());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Shares the SERVICE_PACK_DOWNLOAD type with the success method and differs in message key.
	 * The template gets only the file name, so user and address are not part of the text, and the
	 * request parameter is not read.
	 */
	public static void LogEventForSPDownloadFailed(final User _user, final Account account, HttpServletRequest request, final String latestSPFileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DOWNLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DOWNLOAD_FAILED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(latestSPFileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Records a combined download and install under its own type, SERVICE_PACK_DOWNLOAD_INSTALL,
	 * with user name, client address and file name in that order.
	 */
	public static void LogEventForSPDownloadAndInstall(final User _user, final Account account, HttpServletRequest request, final String latestSPFileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DOWNLOAD_INSTALL");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DOWNLOAD_AND_INSTALLED",
				LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPFileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Success and failure both use the SERVICE_PACK_INSTALL type and differ only in message key,
	 * so the stored type alone does not tell one from the other.
	 */
	public static void LogEventForSPInstallSuccess(final User _user, final Account account, HttpServletRequest request, final String latestSPName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_INSTALL");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_INSTALL_LOGGED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Only the name fills the failed-install template; user and address are left out.
	 */
	public static void LogEventForSPInstallFailed(final User _user, final Account account, HttpServletRequest request, final String latestSPName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_INSTALL");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_INSTALL_FAILED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Same three-value layout as the install success method (user, address, name), under the
	 * SERVICE_PACK_REVERT type.
	 */
	public static void LogEventForSPRevertSuccess(final User _user, final Account account, HttpServletRequest request, final String latestSPName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_REVERT");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_REVERT_LOGGED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * The revert failure supplies only the name, like the other failure methods.
	 */
	public static void LogEventForSPRevertFailed(final User _user, final Account account, HttpServletRequest request, final String latestSPName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_REVERT");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_REVERT_FAILED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Logs an upload with user name, client address and the uploaded name. The SERVICE_PACK_UPLOAD
	 * type is reused by the failure, missing-file and deletion methods below, so all those events
	 * share one type.
	 */
	public static void LogEventForSPUpload(final User _user, final Account account, HttpServletRequest request, final String latestSp) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_UPLOAD_LOGGED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request != null ? request.getRemoteAddr() + '/' + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSp);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Upload failure passes only the name to its template.
	 */
	public static void LogEventForSPUploadFailed(final User _user, final Account account, HttpServletRequest request, final String latestSp) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_UPLOAD_FAILED", LocaleContextHolder
				.getLocale()));
		dt.setNextPlaceHolder(latestSp);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Reports a required file that was not found, naming the uploaded file. When the name is
	 * blank, no value is supplied for the slot and the template text is stored as DynamicText
	 * leaves it.
	 */
	public static void LogEventForRequiredFileNotLocatedSP(final User _user, final Account account, HttpServletRequest request,
			final File upFile) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("REQUIRED_FILE_WAS_NOT_LOCATED_IN_THE_SERVICE_PACK",
				LocaleContextHolder.getLocale()));
		if (StringUtils.isNotBlank(upFile.getName())) {
			dt.setNextPlaceHolder(upFile.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Uses the same message key as the method above, but the value comes from
	 * zipUt.getZipEntryPath() instead of a File name. A blank path again skips the placeholder,
	 * and zipUt must be non-null.
	 */
	public static void LogEventForRequiredFileNotLocatedSP1(final User _user, final Account account, HttpServletRequest request,
			final ZipUtil zipUt) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("REQUIRED_FILE_WAS_NOT_LOCATED_IN_THE_SERVICE_PACK",
				LocaleContextHolder.getLocale()));
		if (StringUtils.isNotBlank(zipUt.getZipEntryPath())) {
			dt.setNextPlaceHolder(zipUt.getZipEntryPath());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Uses the EXCEPTION_FILE_UPLOAD_MISSING key instead, with the same optional file-name value
	 * and the SERVICE_PACK_UPLOAD type.
	 */
	public static void LogEventForRequiredFileNotLocatedSP3(final User _user, final Account account, HttpServletRequest request,
			final File upFile) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING",
				LocaleContextHolder.getLocale()));
		if (StringUtils.isNotBlank(upFile.getName())) {
			dt.setNextPlaceHolder(upFile.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Stores the message keyed FRG_THE_FILE_UPLOAD_NOT_DELETED under SERVICE_PACK_UPLOAD, adding
	 * the file name only when it is not blank. file must be non-null because its name is read
	 * unconditionally.
	 */
	public static void LogEventForSPDeleted(final User _user, final Account account, HttpServletRequest request,
			final File file) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(
				LocalizedText.getLocalizedString("FRG_THE_FILE_UPLOAD_NOT_DELETED", LocaleContextHolder
						.getLocale()));
		if (StringUtils.isNotBlank(file.getName())) {
			dt.setNextPlaceHolder(file.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

}
