package com.norsalor.bridgegate.db;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DataConnection implements Serializable, Comparable {

	private static final long serialVersionUID = -4516396606151370779L;
	HashMap<String, String> props = new HashMap<String, String>();
	String name, direction;

	public DataConnection(String n) {		
		name = n;
	}

	public DataConnection(String name, String direction, Map<String, String> properties) {
		super();
		this.name = name;
		this.direction = direction;
		props = (properties == null) ? new HashMap<String, String>() : new HashMap<String, String>(properties);
	}

	public DataConnection(String name, String direction, String properties) {
		this.name = name;
		this.direction = direction;
		parseProperties(properties);
	}
	
	public DataConnection(String n, String properties) {		
		if (properties.contains("\u001e")) {
			direction = properties.substring(0, properties.indexOf("\u001e"));
			properties = properties.substring(properties.indexOf("\u001e")+1);
			if ("null".equals(direction)) {
				direction = null;
			} 
		}
		name = n;
		parseProperties(properties);
	}
	
	private void parseProperties(String properties) {

		String pair = null;
		if (properties.startsWith("{") && properties.contains("}")) {
			properties = properties.substring(1);
			properties = properties.substring(0, properties.lastIndexOf("}"));
			properties = substituteCommasInParameters(properties);
			
			int index;
			while (properties.contains(",")) {
				pair =  properties.substring(0, properties.indexOf(","));
				index = pair.indexOf("=");
			
				if (index != -1) {
					String key = pair.substring(0, index);
					String value = pair.substring(index + 1);
					value = value.replace((char)26, ',');
					props.put(key.trim(), value);
					properties = properties.substring(properties.indexOf(",") + 1);
				} else {
					Log.println(getClass(), "Key/Value lost: " + pair);
					properties = properties.substring(properties.indexOf(",") + 1);
				}
			}

			pair = properties;
			index = pair.indexOf("=");

			if (index != -1) {
				String key = pair.substring(0, index);
				String value = pair.substring(index + 1);
				value = value.replace((char)26, ',');
				props.put(key.trim(), value);
			} else {
				Log.println(getClass(), "Key/Value lost: " + pair);
			}

		} else {
			Log.warn(getClass(), "Invalid data connection properties for " + this.name);
			Log.debug(getClass(), properties);
		}
	}

	// Find commas that belong to property values and replace them with an
	// unused character so the split on ',' works later on.  Process is as follows...
	// 
	//		STATE = initialized
	//		loop through each character in the string
	// 			if c = '='
	//		  	  if STATE = initialized
	//				  append tempBuffer and '=' to returnBuffer (no need to process)
	//				  set tempBuffer length = 0 (reset)
	//			  	else if STATE = 'comma found'
	//			  	{
	//				  if "multipleCommasFound"
	//				    each comma prior to the final one is replaced with 
	//                  the placeholder character
	//
	//				  otherwise, if the connection marker is present, any
	//                  commas between it and the last '/' are replaced
	//
	//					append tempBuffer and '=' to returnBuffer
	//					set tempBuffer length = 0 (reset)
	//				}
	//				else append char to tempBuffer
	//
	//				set STATE = 'equals_found'
	//
	// 				else if c = ','
	//				  if STATE = 'equals_found'
	//					set STATE = 'comma found';
	//				  else if STATE = 'comma found'
	//					set "multiple-commas-found"
	//
	//				  append char to tempBuffer
	//
	//				else append char to tempBuffer
	//
	//		finally all commas left in tempBuffer are replaced and it is
	//		appended to returnBuffer
	//
	private String substituteCommasInParameters(String parameters) {
		int lastChar  = 0;
		final int EQUALS = 1;
		final int COMMA = 2;
		boolean multipleCommasFound = false;

		StringBuilder returnBuf = new StringBuilder();
		StringBuilder tempBuf = new StringBuilder();

		for (int i = 0; i < parameters.length(); i++) {
			char c = parameters.charAt(i);

			if (c == '=') {
				if (lastChar == 0) {
					returnBuf.append(tempBuf);
					tempBuf.setLength(0);
					returnBuf.append("=");
				} else if (lastChar == COMMA) {
					if (multipleCommasFound) {
						String pre = tempBuf.substring(0, tempBuf.lastIndexOf(","));
						String post = tempBuf.substring(tempBuf.lastIndexOf(","));
						pre = pre.replace(',', (char)26);
						tempBuf.setLength(0);
						tempBuf.append(pre);
						tempBuf.append(post);
					} else {  // single comma: protect commas inside the
							  // connection URL, if present
						if (tempBuf.indexOf("jdbc:") > -1) {
							try {
								String s = tempBuf.toString();
								int jdbcIndex = tempBuf.lastIndexOf("jdbc:");
								if (jdbcIndex > -1) {
									int index = tempBuf.lastIndexOf("/", tempBuf.length() - 1);
									if (index > -1) {
										String pre = s.substring(0, jdbcIndex);
										String url = s.substring(jdbcIndex, index);
										if (url.indexOf(",") > -1) {
											url = url.replace(',', (char)26);
										}
										String post = s.substring(index);
										tempBuf.setLength(0);
										tempBuf.append(pre);
										tempBuf.append(url);
										tempBuf.append(post);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
						
					multipleCommasFound = false;
					returnBuf.append(tempBuf);
					tempBuf.setLength(0);
					returnBuf.append("=");
				} else {
					tempBuf.append(c);
				}
				lastChar = EQUALS;

			} else if (c == ',') {
				if (lastChar == EQUALS) {
					lastChar = COMMA;
				} else if (lastChar == COMMA) {
					multipleCommasFound = true;
				}

				tempBuf.append(c);

			} else {
				tempBuf.append(c);
			}
		}

		if (tempBuf.indexOf(",") > -1) {
			String s = tempBuf.toString();
			s = s.replace(',', (char)26);
			tempBuf.setLength(0);
			tempBuf.append(s);
		}

	    returnBuf.append(tempBuf);
		return returnBuf.toString();
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDirection() {
		return direction;
	}
	
	public void setName(String n) {
		name = n;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		String type = props.get("ADAPTER_TYPE");		
		if (type==null)
			return "FTP";
		return type;
	}
	
	public HashMap<String, String> getProps() {
		return props;		
	}

	public Map<String, String> getProperties() {
		return props;
	}

	public void setProps(HashMap<String, String> hm) {
		props = hm;
	}
	
	public String toString() {
		return getType( ) + " - " + name;
	}
	
	public int compareTo(Object obj) {
		DataConnection dc2 =  (DataConnection) obj;
		if (getName().compareTo(dc2.getName())==0) {
			return Objects.compare(getDirection(), dc2.getDirection(), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
		} else {
			return getName().compareTo(dc2.getName());
		}
	}		

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataConnection) {
			DataConnection comparee = (DataConnection)obj;
			if (!getName().equals(comparee.getName())) {
				return false;
			}
			
			if (!Objects.equals(getDirection(), comparee.getDirection())) {
				return false;	
			}
			
			return true;
		} else {
			return false;	
		}
	}	

	@Override
	public int hashCode() {
		return Objects.hash(getName(), getDirection());
	}
	
	public boolean hasPropsContaining(String searchString) {
		boolean retVal = false;
		try {
			for (String key : getProperties().keySet()) {
				String value = getProperties().get(key);
				if (value.toLowerCase().contains(searchString.toLowerCase())) {
					retVal = true;
				}
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return retVal;
	}
}
