/*
 * Stores groups of labelled text properties per language and chooses one group for a requested
 * language, falling back to a default code and then to any stored group. TextProperty is one
 * label/value pair and TextProperties is one language's titled list of them. The outer class maps
 * language codes to those lists. Each level reads and writes its own JSON, and the outer fromJson
 * builds the map from an array of TextProperties objects keyed by their own language field.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class LocalizedTextProperties extends JsonListSerializer<LocalizedTextProperties> implements
		JsonSerializable<LocalizedTextProperties> {
	/**
	 * One label/value pair; either field stays null when its key is absent from the JSON.
	 */
	public static class TextProperty extends JsonListSerializer<TextProperty> implements
			JsonSerializable<TextProperty> {
		public String label;
		public String value;

		@Override
		public TextProperty fromJson(JsonReader jr) throws IOException {
			TextProperty tp = new TextProperty();
			jr.beginObject();
			while (jr.hasNext()) {
				switch (jr.nextName()) {
					case "value": {
						tp.value = JsonParseUtils.jrNextStringOrNull(jr);
						break;
					}
					case "label": {
						tp.label = JsonParseUtils.jrNextStringOrNull(jr);
						break;
					}
					default: {
						jr.skipValue();
					}
				}
			}
			jr.endObject();
			return tp;
		}

		@Override
		public void toJson(JsonWriter jw) throws IOException {
			jw.beginObject();
			JsonParseUtils.jwValueOrNull(jw, "value", this.value);
			JsonParseUtils.jwValueOrNull(jw, "label", this.label);
			jw.endObject();
		}
	}

	/**
	 * The properties for a single language; values stays null when the JSON has no "values" key.
	 */
	public static class TextProperties extends JsonListSerializer<TextProperties> implements
			JsonSerializable<TextProperties> {
		protected String groupLabel;
		protected String language;
		public List<TextProperty> values;

		public String getGroupLabel() {
			return this.groupLabel;
		}

		public void setGroupLabel(String groupLabel) {
			this.groupLabel = groupLabel;
		}

		public String getLanguage() {
			return this.language;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		@Override
		public TextProperties fromJson(JsonReader jr) throws IOException {
			TextProperties tp = new TextProperties();
			jr.beginObject();
			while (jr.hasNext()) {
				switch (jr.nextName()) {
					case "language": {
						tp.language = JsonParseUtils.jrNextStringOrNull(jr);
						break;
					}
					case "groupLabel": {
						tp.groupLabel = JsonParseUtils.jrNextStringOrNull(jr);
						break;
					}
					case "values": {
						tp.values = JsonParseUtils.jrNextListOrNull(jr, TextProperty.class);
						break;
					}
					default: {
						jr.skipValue();
					}
				}
			}
			jr.endObject();
			return tp;
		}

		@Override
		public void toJson(JsonWriter jw) throws IOException {
			jw.beginObject();
			JsonParseUtils.jwValueOrNull(jw, "language", this.language);
			JsonParseUtils.jwValueOrNull(jw, "groupLabel", this.groupLabel);
			JsonParseUtils.jwValueOrNull(jw, "values", this.values);
			jw.endObject();
		}

	}

	/**
	 * The no-argument constructor makes this a TreeMap, so the last-resort entry in
	 * getLocalizedValue is the alphabetically smallest language code.
	 */
	protected Map<String, TextProperties> values;

	public LocalizedTextProperties() {
		this.values = new TreeMap<String, TextProperties>();
	}

	/**
	 * Keeps the given map itself, so the caller's later changes show through and its ordering
	 * picks the last-resort entry.
	 */
	public LocalizedTextProperties(Map<String, TextProperties> values) {
		this.values = values;
	}

	public TextProperties getLocalizedValue(String languageCode, String fallback) {
		TextProperties value = null;
		if (this.values.containsKey(languageCode)) {
			value = this.values.get(languageCode);
		} else if (this.values.containsKey(fallback)) {
			value = this.values.get(fallback);
		} else if (this.values.size() > 0) {
			value = this.values.values().iterator().next();
		}
		return value;
	}

	public TextProperties getLocalizedValue() {
		// Takes the JVM default locale's language, not the application locale that LocalizedString
		// uses.
		String languageCode = Locale.getDefault().getLanguage();
		return getLocalizedValue(languageCode, "nl");
	}

	@Override
	public LocalizedTextProperties fromJson(JsonReader jr) throws IOException {
		LocalizedTextProperties localizedTextProperties = new LocalizedTextProperties();
		jr.beginArray();
		while (jr.hasNext()) {
			TextProperties tp = JsonParseUtils.jrNextValueOrNull(jr, TextProperties.class);
			// Groups without a language are dropped; a repeated language replaces the earlier
			// group.
			if (tp != null && tp.language != null) {
				localizedTextProperties.values.put(tp.language, tp);
			}
		}
		jr.endArray();
		return localizedTextProperties;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		JsonParseUtils.jwValueOrNull(jw, this.values);
	}

}
