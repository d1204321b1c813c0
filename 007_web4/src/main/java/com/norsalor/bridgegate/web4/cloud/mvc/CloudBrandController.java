/*
 * Spring form controller that shows and saves the cloud branding. formBackingObject loads the
 * stored branding into a SaveBrand and fills blanks from the default branding; referenceData adds
 * that default branding to the model. On save, processRequest parses the multipart body, writes
 * any uploaded logo under a random UUID name and returns the form fields as a string map.
 * saveBrand then copies the known fields onto the SaveBrand, fills blanks from the defaults, saves
 * through the cloud service, posts one result message through msger and redirects to the editor
 * view.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.cloud.SaveBrand;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The controller that handles displaying and saving the cloud branding settings.
 */
public class CloudBrandController extends ExtAbstractMultiFormController
{
    /**
     * View path joined to /bridgegate/ to build the redirect target after a save.
     */
    private String brandingEditorView;

  private SessionManager sessionMgr;
  /**
   * Injected message sink; saveBrand and processRequest call it without a null check, so it must
   * be set before any save request.
   */
  private Msger msger;

  /**
   * Registers SaveBrand as the command class under the name saveBrand, the type formBackingObject
   * returns.
   */
  public CloudBrandController()
    {
        setCommandClass(SaveBrand.class);
        setCommandName("saveBrand");
    }

