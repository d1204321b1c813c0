package com.norsalor.bridgegate.adapter.WebServiceTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a utility that enables the WSAdapter to perform "low level" Webservice specific
 * tasks and includes the following:
 * 
 * <ul>
 * <li>Read a Webservice URL and use the Axis WSDL compiler to compile it</li>
 * <li>Create a file that contains code needed to call a Webservice, that will be executed to get
 * to the Webservice</li>
 * </ul>
 */
public class WebServiceUtil {
    ArrayList _methods = new ArrayList();
    
    /**
     * main() - Does nothing.
     * 
     * @param args
     *            Ignored.
     */
    public static void main(String[] args) {
        
    }
    
    /**
     * createCallingFile() - This takes a package, file name and the code needed to call the WebService
     * callingCode and writes it to the file, then compiles it. An existing file is left untouched.
     * 
     * @param callingCode
     *            Used to generate included calling code for WebService
     * @param classPath
     *            Class path used for compiling.
     * @param tempPackName
     *            Passed packagename.
     * @param pathName
     *            Base directory of the package.
     * @param fileName
     *            Passed fileName.
     */
    public void createCallingFile(String callingCode, String classPath, String tempPackName, String pathName, String fileName) {
        try {
            // The target path takes only the last package segment, so "a.b.c" writes into
            // pathName/c/fileName.
            System.out.println(pathName + File.separator + getNekidPackageName(tempPackName) + File.separator + fileName);
            File newFile = new File(pathName + File.separator + getNekidPackageName(tempPackName) + File.separator + fileName);
            // createNewFile returns false when the file already exists, so an existing file is
            // neither rewritten nor recompiled.
            boolean made = newFile.createNewFile();
            if (made) {
                BufferedWriter out = new BufferedWriter(new FileWriter(newFile));
                out.write(callingCode);
                out.close();
                // Compilation runs only after the writer is closed, so javac sees the full source.
                compileJavaCode(classPath, pathName, tempPackName, fileName);
            }
        } catch (Exception ex) {
            // Any failure is only printed; callers get no signal that the file was not written or
            // compiled.
            System.out.println(ex.getMessage());
        }
    }
    
    /**
     * compileJavaCode() - This compiles source code.
     * 
     * @param clsPath
     *            Class path passed to javac.
     * @param fileDir
     *            Where source is
     * @param tempPackName
     *            Package name; its last segment is the source sub directory
     * @param fileName
     *            Name of the file
     * @return int Value that is returned - 0 is success, 1 failed
     */
    private int compileJavaCode(String clsPath, String fileDir, String tempPackName, String fileName) {
        try {
            String nekidPackageName = getNekidPackageName(tempPackName);
            // The command is passed as an array, so paths with spaces stay single arguments; no
            // shell runs, so a "*.java" name reaches javac literally.
            Process p2 = new ProcessBuilder(new String[] { "javac", "-classpath", clsPath, fileDir + File.separator + nekidPackageName + File.separator + fileName }).redirectErrorStream(true).start();
            System.out.println("javac -classpath " + clsPath + " " + fileDir + File.separator + nekidPackageName + File.separator + fileName);
            // Output, with errors merged in, is read to the end before waiting, so the child cannot
            // block on a full pipe.
            // drain the process output
            String str = "";
            BufferedReader stdOut = new BufferedReader(new InputStreamReader(p2.getInputStream()));
            // Lines are read and dropped; only the exit code decides success.
            while ((str = stdOut.readLine()) != null) {
            }
            p2.waitFor();
            int evalue = p2.exitValue();
            p2.destroy();
            p2 = null;
            return evalue;
        } catch (Exception ex) {
            // Any exception, including javac missing from the path, reports failure as exit code
            // 1.
            return 1;
        }
    }
    
