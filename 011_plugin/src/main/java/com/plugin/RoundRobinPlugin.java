/*
 * Hands out values from a semicolon-separated LIST, returning on each call the entry with the
 * lowest outstanding count and incrementing that count; a COMPLETE call decrements the count of
 * the matching value. The entry list is static, so every instance in the JVM shares the same
 * entries and counts, and all reads and writes lock that list. A non-empty COMPLETE takes
 * precedence: LIST is then ignored and the returned map is empty. Any failure while picking falls
 * back to the first stored value when one exists.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class RoundRobinPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * One handed-out value and its count: times returned minus times reported complete.
	 */
	class RRPContainer{
		String ip;
		int count;
	}
	private static int lastIdx = 0; 
	private static List<RRPContainer> list = Collections.synchronizedList(new ArrayList()); 
	
	/**
	 * Calls execute five times with fresh instances over three addresses; since the list is static
	 * the counts carry over, giving .10, .11, .12, .10, .11 (counts 0,0,0 then 1,0,0, 1,1,0,
	 * 1,1,1, 2,1,1).
	 */
	public static void main(String[] args) {
		
		HashMap hm = new HashMap();
		hm.put("LIST", "192.168.10.10;192.168.10.11;192.168.10.12");
		
		HashMap hmC = new HashMap();
		hmC.put("COMPLETE", "192.168.10.11"); 
		try {
			RoundRobinPlugin tp = new RoundRobinPlugin();
			
			HashMap hm1 = tp.execute(hm);
			Log.debug(RoundRobinPlugin.class, "NEXT_VALUE: " + hm1.get("NEXT_VALUE") );


			tp = new RoundRobinPlugin();
			hm1 = tp.execute(hm);
			Log.debug(RoundRobinPlugin.class, "NEXT_VALUE: " + hm1.get("NEXT_VALUE") );

			tp = new RoundRobinPlugin();
			
			tp = new RoundRobinPlugin();
			hm1 = tp.execute(hm);
			Log.debug(RoundRobinPlugin.class, "NEXT_VALUE: " + hm1.get("NEXT_VALUE") );
			
			tp = new RoundRobinPlugin();
			hm1 = tp.execute(hm);	
			Log.debug(RoundRobinPlugin.class, "NEXT_VALUE: " + hm1.get("NEXT_VALUE") );

			tp = new RoundRobinPlugin();
			hm1 = tp.execute(hm);
			Log.debug(RoundRobinPlugin.class, "NEXT_VALUE: " + hm1.get("NEXT_VALUE") );

		} catch (BridgeGateException e) {
			e.printStackTrace();
		}
		
		
		
	}

	public String getPluginDescription() {
		return "The RoundRobinPlugin taked one param LIST. This param is a ; list of values that will be sequencially returned in order.\n" +
				"The optional COMPLETE call can be used to balance the results based on when items are completed.  The LIST param should be blank and the COMPLETE should contain the IP or value.\n" +
				"IP Address Example:  LIST VALUE   192.168.10.10;192.168.10.11;192.168.10.12  \n" +
				"The first call to this plugin will return 192.168.10.10. The second call will return 192.168.10.11, etc";
	}
	
	public HashMap execute(HashMap args) throws BridgeGateException {
		
         HashMap returnMap = new HashMap();
         
         String listStr = (String)args.get("LIST");
         String finishedStr  = (String)args.get("COMPLETE");
         

         
         // Decrements only the first entry whose value equals COMPLETE exactly; a count can drop
         // below zero when completions outnumber hand-outs.
         if(finishedStr!= null && finishedStr.length() > 0 ){
        	 try{
        		 synchronized (list){   
        			 Iterator itr = list.iterator();
        			 while (itr.hasNext()){
        				 RRPContainer c =(RRPContainer) itr.next();
        				 if(c.ip.equals(finishedStr)){
        					 c.count--;
        					 break;
        				 }
        			 }
        		 }
        	 }catch(Exception e){
        		 appendErrorMessage("Error in processing complete cmd:" + e.toString());
        	 }
        	 return returnMap;
         }
	 try{
			 // A null LIST makes the tokenizer throw, which lands in the catch below and returns
			 // the first stored value if any.
			 StringTokenizer st = new StringTokenizer(listStr, ";");
        synchronized (list){ 
			 // The list is filled only when its size differs from the token count. The existing
			 // entries and their counts are cleared before the new tokens are added.
			 if (list.size() != st.countTokens()){
				 list.clear();
				 while (st.hasMoreTokens()){  
					RRPContainer c = new RRPContainer();
					 c.ip = st.nextToken();
					 c.count = 0;
					 list.add(c); 
				 }
			 }
	 
			// Ties keep the earliest entry because only a strictly smaller count replaces it. An
			// empty LIST leaves the list empty, so get(0) throws and no NEXT_VALUE is returned.
			RRPContainer smallest = list.get(0);
			Iterator itr = list.iterator();
			 while (itr.hasNext()){
				 RRPContainer c =(RRPContainer) itr.next();
				 if(c.count < smallest.count){
					 smallest = c;
				 }
			 }
			 
			 smallest.count++;
			 returnMap.put("NEXT_VALUE", smallest.ip);  
		  }
		 	 }catch (Exception e){
		 		 // Runs outside the lock, so the list may have changed since the failure.
		 		 if(list.size() > 0){
		 			returnMap.put("NEXT_VALUE", list.get(0).ip);
		 		 }
		 		appendErrorMessage("Error in processing data defaulting to first:" + e.toString());
			 }
         return returnMap;
	}
	
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("NEXT_VALUE");
		return outboundMapNames;
	}
	
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("LIST");
		inboundArgumentNames.add("COMPLETE");		
		return inboundArgumentNames;
	}
}
