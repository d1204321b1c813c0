/*
 * Registers the OI-Shift_JIS name with no aliases; contains() accepts only instances of this
 * class, and the decoder and encoder come from the shared OIJapan factories, which receive this
 * charset.
 */
package com.norsalor.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class OI_SJIS_Charset extends Charset
{

	public OI_SJIS_Charset()
	{
		super(OI_CharsetProvider.ENC_OI_SJIS, null);
	}

	@Override
	public boolean contains(Charset cs)
	{
		return (cs instanceof OI_SJIS_Charset);
	}

	@Override
	public CharsetDecoder newDecoder()
	{
		return OIJapanDecoder.createDecoder(this);
	}

	@Override
	public CharsetEncoder newEncoder()
	{
		return OIJapanEncoder.createEncoder(this);
	}

}
