package com.norsalor.bridgegate.adapter;

/**
 * One setting an adapter shows on the predefined data connection page: its input type (TEXT,
 * SELECT, RADIO, ...), label, attribute name, the attribute keys it sets with their defaults, and
 * the choices of a select or radio input.
 */
public class AdapterArg implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	private String label;
	private String idName;
	/**
	 * The empty arrays let pages loop over an argument without null checks, unless a constructor
	 * is passed null.
	 */
	private String[] options = new String[0];
	private String[] keys = new String[0];
	private String[] keyDefaults = new String[0];
	private OptionArg[] optionArgs = new OptionArg[0];
	private String defaultValue = "";
	private String htmlAttributes = "";

	/** a choice of a radio input: its label and the values it gives the keys */
	public class OptionArg implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private final String label;
		private final String[] keys;
		private final String[] values;

		public OptionArg(String label, String[] keys, String[] values)
		{
			this.label = label;
			this.keys = keys;
			this.values = values;
		}

		public String getLabel() { return label; }
		public String[] getKeys() { return keys; }
		public String[] getValues() { return values; }
	}

	public AdapterArg()
	{
	}

	public AdapterArg(String type, String label, String idName, String[] keys, String[] keyDefaults, String defaultValue, String htmlAttributes)
	{
		this.type = type;
		this.label = label;
		this.idName = idName;
		this.keys = keys;
		this.keyDefaults = keyDefaults;
		this.defaultValue = defaultValue;
		this.htmlAttributes = htmlAttributes;
	}

	/**
	 * Only this constructor and the option constructor set options; the first one leaves them
	 * empty.
	 */
	public AdapterArg(String type, String label, String idName, String[] options, String[] keys, String[] keyDefaults, String defaultValue,
			String htmlAttributes)
	{
		this(type, label, idName, keys, keyDefaults, defaultValue, htmlAttributes);
		this.options = options;
	}

	/**
	 * A radio or select sets one key, the idName, defaulting to defaultValue. For example idName
	 * "MODE" with default "A" gives keys {"MODE"} and keyDefaults {"A"}.
	 */
	public AdapterArg(String type, String label, String idName, String[] options, OptionArg[] optionArgs, String defaultValue, String htmlAttributes)
	{
		this(type, label, idName, new String[] { idName }, new String[] { defaultValue }, defaultValue, htmlAttributes);
		this.options = options;
		this.optionArgs = optionArgs;
	}

	public String getType() { return type; }
	public String getLabel() { return label; }
	public String getIdName() { return idName; }
	public String[] getOptions() { return options; }
	public String[] getKeys() { return keys; }
	public String[] getKeyDefaults() { return keyDefaults; }
	public OptionArg[] getOptionArgs() { return optionArgs; }
	public String getDefaultValue() { return defaultValue; }
	public String getHtmlAttributes() { return htmlAttributes; }
}
