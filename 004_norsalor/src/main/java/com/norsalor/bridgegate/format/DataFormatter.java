package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

import java.util.List;

/**
 * Formats one parsed inbound value for its field by running it through a chain of engines
 * (decoding, quote stripping, trimming, number / date / boolean conversion), each one taking
 * the wrapped result of the one before.
 */
public class DataFormatter {

	/** A value passed along the chain; it may hold null. */
	public static class FormattedData<T> {
		private final T value;

		public FormattedData(T value) {
			this.value = value;
		}

		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	protected final TranslatorInfo translatorInfo;
	private final List<? extends DataFormatterEngine> engines;

	public DataFormatter(TranslatorInfo translatorInfo, List<? extends DataFormatterEngine> engines) {
		this.translatorInfo = translatorInfo;
		this.engines = engines;
	}

	public TranslatorInfo getTranslatorInfo() {
		return translatorInfo;
	}

	@SuppressWarnings("unchecked")
	public FormattedData<?> format(String data, Field field) {
		// Raw types let each engine return a different value type from the one it received, for
		// example text in and a number out. The chain starts from the raw text.
		FormattedData result = new FormattedData<String>(data);
		// Engines run in list order, so each one sees the previous result. An empty list returns
		// the text unchanged, wrapped.
		for (DataFormatterEngine engine : engines) result = engine.process(result, field);
		return result;
	}
}
