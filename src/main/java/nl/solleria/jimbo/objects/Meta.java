/*
 * Records who created, modified and owns an object, when, and at which version, and compares two
 * such records. Package status checks call isNew and isOlderThan. JSON reading and writing cover
 * all six fields.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Meta implements JsonSerializable<Meta> {
	/**
	 * 604,800,000 ms, which still fits in int arithmetic before widening to long.
	 */
	static long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;
	protected String creator;
	protected Date creationTime;
	protected String modificator;
	protected Date modificationTime;
	protected String owner;
	protected int version;

	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModificator() {
		return this.modificator;
	}

	public void setModificator(String modificator) {
		this.modificator = modificator;
	}

	public String getOwner() {
		return this.owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getCreationTime() {
		return this.creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getModificationTime() {
		return this.modificationTime;
	}

	public void setModificationTime(Date modificationTime) {
		this.modificationTime = modificationTime;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * True only when creationTime lies within the past week, since adding a week to it must land
	 * after now yet before now plus a week. E.g. created two days ago gives five days ahead, so
	 * true; created eight days ago gives one day ago, so false. creationTime must be set.
	 */
	public boolean isNew() {
		Date now = new Date();
		Date nextWeek = new Date(now.getTime() + Meta.WEEK_MILLIS);
		Date cWeek = new Date(this.creationTime.getTime() + Meta.WEEK_MILLIS);
		return cWeek.after(now) && cWeek.before(nextWeek);
	}

	public boolean isOlderThan(Meta otherMeta) {
		// A lower version decides at once. Otherwise the modification times are compared, and both
		// must then be set.
		return this.version < otherMeta.version || this.modificationTime.before(otherMeta.modificationTime);
	}

	@Override
	public Meta fromJson(JsonReader jr) throws IOException {
		Meta meta = new Meta();
		jr.beginObject();
		while (jr.hasNext()) {
			switch (jr.nextName()) {
				case "creator": {
					meta.setCreator(JsonParseUtils.jrNextStringOrNull(jr));
					break;
				}
				case "creationTime": {
					meta.setCreationTime(JsonParseUtils.jrNextDateOrNull(jr));
					break;
				}
				case "modificationTime": {
					meta.setModificationTime(JsonParseUtils.jrNextDateOrNull(jr));
					break;
				}
				case "modificator": {
					meta.setModificator(JsonParseUtils.jrNextStringOrNull(jr));
					break;
				}
				case "owner": {
					meta.setOwner(JsonParseUtils.jrNextStringOrNull(jr));
					break;
				}
				case "version": {
					// Must be a JSON number; a missing key leaves version at 0.
					meta.setVersion(jr.nextInt());
					break;
				}
				default: {
					jr.skipValue();
				}
			}
		}
		jr.endObject();
		return meta;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();
		JsonParseUtils.jwValueOrNull(jw, "creator", this.creator);
		JsonParseUtils.jwValueOrNull(jw, "creationTime", this.creationTime);
		JsonParseUtils.jwValueOrNull(jw, "modificationTime", this.modificationTime);
		JsonParseUtils.jwValueOrNull(jw, "modificator", this.modificator);
		JsonParseUtils.jwValueOrNull(jw, "owner", this.owner);
		// Always written, as an int has no null form.
		jw.name("version");
		jw.value(this.version);
		jw.endObject();
	}
}
