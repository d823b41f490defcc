/*
 * Holds one text in several languages, keyed by language code, and picks the best match for a
 * requested language. Lookup tries the exact code first, then a fallback code, then the first
 * stored entry. JSON reading and writing use an array of {language, value} objects and keep
 * insertion order, which decides which entry is "first".
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.solleria.jimbo.application.ApplicationLocale;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class LocalizedString extends JsonListSerializer<LocalizedString> implements
		JsonSerializable<LocalizedString> {
	/**
	 * Insertion-ordered, so the earliest added entry is the last-resort value for both lookup
	 * methods.
	 */
	protected LinkedHashMap<String, String> values = null;

	public LocalizedString(){
		values = new LinkedHashMap<String, String>();
	}

	/**
	 * Copies the entries, so later changes to the given map do not show here; order follows that
	 * map's iteration order.
	 */
	public LocalizedString(Map<String, String> values) {
		this.values = new  LinkedHashMap<String, String>();
		this.values.putAll(values);
	}
	
	public String getLocalizedValue(String languageCode, String fallbackLanguageCode){
		String value = null;
		if(values.containsKey(languageCode)){
			value = values.get(languageCode);
		}
		else if(values.containsKey(fallbackLanguageCode)){
			value = values.get(fallbackLanguageCode);			
		}
		else if(values.size() > 0){
			value = values.values().iterator().next();
		}
		return value;
	}
	
	public String getDefaultValue(){
		String value = null;
		if(values.size() > 0){
			value = values.values().iterator().next();
		}
		// Returns a new String copy of the first entry, or null when the map is empty.
		return value == null ? null : new String(value);
	}
	
	public String getLocalizedValue(){
		String languageCode = ApplicationLocale.getLocale().getLanguageCode();
		return getLocalizedValue(languageCode, "nl");
	}
	
	@Override
	public LocalizedString fromJson(JsonReader jr) throws IOException {
		LocalizedString localizedString = new LocalizedString();
		jr.beginArray();
		while(jr.hasNext()){
			String language = null;
			String value = null;
			jr.beginObject();
			while(jr.hasNext()){
				switch(jr.nextName()){
					case "value": value = JsonParseUtils.jrNextStringOrNull(jr); break;
					case "language": language = JsonParseUtils.jrNextStringOrNull(jr); break;
					default:{
						jr.skipValue();
					}
				}
			}
			// Objects lacking either field are dropped; a repeated language overwrites the value
			// but keeps its first position.
			if(language != null && value != null){
				localizedString.values.put(language, value);
			}
			jr.endObject();
		}
		jr.endArray();
		return localizedString;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginArray();
		for (String key : this.values.keySet()) {
			jw.beginObject();
			JsonParseUtils.jwValueOrNull(jw, "language", key);
			JsonParseUtils.jwValueOrNull(jw, "value", this.values.get(key));
			jw.endObject();
		}
		jw.endArray();
	}
	
}
