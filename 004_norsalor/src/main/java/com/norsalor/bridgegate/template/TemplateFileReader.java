/*
 * A Guava CacheLoader that reads a template file as bytes from a path relative to the account root
 * directory. A missing file or a read error yields an empty array instead of an exception.
 */
package com.norsalor.bridgegate.template;

import com.google.common.cache.CacheLoader;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;

public class TemplateFileReader extends CacheLoader<String, byte[]> {

	@Override
	public byte[] load( String input ) 
	{
		File f = new File( BridgeGateController.getInstance().getAccountRootDir(), input );

		// Stays empty when the file does not exist or the read fails.
		byte[] results = new byte[0];
		
		try 
		{
			if( f.exists() )
			{
				results = FileUtil.readFileAsBytes( f.getAbsolutePath() );				
			}
		}
		catch (IOException e) 
		{
			Log.debug( this.getClass(), "Could not load file: " + input, e);
			Log.warn( this.getClass(), "Could not load template file: " + input + " [" + e.getMessage() + "]");
		}

		return results;
	}
}