    /**
     * Returns public declared methods whose return type is primitive or contains
     * "java.lang.String" after index 0, keyed by name to parameter types; overloads overwrite each
     * other, and failure yields an empty map.
     */
    public HashMap getMethods(String clsName) {
        HashMap returnHashmap = new HashMap();
        try {
            Class cls = Class.forName(clsName);
            // The result of this replace is discarded, so clsName is unchanged.
            replace(clsName, "Locator", "");
            Method[] methlist = cls.getDeclaredMethods();
            for (int i = 0; i < methlist.length; i++) {
                Method m = methlist[i];
                if (Modifier.isPublic(m.getModifiers())) {
                    // The return type text reads "class java.lang.String", so the index is greater
                    // than 0 for String.
                    if ((m.getReturnType().isPrimitive() || m.getReturnType().toString().indexOf("java.lang.String") > 0)) {
                        returnHashmap.put(m.getName(), m.getParameterTypes());
                    }
                }
                
            }
            
        } catch (Throwable e) {
            System.err.println("FAILED GETTING MESSAGES" + e.getMessage());
        }
        return returnHashmap;
    }
    
    /**
     * Temporarily loads the Locator class and looks for methods that contain "interface" in the
     * return class. There is the "binding interface" and the "method call," both of which are
     * returned in a HashMap.
     * 
     * @param locatorClassName
     *            Locator class name.
     * @return HashMap Binding interface and method call.
     */
    public HashMap getInterfaceName(String locatorClassName) {
        HashMap returnHashmap = new HashMap();
        try {
            
            Class cls = Class.forName(locatorClassName);
            String bindingVarInterface = replace(locatorClassName, "Locator", "");
            Method[] methlist = cls.getDeclaredMethods();
            
            for (int i = 0; i < methlist.length; i++) {
                Method m = methlist[i];
                System.out.println(">>>>>>>>>" + m.getReturnType().toString());
                
                // Matches the binding interface by its Class.toString text, e.g. locator
                // "x.FooServiceLocator" gives "x.FooService", accepting "interface x.FooService",
                // "interface x.FooServiceSoap" or "interface x.FooSoap".
                if (m.getReturnType().toString().equals("interface " + bindingVarInterface)
                        || m.getReturnType().toString().equals(bindingVarInterface)
                        || m.getReturnType().toString().equals("interface " + bindingVarInterface + "Soap")
                        || m.getReturnType().toString().equals("interface " + replace(bindingVarInterface, "Service", "") + "Soap")) {
                    returnHashmap.put("BindingInterface", m.getReturnType().getName());
                    // Only the first matching method is recorded; the break stops the scan.
                    returnHashmap.put("MethodCall", locatorClassName + "()." + m.getName() + "();");
                    break;
                }
            }
        } catch (Throwable e) {
            // Errors, including class loading failures, leave the map empty rather than reaching
            // the caller.
            System.err.println("FAILED GETTING INTERFACE NAMES " + e);
        }
        return returnHashmap;
    }
    
    /**
     * copyFiles() - This copies files from one location to another.
     * 
     * @param fileDir
     *            Directory that contains the package directory.
     * @param packageName
     *            Package directory that is appended to fileDir.
     * @param destDir
     *            Where the target is
     * @return int - Value that will be returned. If 0 then successful, if 1 then failed.
     */
    private int copyFiles(String fileDir, String packageName, String destDir) {
        try {
            Runtime r = Runtime.getRuntime();
            
            // NEED TO COPY ALL FILES TO THE OTHER DIRECTORIES
            Process p = r.exec(new String[] { "XCOPY", "/I", "/E", "/Q", "/Y", fileDir + packageName, destDir });
            
            p.waitFor();
            
            int evalue = p.exitValue();
            p.destroy();
            p = null;
            
            return evalue;
            
        } catch (Exception ex) {
            return 1;
        }
    }
    