  /**
   * Handles the save. Any field present in the map from processRequest overrides the bound value,
   * and the result is saved even when parsing reported failure; the failure only changes the final
   * message.
   */
  public ModelAndView saveBrand(HttpServletRequest request,
      HttpServletResponse response, SaveBrand branding, BindException errors)
      throws CommandExecutionException,
      ServletRequestBindingException,
      BridgeGateException {
    Map<String, Object> model = new HashMap<String, Object>();

        boolean success = true;

    String baseContext = "/bridgegate";
        try {
            // Defaults are loaded before the body is parsed; if this throws, the request is never
            // parsed and only the error message is posted.
            ICloudService cloudService = new CloudServiceImpl();
            Branding defaultBrand = cloudService.getDefaultBrandingInfo();


            Map<String,String> paramMap = this.processRequest(request,response,branding);

            // processRequest puts SUCCESS last in every map it returns, so this reflects its
            // upload and parse outcome.
            if(paramMap !=null && paramMap.size() > 0 && paramMap.get("SUCCESS") != null)
            {
                String successStr = paramMap.get("SUCCESS");
                success = Boolean.parseBoolean(successStr);

            }

            // This entry holds the absolute local path of the stored file. It is applied only when
            // uploadedImageURL is absent, that is, when the upload stopped between the two puts or
            // fileUploadImage arrived as a plain form field.
            if(paramMap !=null && paramMap.size() > 0 && paramMap.get("fileUploadImage") != null)
            {
        String uploadedImageURL = paramMap.get("uploadedImageURL");

                if (uploadedImageURL == null) {

                    String image_url = paramMap.get("fileUploadImage");
                    branding.setImageURL(image_url);
                }
            }
      if(paramMap !=null && paramMap.size() > 0
          && paramMap.get("left_nav_background") != null)
            {
                String left_nav_background = paramMap.get("left_nav_background");
                branding.setHeaderLeftBGColor(left_nav_background);
            }

      if(paramMap !=null && paramMap.size() > 0
          && paramMap.get("left_nav_font") != null)
            {
                String left_nav_font = paramMap.get("left_nav_font");
                branding.setHeaderLeftFontColor(left_nav_font);
            }

      if(paramMap !=null && paramMap.size() > 0
          && paramMap.get("top_nav_background") != null)
            {
                String top_nav_background = paramMap.get("top_nav_background");
                branding.setHeaderTopBGColor(top_nav_background);
            }

      if(paramMap !=null && paramMap.size() > 0
          && paramMap.get("top_nav_font") != null)
            {
                String top_nav_font = paramMap.get("top_nav_font");
                branding.setHeaderTopFontColor(top_nav_font);
            }

      if(paramMap !=null && paramMap.size() > 0
          && paramMap.get("defaultMessage") != null)
            {
                String default_message = paramMap.get("defaultMessage");
                branding.setDefaultMessage(default_message);
            }

      if (paramMap != null && paramMap.size() > 0 && paramMap.get("URL") != null) {
        String url = paramMap.get("URL");
        branding.setURL(url);
      }

      if (paramMap != null && paramMap.size() > 0 && paramMap.get("imageURL") != null) {
                String url = paramMap.get("imageURL");
                branding.setImageURL(url);
            }

      // Image sources are applied in order fileUploadImage, imageURL, uploadedImageURL, and the
      // last one wins; with imageURL=/ext/cloud/old.png and a new upload, the new
      // /ext/cloud/<uuid>.png is kept.
      if (paramMap != null && paramMap.size() > 0 && paramMap.get("uploadedImageURL") != null) {
                String url = paramMap.get("uploadedImageURL");
                branding.setImageURL(url);
            }

      // The checkbox counts as ticked whenever the key is present, whatever its value; because
      // SUCCESS makes the map non-empty, a missing key clears the flag.
      if (paramMap != null && paramMap.size() > 0 && paramMap.get("usePortalUserEmail") != null) {
                branding.setUsePortalUserEmail(true);
      }
      else if (paramMap != null && paramMap.size() > 0 && null == paramMap.get("usePortalUserEmail")) {
                branding.setUsePortalUserEmail(false);
            }


      // A blank image falls back first to the default branding's image, then to /images/cloud/
      // plus the localized CLOUD_DEFAULT_IMAGE name.
      if (branding.getImageURL() == null || branding.getImageURL().isEmpty()) {
        if (defaultBrand.getImageURL() != null && defaultBrand.getImageURL().length() != 0) {
          branding.setImageURL(defaultBrand.getImageURL());
        } else {
          branding.setImageURL("/images/cloud/" + LocalizedText.getLocalizedString(
              "CLOUD_DEFAULT_IMAGE",
              LocaleContextHolder.getLocale()));
        }
      }
      if (branding.getDefaultMessage() == null || branding.getDefaultMessage().isEmpty()) {
        branding.setDefaultMessage(defaultBrand.getDefaultMessage());
      }

      if (branding.getURL() == null || branding.getURL().isEmpty()) {
        branding.setURL(defaultBrand.getURL());
      }

      if (paramMap != null && paramMap.size() > 0 && paramMap.get("shareFromEmail") != null) {
        branding.setShareFromEmail(paramMap.get("shareFromEmail"));
            }

      // The email is taken from the request first, so this fallback applies only when neither the
      // request nor the bound value gives one.
      if (branding.getShareFromEmail() == null || branding.getShareFromEmail().isEmpty()) {
        branding.setShareFromEmail(defaultBrand.getShareFromEmail());
            }
      // The service takes the flag as an int: true gives 1, false gives 0.
      int usePortal = (branding.isUsePortalUserEmail() ? 1 : 0);
      // save off the branding:
      cloudService.saveBrandingInfo(branding.getHeaderLeftBGColor(),
          branding.getHeaderLeftFontColor(),
          branding.getHeaderTopBGColor(),
          branding.getHeaderTopFontColor(),
          branding.getImageURL(),
          branding.getDefaultMessage(),
          branding.getShareFromEmail(),
          branding.getURL(),
          usePortal);
      model.put("brandHeaderLeftBGColor", branding.getHeaderLeftBGColor());
      model.put("brandHeaderLeftFontColor", branding.getHeaderLeftFontColor());
      model.put("brandTopBGColor", branding.getHeaderTopBGColor());
      model.put("brandTopFontColor", branding.getHeaderTopFontColor());
      model.put("brandLogo", branding.getImageURL());
      model.put("brandMessage", branding.getDefaultMessage());
      model.put("brandEmail", branding.getShareFromEmail());
      model.put("brandURL", branding.getURL());
      model.put("errorMessage", "Changes were successfully saved.");
      model.put("usePortalUserEmail", (branding.isUsePortalUserEmail()));

        } catch (Exception e) {
            // error occurred
            e.printStackTrace();
            success = false;
        }
        
        
        
        // This is the only message posted here; processRequest may already have posted upload
        // errors or the upload notice.
        if(!success)
  			{
  			msger.ERR("Changes were *not* successfully saved.", null);
  			}
  			else
  			{
  			msger.INFO("Changes were successfully saved.", null);
  			}
  

    
    // return the proper model and view:
    String redirectView = baseContext + "/" + this.getbrandingEditorView();
    // Redirects rather than rendering; with a view of cloud/brand the target is
    // /bridgegate/cloud/brand, and with no view set it is /bridgegate/null.
    return new ModelAndView(new RedirectView(redirectView));
    
  }

