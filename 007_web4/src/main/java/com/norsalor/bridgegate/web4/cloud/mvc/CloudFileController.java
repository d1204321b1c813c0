/*
 * Handles a multipart file upload and answers with JSON instead of a view. onSubmit parses the
 * request, keeps a single uploaded file, and reads the overwrite and directory parameters. It then
 * checks, in order, the directory, the session user, the quota, that a file is present, and the
 * file's name; the first failed check picks the error Response. A request that passes becomes an
 * UploadRequest for the cloud service, whose Response supplies both the HTTP status and the JSON
 * body. The static functions and predicates hold no state, while the injected service fields are
 * shared by every request.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.cloud.svc.UploadRequest;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class CloudFileController extends SimpleFormController {
	/**
	 * Use to easily move retrieving the files to the Function object notation.
	 */
	private static final Function<MultipartHttpServletRequest, Option<Map>> retrieveFiles = new Function<MultipartHttpServletRequest, Option<Map>>() {
		// Wraps the request's name-to-file map so the Option chain in onSubmit can continue with
		// flatMap.
		public Option<Map> apply(MultipartHttpServletRequest input) {
			return Option.of(input.getFileMap());
		}
	};
	
	private Msger msger;
	private SessionManager sessionMgr;
	private ICloudService cloudService;
	private CommonsMultipartResolver uploader;
	
	public CloudFileController() {
	}

	/**
	 * Function used to determine if a directory provided by the user is acceptable.
	 */
	private static final Predicate<Path> validatePath = new Predicate<Path>() {
		public boolean apply(@Nullable Path input) {
			// Delegates to the static method, so the directory parameter in the Option chain and
			// the file-name check use the same rules.
			return CloudFileController.validatePath(input);
		}
	};
	
	/**
	 * Function used to convert the directory string from the client to a Path object.
	 */
	private static final Function<String, Path> toPath = new Function<String, Path>() {
		public Path apply(String input) {
			return Paths.get(input);
		}
	};
	
	/**
	 * Function used to retrieve all the MultipartFile values from the map object in the request object.
	 */
	private static final Function<Map, Set<CommonsMultipartFile>> extractFiles = new Function<Map, Set<CommonsMultipartFile>>() {
		public Set<CommonsMultipartFile> apply(Map input) {
			// Keeps only CommonsMultipartFile values and drops any other map value; an empty map
			// yields an empty set.
			Set<CommonsMultipartFile> values = new HashSet<CommonsMultipartFile>();
			
			for (Object o : input.values()) {
				if (o instanceof CommonsMultipartFile) {
					values.add((CommonsMultipartFile)o);
				}
			}
			
			return values;
		}
	};
	
	/**
	 * The set of paths that will be rejected when the user uploads.
	 */
	private static final ImmutableSet<Path> badPaths = ImmutableSet.of(Paths.get("."), Paths.get(".."));
	
	/**
	 * Validates a path to ensure it is compliant before using it.
	 * @param path The path to validate.
	 * @return True if the path is okay to use, otherwise false.
	 */
	public static boolean validatePath(Path path) {
		// A path passes only when it is relative and starts with neither a slash nor a backslash.
		// For example, "docs/2" passes, while "/docs" fails before the loop runs.
		boolean valid = path.isAbsolute() == false && path.toString().startsWith("/") == false &&
				path.toString().startsWith("\\") == false;

		// Iterating a Path visits its name elements without the root, so each element is compared
		// whole: "docs/../etc" fails on its second element, but "a..b" is allowed. An empty path
		// has no "." or ".." element, so it passes.
		for (Path folder : path) {
			if (badPaths.contains(folder)) {
				valid = false;
				break;
			}
		}
		
		return valid;
	}
	
	/**
	 * Retrieves the head, or first element, from the set of files.
	 */
	private final com.google.common.base.Function<Set<CommonsMultipartFile>, Option<CommonsMultipartFile>> headOption =
			new Function<Set<CommonsMultipartFile>, Option<CommonsMultipartFile>>() {
		public Option<CommonsMultipartFile> apply(Set<CommonsMultipartFile> input) {
			// The set is a HashSet, so when several files are uploaded the one returned is
			// whichever the iteration yields first, and the rest are ignored.
			if (input.isEmpty()) {
				return None.of();
			} else {
				return Some.of(input.iterator().next());
			}
		}
	};
	
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// No command is bound from the form; onSubmit reads everything straight from the multipart
		// request.
		return None.of();
	}
	
	@Override
	protected ModelAndView onSubmit(HttpServletRequest simpleRequest, HttpServletResponse response, Object command,
			BindException errors) throws Exception {
		// Parses the raw request with the injected resolver, so uploader must be set before the
		// first submit.
		final MultipartHttpServletRequest request = uploader.resolveMultipart(simpleRequest);

		final FileUploadCommand cmd = new FileUploadCommand();
		// Stores null when no file came in, which later leads to the "No file specified to upload"
		// error.
		cmd.setFile(
				Option.of(request)
					.flatMap(retrieveFiles)
					.map(extractFiles)
					.flatMap(headOption)
					.orNull());

		// A missing overwrite parameter means false.
		final boolean overwrite = Option.of(request.getParameter("overwrite")).map(Functions.toBoolean).getOrElse(false);
		
		// A missing directory falls back to the empty string before conversion. A path that fails
		// validation skips every later check and yields the invalid-directory error.
		Response result = Option.of(request.getParameter("directory")).orElse(Option.of("")).map(toPath)
			.filter(validatePath)
			.some(
		
		new Function<Path, Response>() {
			public Response apply(final Path directory) {
				return Option.of(sessionMgr.getFTPCloudUser(request))
					.some(new Function<User, Response>() {
						public Response apply(final User user) {
							// Upload proceeds only when the map exists, holds "percentUsed", and
							// that value is below 100.0. So 99.5 passes, while 100.0, a null map
							// or a missing key all give "User is over quota".
							Map<String, Double> quota = cloudService.getFTPQuotaUsed(user);

							if (quota != null &&
									quota.containsKey("percentUsed") &&
									quota.get("percentUsed") < 100.0) {
								return Option.of(cmd.getFile())
									.some(new Function<CommonsMultipartFile, Response>() {
										public Response apply(final CommonsMultipartFile file) {
											try {
												String fileName = file.getOriginalFilename();
												Path uploadPath = cloudService.getUploadPath(user, directory);
												Path relativeTarget = uploadPath.resolve(fileName);
												// The file name must pass validatePath on its own,
												// and the normalized target must still start with
												// the normalized upload path. A name such as "../x"
												// is therefore refused with 400 before anything is
												// saved.
												if (!validatePath(Paths.get(fileName)) ||
														!relativeTarget.normalize().startsWith(uploadPath.normalize())) {
													return cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "An invalid file name was specified").apply();
												}
												System.out.println("Loading to " + relativeTarget);
												// Takes the first name element of the target, root
												// excluded, as the account name. With an upload path
												// "acme/docs" and the file "a.txt", it is "acme".
												String accountName = relativeTarget.getName(0).toString();
			
												// Now save the file where it needs to be saved.
												UploadRequest uploadRequest = new UploadRequest(user, accountName, request.getRemoteAddr(), file, relativeTarget, overwrite);
												return cloudService.saveFile(uploadRequest);
											} catch (Exception e) {
												// Any failure while resolving or saving is logged,
												// the message at info and the stack trace at debug,
												// and is reported as 500 with the exception's
												// localized message.
												Log.info(getClass(), "Could not copy file: " + e.getMessage());
												Log.debug(getClass(), e);
			
												return cloudService.errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage()).apply();
											}
										}
									})
									.none(cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "No file specified to upload"));
							}
							
							return cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "User is over quota").apply();
						}
					})
					.none(cloudService.errorCondition(HttpServletResponse.SC_UNAUTHORIZED, "User not logged in"));
			}
		}).none(cloudService.errorCondition(HttpServletResponse.SC_BAD_REQUEST, "An invalid directory was specified"));
		
		// Serialize the result into json
		response.setContentType("application/json");
		// The status and model come from whichever Response the chain produced, success or error.
		response.setStatus(result.getResultCode());
		new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		
		// Returning null tells Spring the response is already written, so no view is rendered.
		return null;
	}
	
	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ICloudService getCloudService() {
		return cloudService;
	}

	public void setCloudService(ICloudService cloudService) {
		this.cloudService = cloudService;
	}

	public CommonsMultipartResolver getUploader() {
		return uploader;
	}

	public void setUploader(CommonsMultipartResolver uploader) {
		this.uploader = uploader;
	}
}
