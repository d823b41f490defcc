package nl.solleria.jimbo.client;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for search results.
 *
 *
 * @param <T> the type of the listed objects
 */
public class ListSearchResult<T> {

    protected SearchMeta meta;
    protected List<T> list = new ArrayList<T>();

    /**
     * Returns a ListSearchResult<T> instance based on the input
     *
     * @param jr the json reader to read from
     * @param elementHandler the @link JsonListElementHandler<T> that reads individual T objects
     * @param metaTag name of the json-tag for meta-data, default "meta"
     * @param objectsTag name of the json-tag for the objects itself, default "objects"
     * @return list of T objects
     *
     * @throws IOException
     */
    public static <T> ListSearchResult<T> fromJson(JsonReader jr, JsonListElementHandler<T> elementHandler
            , String metaTag, String objectsTag) throws IOException {
        ListSearchResult<T> searchResult = new ListSearchResult<T>();
        String name;
        jr.beginObject();
        while(jr.hasNext()) {
            name = jr.nextName();
            // Fields may come in any order; unknown fields are skipped. A missing meta field
            // leaves meta null.
            if(name.equals(metaTag)) {
                searchResult.meta = new SearchMeta().fromJson(jr);
            } else if(name.equals(objectsTag)) {
                jr.beginArray();
                while(jr.hasNext()) {
                    searchResult.list.add(elementHandler.fromJson(jr));
                }
                jr.endArray();
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();

        return searchResult;
    }

    /**
     * overloaded method for default json-tag values
     *
     * @param jr the json reader to read from
     * @param elementHandler the handler that reads individual T objects
     * @return list of T objects
     * @throws IOException
     */
    public static <T> ListSearchResult<T> fromJson(JsonReader jr, JsonListElementHandler<T> elementHandler) throws IOException {
        return fromJson(jr, elementHandler, "meta", "objects");
    }

    public List<T> getList() {
        return list;
    }

    public int getNumFound() {
        // Throws a NullPointerException if the response had no meta field.
        return meta.numFound;
    }

    /**
     * interface for reading elements from a Json json
     * @param <T> the type of the elements read
     */
    public interface JsonListElementHandler<T> {
        T fromJson(JsonReader jr) throws IOException ;
    }

}
