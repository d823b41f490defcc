/*
 * Converts lists of objects to and from a JSON envelope of the form {"meta": ..., "objects":
 * [{"object": ...}, ...]}, where all three tag names can be changed. AnyObjectJsonWriter writes
 * that envelope from a list, and each element serialises itself. On reading,
 * AnyObjectSearchResultsJsonHandler hands the stream to ListSearchResult.fromJson with a
 * per-element handler, which unwraps each array entry and lets a fresh instance of the target
 * class, created by reflection, parse the inner value. Writer and reader share the same default
 * tags, so they match unless one side is given other names.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Provides classes for handling json fomatted responses encompassing results lists.
 */
public class AnyObjectResponseJsonHandler {

    private static final String TAG = "json_handler";

    /**
     * BaseOutputHandler implementation for writing search results. This handler assumes the
     * input can be represented as a list of JsonListSerializables.
     * @param <SerializableType> The type of JsonListSerializable objects in the Input list.
     */
    public static class AnyObjectJsonWriter<SerializableType extends JsonListSerializable<SerializableType>>
            implements BaseOutputHandler<List<SerializableType>> {

        protected String encoding;
        protected String metaTag;
        protected String objectsTag;
        protected String objectTag;

        public AnyObjectJsonWriter() {
            // These defaults match the reader's default tags, so output from this constructor can
            // be read back by AnyObjectSearchResultsJsonHandler with its defaults.
            this("UTF-8", "meta", "objects", "object");
        }

        public AnyObjectJsonWriter(String meta, String objects, String object) {
            this("UTF-8", meta, objects, object);
        }

        public AnyObjectJsonWriter(String encoding, String meta, String objects, String object) {
            this.encoding = encoding;
            metaTag = meta;
            objectsTag = objects;
            objectTag = object;
        }


        public void process(OutputStream os, List<SerializableType> data) throws IOException {
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(os, encoding));
            jw.setLenient(true);
            jw.beginObject();
            // The meta entry is built from the list size alone, so for three elements it is
            // SearchMeta(3, 0, 3).
            JsonParseUtils.jwValueOrNull(jw, metaTag, new SearchMeta(data.size(),0, data.size()));
            jw.name(objectsTag);
            jw.beginArray();
            for(SerializableType elt : data) {
                jw.beginObject();
                jw.name(objectTag);
                // Each element is wrapped in its own object under objectTag, so two elements give
                // "objects": [{"object": ...}, {"object": ...}].
                elt.toJson(jw);
                jw.endObject();
            }
            jw.endArray();
            jw.endObject();
            // Closing the JsonWriter also closes the OutputStreamWriter and, with it, the caller's
            // stream.
            jw.close();
        }
    }

    public static class AnyObjectSearchResultsJsonHandler<SerializableType extends JsonListSerializable<SerializableType>>
            extends AnyObjectInstantiator<SerializableType>
            implements BaseInputHandler<ListSearchResult<SerializableType>> {

        protected String metaTag = "meta";
        protected String objectsTag = "objects";
        protected String objectTag = "object";

        public AnyObjectSearchResultsJsonHandler(Class<SerializableType> implementingClass) {
            super(implementingClass);
        }

        public AnyObjectSearchResultsJsonHandler(Class<SerializableType> implementingClass, String meta, String objects, String object) {
            this(implementingClass);
            // The field initialisers have already set the defaults, so these assignments replace
            // them.
            metaTag = meta; objectsTag = objects; objectTag = object;
        }

        @Override
        public ListSearchResult<SerializableType> process(InputStream is) throws IOException {
            // No charset is given, so the reader decodes with the platform default, whatever
            // encoding the writer was set to use.
            JsonReader jr = new JsonReader(new InputStreamReader(is));
            jr.setLenient(true);
            // A new element handler is created on each call, carrying this handler's objectTag and
            // target class.
            ListSearchResult.JsonListElementHandler<SerializableType> handler = new
                    AnyObjectSearchResultsListJsonHandler<SerializableType>(implementingClass, objectTag);
            return ListSearchResult.fromJson(jr, handler, metaTag, objectsTag);
        }
    }

    private static class AnyObjectSearchResultsListJsonHandler<SerializableType extends JsonListSerializable<SerializableType>>
            extends AnyObjectInstantiator<SerializableType>
            implements ListSearchResult.JsonListElementHandler<SerializableType> {

        String objectTag;

        AnyObjectSearchResultsListJsonHandler(Class<SerializableType> implementingClass, String objectTag) {
            super(implementingClass);
            this.objectTag = objectTag;
        }


        @Override
        public SerializableType fromJson(JsonReader jr) throws IOException {
            SerializableType object = null;
            String name;
            jr.beginObject();
            while(jr.hasNext()) {
                name = jr.nextName();
                if(objectTag.equals(name)) {
                    object = newInstance().fromJson(jr);
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            return object;
        }
    }

    public static class AnyObjectInstantiator<SerializableType> {
        protected Class<SerializableType> implementingClass;

        public AnyObjectInstantiator(Class<SerializableType> implementingClass) {
            this.implementingClass = implementingClass;
        }

        /**
         * Uses the target class's no-argument constructor; any reflective failure is logged and
         * returns null.
         */
        SerializableType newInstance() {
            SerializableType instance;
            try {
                instance = implementingClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Exception creating new instance of class '" + implementingClass + "'", e);
                instance = null;
            }
            return instance;
        }

    }

}
