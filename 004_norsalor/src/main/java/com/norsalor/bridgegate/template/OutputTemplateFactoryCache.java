/*
 * A daemon thread keeps one pool queue filled with parsers built from its own clone of the
 * template, created with no item, status or session. put blocks while the queue is full, so a new
 * parser is only built after a consumer takes one. shutdown clears the run flag and polls once to
 * free a put blocked on a full queue.
 */
package com.norsalor.bridgegate.template;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateXMLParser;
import com.norsalor.util.log.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class OutputTemplateFactoryCache extends Thread {

	private ArrayBlockingQueue<OutputTemplateXMLParser> queue = null;
	private OutboundTemplate outboundTemplate = null;
	private boolean keepRunning = true;

	public OutputTemplateFactoryCache( ArrayBlockingQueue<OutputTemplateXMLParser> abq, OutboundTemplate outtemp ) 
	{
		setDaemon( true );
		// The remaining capacity of the new queue equals its max, so the thread name shows the
		// pool size and template file.
		setName( "OutputTemplateFactoryCache-" + abq.remainingCapacity() + "-" + outtemp.getTemplateFileName() );
		
		this.queue = abq;

		this.outboundTemplate = (OutboundTemplate) outtemp.clone();
	}
	
	public void run()
	{
		while( keepRunning )
		{
			try
			{
				queue.put( new OutputTemplateXMLParser( null, outboundTemplate, null, null ) );
			}
			catch( Exception e )
			{
				Log.exception( getClass(), e );
			}
		}
		
	}
	
	public void shutdown()
	{
		try
		{
			this.keepRunning = false;
			this.queue.poll( 50, TimeUnit.MILLISECONDS );
			this.queue = null;
		}
		catch( Exception e )
		{
		}
	}

}
