/*
 * Finds plugin classes in the bg_plugins*.jar files under the lib folder of the BridgeGate root
 * directory. getClassFilesInZip lists each jar entry whose class implements Iplugin, together with
 * its description, and adds a jar to the class path when its classes do not load.
 * addPluginJarsToClassPath adds all those jars at once for Plugin's fallback. As a ClassLoader,
 * findClass passes ordinary names to the loader of this class and reads names ending in .class as
 * class files.
 */
package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ClassPathAppender;
import com.norsalor.util.FileUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

public class PluginClassLoader
  extends ClassLoader
{
  @Override
  public Class<?> findClass(String name)
    throws ClassNotFoundException
  {
    System.out.println(LocalizedText
        .getLocalizedString("FRG_FND_CLASS_") +
        name);
      // Names without a .class ending are ordinary class names for the loader that loaded this
      // class; names with it are read as paths to class files.
      if (!name.toLowerCase().endsWith(".class"))
      {
          Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_LOADING_ACTUAL_CLASS"));
          return 
              this.getClass().getClassLoader().loadClass(name);
      }
      Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_USING_PLUGIN_CLASS_LOADER_LOGIC"));
    ClassData data = loadClassData(name);
    if (data == null) {
      throw new ClassNotFoundException(name + LocalizedText
        .encodeKey("ERR_NOT_FOUND"));
    }
    try
    {
      // A null name lets the class name come from the bytes themselves.
      return defineClass(null, data.data, 0, data.data.length);
    }
    catch (Exception e)
    {
      throw new ClassNotFoundException(data.name + LocalizedText
        .encodeKey("ERR_NOT_FOUND"));
    }
  }
  
  /**
   * Treats each jar entry as a class name. An entry whose class cannot be instantiated is skipped.
   * Any other failure adds its jar to the class path for one more try, and an entry that still
   * fails, or whose class is not an Iplugin, is left out.
   */
  public List<FileProperties> getClassFilesInZip()
    throws IOException
  {
    List<FileProperties> list = new ArrayList();
    String libDir = getLibDir();
    String[] files = getPluginJars(libDir);
    for (int i = 0; i < files.length; i++) {
      for (String className : ZipUtil.getFilesInZip(FileUtil.makePathConsistant(libDir + "/" + files[i]))) {
        FileProperties fp = new FileProperties();
        try
        {
          fp.setFileName(className);
          
          Iplugin instance = null;
          try
          {
            Class<? extends Object> potentialPlugin = getClass().getClassLoader().loadClass(className);
            if (Iplugin.class.isAssignableFrom(potentialPlugin)) {
              instance = (Iplugin)potentialPlugin.newInstance();
            }
          }
          catch (InstantiationException ie)
          {
            continue;
          }
          catch (Throwable cnfe)
          {
            ClassPathAppender.addFile(FileUtil.makePathConsistant(libDir + "/" + files[i]));
            try
            {
              instance = (Iplugin)getClass().getClassLoader().loadClass(className).newInstance();
            }
            catch (Throwable cnfe1)
            {
              cnfe1.printStackTrace();
              continue;
            }
          }
          if (instance != null)
          {
            fp.setDescription(LocalizedText.expandCoreSubString(instance.getPluginDescription()));
            list.add(fp);
          }
        }
        catch (Exception ee)
        {
          ee.printStackTrace();
        }
      }
    }
    return list;
  }
  
  private static String getLibDir()
  {
    return FileUtil.makePathConsistant(BridgeGateController.getInstance().getBridgeGateRootDir() + "/lib");
  }
  
  /**
   * Scans libDir without regard to case and returns paths relative to it, which callers join with
   * libDir.
   */
  private static String[] getPluginJars(String libDir)
  {
    DirectoryScanner recScan = new DirectoryScanner();
    String[] fileMaskList = {"bg_plugins*.jar", ""};
    recScan.setIncludes(fileMaskList);
    recScan.setBasedir(libDir);
    recScan.setCaseSensitive(false);
    recScan.scan();
    return recScan.getIncludedFiles();
  }
  
  /**
   * Puts the plugin jars under lib (bg_plugins*.jar) on the class path, as the listing above does
   * for a jar whose classes do not load, so that a workflow's Plugin item loads their plugins by
   * class name. A jar that cannot be added is logged and skipped.
   */
  public static void addPluginJarsToClassPath()
  {
    try
    {
      String libDir = getLibDir();
      for (String jar : getPluginJars(libDir)) {
        ClassPathAppender.addFile(FileUtil.makePathConsistant(libDir + "/" + jar));
      }
    }
    catch (Exception e)
    {
      Log.warn(PluginClassLoader.class, "Could not add the plugin jars to the class path", e);
    }
  }
  
  private ClassData loadClassData(String fileName)
  {
    try
    {
      Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_LOADCLASSDATA_") + fileName);
      File file = new File(fileName);
      if (!file.exists())
      {
        Log.debug(getClass(), fileName + LocalizedText.getLocalizedString("ERR_DOESNT_EXIST"));
        return null;
      }
      // The file name with its last extension removed, e.g. Foo.class gives Foo; it is used only
      // in the error message.
      String className = file.getName().substring(0, file.getName().lastIndexOf("."));

      long fileLength = file.length();
      // Buffer sized to the whole file, with the length narrowed to int.
      byte[] data = new byte[(int)fileLength];
      try (FileInputStream fis = new FileInputStream(fileName))
      {
        try (BufferedInputStream bis = new BufferedInputStream(fis))
        {
          bis.read(data, 0, (int)fileLength); 
        } 
      }
       return new ClassData(className, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Prints the plugin list found under the configured root directory.
   */
  public static void main(String[] args)
  {
    PluginClassLoader zu = new PluginClassLoader();
    try
    {
      System.out.println(zu.getClassFilesInZip());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static class ClassData
  {
    public final String name;
    
    public final byte[] data;
    
    public ClassData(String name, byte[] data)
    {
      this.name = name;
      this.data = data;
    }
  }
}
