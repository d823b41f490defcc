/*
 * Describes a downloadable package: its id, localized name, data links, the metadata published for
 * it and the metadata of the installed copy. PackageUtils compares the two Meta records to tell
 * whether it is installed or has an update, while state tracks install progress in memory only.
 * JSON covers every field except state, and equality and hashing depend on id alone.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class OfflinePackage extends JsonListSerializer<OfflinePackage> implements Package, JsonSerializable<OfflinePackage> {
	protected List<DataLink> dataLinks = new ArrayList<DataLink>();
	protected Meta meta = null;
	/**
	 * Null while nothing is installed; PackageUtils.isInstalled checks only this field.
	 */
	protected Meta installedMeta = null;
	protected String id = null;
	protected LocalizedString name = new LocalizedString();
	/**
	 * Not written by toJson, so a package read from JSON starts as NOT_INSTALLED.
	 */
	protected Package.State state = Package.State.NOT_INSTALLED;

	public OfflinePackage() {
	}

	@Override
	public List<DataLink> getDataLinks() {
		return this.dataLinks;
	}

	public void setDataLinks(List<DataLink> dataLinks) {
		this.dataLinks = dataLinks;
	}

	@Override
	public Meta getMeta() {
		return this.meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public LocalizedString getName() {
		return this.name;
	}

	public void setName(LocalizedString name) {
		this.name = name;
	}

	@Override
	public void setInstalledMeta(Meta installedMeta) {
		this.installedMeta = installedMeta;
	}

	@Override
	public Meta getInstalledMeta() {
		return this.installedMeta;
	}

	@Override
	public Package.State getState() {
		return this.state;
	}

	@Override
	public void setState(Package.State state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return Package.PackageUtils.toString(this);
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();
		JsonParseUtils.jwValueOrNull(jw, "dataLinks", this.dataLinks);
		JsonParseUtils.jwValueOrNull(jw, "meta", this.meta);
		JsonParseUtils.jwValueOrNull(jw, "installedMeta", this.installedMeta);
		JsonParseUtils.jwValueOrNull(jw, "id", this.id);
		JsonParseUtils.jwValueOrNull(jw, "name", this.name);
		jw.endObject();
	}

	@Override
	public OfflinePackage fromJson(JsonReader jr) throws IOException {
		OfflinePackage offlinePackage = new OfflinePackage();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			switch (name) {
				case "dataLinks": {
					offlinePackage.dataLinks = JsonParseUtils.jrNextListOrNull(jr, DataLink.class);
					break;
				}
				case "meta": {
					offlinePackage.meta = JsonParseUtils.jrNextValueOrNull(jr, Meta.class);
					break;
				}
				case "installedMeta": {
					offlinePackage.installedMeta = JsonParseUtils.jrNextValueOrNull(jr, Meta.class);
					break;
				}
				case "id": {
					// Read with nextString rather than an OrNull helper, so a JSON null here
					// throws instead of giving null.
					offlinePackage.id = jr.nextString();
					break;
				}
				case "name": {
					offlinePackage.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
					break;
				}
				default: {
					jr.skipValue();
				}
			}
		}
		jr.endObject();
		return offlinePackage;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal when the exact classes match and the ids are equal, with two null ids counting as
		// equal; meta, name and state are ignored.
		boolean result = true;
		if (this == obj) {
			result = true;
		}
		else if (obj == null) {
			result = false;
		}
		else if (getClass() != obj.getClass()) {
			result = false;
		}
		else{
			OfflinePackage other = (OfflinePackage) obj;
			if (this.id == null) {
				if (other.id != null) {
					result = false;
				}
			}
			else if (!this.id.equals(other.id)) {
				result = false;
			}
		}
		return result;
	}
}