    /**
     * Parses the multipart body with Commons FileUpload and returns the form fields by name as
     * UTF-8 strings, plus a SUCCESS entry. Each file part is checked, stored and recorded both in
     * the map and on branding. A failure is posted through msger and logged; the map then carries
     * SUCCESS=false along with whatever entries were put before the failure.
     */
    private Map<String,String> processRequest(final HttpServletRequest request, HttpServletResponse response, SaveBrand branding)
    {
        Map<String,String> paramMap = new HashMap<String,String>();

        boolean success = true;

        try {

      // Make sure the target directory for uploaded images exists
      File dirPath = new File(FileUtil.prefixFile("/ext/cloud", 4));
            // Created on demand, because the local path of each stored image is built from this
            // directory.
            if(!dirPath.exists())
            {
                dirPath.mkdirs();
            }

            String localFile = null;
            String image_url = null;
            File dest = null;

            // Create a new file upload handler

            DiskFileItemFactory factory = new DiskFileItemFactory();

      File repoTmpPath = new File(FileUtil.prefixFile("/ext/cloud/tmp", 4));
            // Parts too large to keep in memory are spooled here; removeTempFiles deletes this
            // directory after each stored image, and the next request creates it again.
            if(!repoTmpPath.exists())
            {
                repoTmpPath.mkdirs();
            }

            factory.setRepository(repoTmpPath);

      ServletFileUpload upload = new ServletFileUpload(factory);

            try{

                // Parse the request
                List<FileItem> items = upload.parseRequest(request);

                // Process the uploaded items

                Iterator<FileItem>iter = items.iterator();

                while (iter.hasNext()) {
                    FileItem item = iter.next();

                    // A file part is a non-form field; its name is the client's file name and may
                    // be null or include directories.
                    if (!item.isFormField()) {
                        image_url = item.getName();
                        if(image_url != null)
                        {
                            // Only the last path segment is kept, so a name such as a/b/Brand.PNG
                            // becomes Brand.PNG.
                            image_url = FileUtil.makePathConsistant(image_url);

                            if(image_url.contains("/")) {
                                image_url = image_url.substring(image_url.lastIndexOf("/") + 1);
                            }
                        }



            // An empty file input, or one naming the default image, sets the localized default on
            // branding and stores nothing; an imageURL form field can still override this later in
            // saveBrand.
            if (image_url == null ||
                image_url.isEmpty() ||
                image_url.equals(LocalizedText
                    .getLocalizedString("CLOUD_DEFAULT_IMAGE",
                        LocaleContextHolder.getLocale()))) {
              branding.setImageURL("/images/cloud/" + LocalizedText.getLocalizedString(
                  "CLOUD_DEFAULT_IMAGE",
                  LocaleContextHolder.getLocale()));
                        } else {

                          // Takes the lowercased text after the last dot, so Brand.PNG gives png
                          // and logo.tar.gz gives gz; a name with no dot, or one ending in a dot,
                          // gives an empty extension and is rejected.
                          String ext = image_url.contains(".")
                              ? image_url.substring(image_url.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                          if (!Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "ico", "webp").contains(ext)) {
                              throw new IOException("Unsupported image type - " + image_url);
                          }
                          // The stored name is a random UUID plus the checked extension, so the
                          // client's file name is not used on disk and repeated uploads of one
                          // name do not collide.
                          image_url = UUID.randomUUID().toString() + "." + ext;

                          localFile = dirPath.getAbsolutePath() + "/" + image_url;

                          // Keyed by the file field's name, with the absolute local path;
                          // saveBrand reads this entry only when the field is named
                          // fileUploadImage.
                          paramMap.put(item.getFieldName(),localFile);

                          dest = new File(localFile);

                          // The whole part is read into memory and handed to writeFileToAllServers
                          // under the relative /ext/cloud/ path; the local dest file is used only
                          // for the notice text.
                          byte[] binFileContents = item.get();

                          SystemManager.getFileEJB()
                              .writeFileToAllServers(binFileContents,
                                  "/ext/cloud/" + image_url,
                                  4);

                          branding.setImageURL("/ext/cloud/" + image_url);

                          msger.INFO("Image uploaded to path - " + dest.getAbsolutePath(), null);

                          // saveBrand applies this entry last among the image sources, so a stored
                          // upload overrides the other image fields.
                          paramMap.put("uploadedImageURL", "/ext/cloud/" + image_url);
                          // Remove the files from the tmp directory as we no longer
                          // need them there.
                          // Even if this fails we will still be in a ok state.
                          removeTempFiles();
                        }
                    } else {
                        // Handle Form Fields
                        paramMap.put(item.getFieldName(),item.getString("UTF-8"));
                    }
                }

            } catch(FileAlreadyExistsException e) {
                // This catch must come before the IOException catch below, because
                // FileAlreadyExistsException is a subclass of IOException.
                success = false;
                msger.ERR("This file already exists in the target directory -" + e.getMessage(), null);
            }
            catch(IOException ioe)
            {
                success = false;
                msger.ERR("Error with file upload -"+ioe.getMessage(), null);
        Log.debug(this.getClass(), ioe);
            }

        } catch (Exception e) {
            // Reached for failures outside the inner catches, such as directory setup, the
            // FileUploadException from parseRequest and runtime exceptions in the loop.
            success = false;
            msger.ERR("Error with file upload -"+e.getMessage(), null);
      Log.debug(this.getClass(), e);
        }

        // Put last, so a form field named SUCCESS is overwritten by the real outcome.
        paramMap.put("SUCCESS",String.valueOf(success));
        return paramMap;
    }

