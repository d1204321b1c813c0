/*
 * Hands out OutputTemplateXMLParser instances per template cache key, reusing pre-built ones when
 * that key has a pool. The first request for a key whose high-volume max is above 1 creates a
 * bounded queue and starts a filler thread. That request, and every request when the max is 1 or
 * less, gets a freshly built parser. Later requests wait briefly for a pooled parser and
 * reinitialize it with the caller's item, template, status and session. refreshCache stops all
 * fillers and clears both collections under the same lock used to create them.
 */
package com.norsalor.bridgegate.template;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateXMLParser;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class OutputTemplateFactory 
{
	
	private static ConcurrentHashMap<String, ArrayBlockingQueue<OutputTemplateXMLParser>> queue = new ConcurrentHashMap<String, ArrayBlockingQueue<OutputTemplateXMLParser>>();
	private static ConcurrentLinkedQueue<OutputTemplateFactoryCache> cache = new ConcurrentLinkedQueue<OutputTemplateFactoryCache>();

	/**
	 * Returns null even right after creating a pool, so the caller builds its own parser until the
	 * filler has produced one.
	 */
	private static ArrayBlockingQueue<OutputTemplateXMLParser> getQueue( String key, int max, OutboundTemplate outboundTemplate)
	{

		ArrayBlockingQueue<OutputTemplateXMLParser> q = queue.get( key );
		
		if ( q != null )
			return q;
		
		if ( max > 1 )
		{
			synchronized( queue )
			{
				// Checks again under the lock because another thread may have created the queue
				// between the unlocked get and entering this block.
				Object o = queue.get(key);
				
				if ( o != null )
					return null;
				
				ArrayBlockingQueue<OutputTemplateXMLParser> abq = new ArrayBlockingQueue<OutputTemplateXMLParser>( max );
				queue.put( key, abq );

				OutputTemplateFactoryCache ldr = new OutputTemplateFactoryCache( abq, outboundTemplate );
				cache.add( ldr );
				ldr.start();				
			}
		}
			
		return null;
	}
	
	public static OutputTemplateXMLParser get( String wfItemId, OutboundTemplate outboundTemplate, StatusContainer statusContainer, WFSession sess )
	{
		OutputTemplateXMLParser outXMLP = null;
		
		try
		{
			String key = OutputTemplateXMLParser.getCacheKey( outboundTemplate );
			ArrayBlockingQueue<OutputTemplateXMLParser> q = OutputTemplateFactory.getQueue( key, sess.getHighVolumeTransactionMax(), outboundTemplate );
			if ( q != null )
			{
				// Waits at most 50 ms; if the filler has nothing ready, outXMLP stays null and a
				// new parser is built below.
				outXMLP = q.poll( 50, TimeUnit.MILLISECONDS );
			}
		}
		catch (Throwable e)
		{
			// Any failure, such as a null session, is only logged and falls through to building a
			// parser directly.
			Log.exception( OutputTemplateFactory.class, e );
		}

		if ( outXMLP == null )
		{
			outXMLP = new OutputTemplateXMLParser(wfItemId, outboundTemplate, statusContainer, sess);
		}
		else
		{
			outXMLP.initCache( wfItemId, outboundTemplate, statusContainer, sess);
		}
		
		return outXMLP;
	}
	
	public static void refreshCache()
	{
		synchronized( queue )
		{
			Iterator<OutputTemplateFactoryCache> itr = cache.iterator();
			
			while ( itr.hasNext() )
				itr.next().shutdown();
			
			cache.clear();
			queue.clear();
		}
		
		
	}
	
	public static void removeFromQueue( String key )
	{
		synchronized( queue )
		{
			queue.remove( key );
		}
	}

}