    /**
     * This method takes the package name that is passed as parameter and returns its last
     * segment, split at the file separator or, failing that, at the last dot.
     * 
     * @param tempPackName
     *            Package name to parse.
     * @return String Parsed package name.
     */
    public String getNekidPackageName(String tempPackName) {
        String nekidPackageName = "";
        // Greater than 0 means a separator at index 0 is ignored, so "/abc" is returned whole
        // unless it contains a dot.
        if (tempPackName.indexOf(File.separator) > 0) {
            nekidPackageName = tempPackName.substring(tempPackName.lastIndexOf(File.separator) + 1, tempPackName.length());
        } else if (tempPackName.indexOf(".") > 0) {
            // Example: "org.foo.bar" gives "bar"; a name with no separator or dot is returned
            // unchanged.
            nekidPackageName = tempPackName.substring(tempPackName.lastIndexOf(".") + 1, tempPackName.length());
        }
        else {
            nekidPackageName = tempPackName;
        }
        return nekidPackageName;
    }
    
    /**
     * compileWSDL() - Uses the WSDL compiler/parser from AXIS to turn a WSDL definition into Java
     * code and compiles it.
     * 
     * @param classPath
     *            Class path used for the WSDL compiler and javac.
     * @param packageNameIn
     *            This is the name of the package so it can place classes in the right place.
     * @param urlIn
     *            The URL to the WSDL.
     * @param dirIn
     *            Directory that contains the generated package.
     * @return boolean True when the generated code compiled successfully.
     */
    public boolean compileWSDL(String classPath, String packageNameIn, String urlIn, String dirIn) {
        try {
            // The exit code of WSDL2Java is not checked; a failed generation shows up only as a
            // failed javac run.
            Process p = new ProcessBuilder(new String[] { "java", "-classpath", classPath, "org.apache.axis.wsdl.WSDL2Java", "--package", packageNameIn, urlIn }).redirectErrorStream(true).start();
            BufferedReader pOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (pOut.readLine() != null) {
            }
            p.waitFor();
            p.destroy();
            p = null;
            
            // The last segment is taken here and compileJavaCode takes it again, which has no
            // further effect once there is no dot or separator.
            String tempPackName = getNekidPackageName(packageNameIn);
            // "*.java" is handed to javac as is, with no shell to expand it.
            int exitcode = compileJavaCode(classPath, dirIn, tempPackName, "*.java");
            if (exitcode != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            System.out.println("FAILED COMPILING WSDL " + e.getLocalizedMessage());
            return false;
            
        }
    }
    
    /**
     * Replaces every non-overlapping occurrence of find, scanning left to right; a null or empty
     * find returns source, and a null replacement deletes matches.
     */
    public String replace(String source, String find, String replacement) {
        int stringLength = source.length();
        int findLength;

        // An empty find would match at every index and never advance, so it must return early.
        if ((find == null) || ((findLength = find.length()) == 0)) {
            return source;
        }

        if (replacement == null) {
            replacement = "";
        }
        int replaceLength = replacement.length();

        int length;
        // Equal lengths keep the result length, so the counting pass is skipped.
        if (findLength == replaceLength) {
            length = stringLength;
        } else {
            int count = 0;
            int start = 0, end;
            while ((end = source.indexOf(find, start)) != -1) {
                count++;
                start = end + findLength;
            }
            if (count == 0) {
                return source;
            }
            // Presizes the buffer exactly, e.g. "aXbX" with "X" to "YY": 4 - 2*(1-2) = 6.
            length = stringLength - count * (findLength - replaceLength);
        }

        int start = 0;
        int end = source.indexOf(find, start);
        // Needed for the equal-length path, which has not yet checked whether find occurs at all.
        if (end == -1) {
            return source;
        }

        StringBuffer sb = new StringBuffer(length);
        while (end != -1) {
            sb.append(source.substring(start, end));

            sb.append(replacement);

            start = end + findLength;
            end = source.indexOf(find, start);
        }

        end = stringLength;
        // Appends the tail after the last match.
        sb.append(source.substring(start, end));

        return sb.toString();
    }
    
}