    /**
     * Deletes the whole temp repository directory if it exists; any Throwable is swallowed, so a
     * cleanup failure never affects the upload's outcome.
     */
    private static void removeTempFiles() {
        try{
      File repoTmpPath =
          new File(FileUtil.prefixFile("/ext/cloud/tmp", 4));
            if(repoTmpPath.exists())
            {
                FileUtil.deleteDirectory(repoTmpPath);
            }
        }catch(Throwable t){
            // Ignore
        }
    }

    public String getbrandingEditorView() {
        return brandingEditorView;
    }

    public void setBrandingEditorView(String brandingEditorView) {
        this.brandingEditorView = brandingEditorView;
    }

    /**
     * Builds the form's starting command from the stored branding, then fills a blank image,
     * email, message or URL from the default branding, with the image falling back further to the
     * localized default under /images/cloud/. Colors and the portal-email flag are taken as
     * stored, with no default. On any exception the stack trace is printed and the partly filled
     * SaveBrand is still returned; if getBrandingInfo fails, every field is null or false.
     */
    @Override
  protected Object formBackingObject(HttpServletRequest request)
      throws Exception {

    SaveBrand branding = new SaveBrand();

        try {

      ICloudService cloudService = new CloudServiceImpl();

      Branding brand = cloudService.getBrandingInfo();

      branding.setHeaderLeftBGColor(brand.getHeaderLeftBGColor());
      branding.setHeaderLeftFontColor(brand.getHeaderLeftFontColor());
      branding.setHeaderTopBGColor(brand.getHeaderTopBGColor());
      branding.setHeaderTopFontColor(brand.getHeaderTopFontColor());
      branding.setShareFromEmail(brand.getShareFromEmail());
      branding.setImageURL(brand.getImageURL());
      branding.setDefaultMessage(brand.getDefaultMessage());
      branding.setURL(brand.getURL());
      branding.setUsePortalUserEmail(brand.isUsePortalUserEmail());


      Branding defaultBrand = cloudService.getDefaultBrandingInfo();

      if (branding.getImageURL() == null || branding.getImageURL().isEmpty()) {
        if (defaultBrand.getImageURL() != null && !defaultBrand.getImageURL().isEmpty()) {
          branding.setImageURL(defaultBrand.getImageURL());
        } else {
          branding.setImageURL("/images/cloud/" + LocalizedText.getLocalizedString(
              "CLOUD_DEFAULT_IMAGE",
              LocaleContextHolder.getLocale()));
        }
            }

      if (branding.getShareFromEmail() == null || branding.getShareFromEmail().isEmpty()) {
        branding.setShareFromEmail(defaultBrand.getShareFromEmail());
            }

      if (branding.getDefaultMessage() == null || branding.getDefaultMessage().isEmpty()) {
        branding.setDefaultMessage(defaultBrand.getDefaultMessage());
      }

      if (branding.getURL() == null || branding.getURL().isEmpty()) {
        branding.setURL(defaultBrand.getURL());
        }

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return branding;
    }

    /**
     * Adds the default branding and the command object to the reference model; if loading the
     * defaults fails, only the command is added.
     */
    protected Map<String,Object> referenceData(final HttpServletRequest request, Object command,
    		Errors errors) throws CommandExecutionException {

		Map<String, Object> model = new HashMap<String, Object>();


		try {
      ICloudService cloudService = new CloudServiceImpl();
      Branding defaultBrand = cloudService.getDefaultBrandingInfo();
      model.put("defaultBrand", defaultBrand);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

        model.put("command", command);

    return model;
  }

	  public void setSessionMgr(SessionManager sessionMgr)
    {
        this.sessionMgr = sessionMgr;
    }

	  public SessionManager getSessionMgr()
    {
        return sessionMgr;
    }

	  @Override
    public void afterPropertiesSet() throws Exception
    {
    }

	  public Msger getMsger() {
		  	return this.msger;
		  }
		  
		  public void setMsger(Msger _msger) {
		  	this.msger = _msger;
		  }

}
