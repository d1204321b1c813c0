/*
 * Command-line driver that copies one fixed file from a fixed folder into the AS2 server outbox
 * under a name extended with a label. copyFile streams bytes in 1024-byte chunks and calls
 * FileUtil.checkDirectoryPath on the target before opening it. It reports success as a boolean and
 * logs any exception instead of throwing it.
 */
package com.norsalor.as2;

import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DrummondGroupTestDriver
{
    public static void main(String[] args)
    {
        new DrummondGroupTestDriver(args);
    }
    
    public DrummondGroupTestDriver(String[] args)
    {
        String PDC = "Send to mobile1 - A1";
        String fileToSend = "test_data_2.edi";
        
        String fromLocation = "D:\\bridgegate";
        String toLocation = "D:\\bridgegate\\AS2Server\\outbox";

        // The target name is the source name plus "." plus the PDC label, for example
        // "test_data_2.edi.Send to mobile1 - A1".
        copyFile(fromLocation+"\\"+fileToSend, toLocation+"\\"+fileToSend+"."+PDC);
    }

    public static boolean copyFile(String fromFileName, String toFileName)
    {
        boolean retVal = true;
        
        try
        {
            File file = new File(fromFileName);
            byte[] bytes = new byte[1024];

            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            
            FileUtil.checkDirectoryPath(toFileName);
            
            FileOutputStream fos = new FileOutputStream(toFileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            
            int byteCount;
            
            // read returns -1 at end of stream, and each pass writes only the byteCount bytes
            // actually read, so a short final chunk is copied exactly.
            while ((byteCount = bis.read(bytes,0,1024)) > -1)
                bos.write(bytes, 0, byteCount);
                
            bis.close();
            bos.close();
            fos.close();
        }
        catch (Exception e)
        {
            Log.exception(DrummondGroupTestDriver.class, e);
            // Any failure, such as a missing source file, becomes false rather than an exception
            // for the caller.
            retVal = false;
        }
        
        return retVal;
    }
}
