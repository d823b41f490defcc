/*
 * Wraps one class-name string, read from and written to the JSON key "_clazz".
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class Role extends JsonListSerializer<Role> implements JsonSerializable<Role> {
	protected String clazz;

	public String getClazz() {
		return this.clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	@Override
	public Role fromJson(JsonReader jr) throws IOException {
		Role role = new Role();
		jr.beginObject();
		while (jr.hasNext()) {
			// Every other key is skipped; without "_clazz", clazz stays null.
			if (jr.nextName().equals("_clazz")) {
				role.setClazz(jr.nextString());
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return role;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();
		jw.name("_clazz");
		jw.value(this.clazz);
		jw.endObject();
	}

}
