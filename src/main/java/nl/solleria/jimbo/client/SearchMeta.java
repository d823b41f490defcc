/*
 * Holds three paging counts, numFound, start and count. It converts them to and from one JSON
 * object with Gson's streaming reader and writer. fromJson builds and returns a new instance
 * instead of filling the receiver, so any instance, even a default one, can act as the parser.
 */
package nl.solleria.jimbo.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.JsonSerializable;

public class SearchMeta implements JsonSerializable<SearchMeta> {

    protected int numFound;
    protected int start;
    protected int count;

    public SearchMeta() {
    }

    public SearchMeta(int numFound, int start, int count) {
        this.numFound = numFound;
        this.start = start;
        this.count = count;
    }

    @Override
    public SearchMeta fromJson(JsonReader jr) throws IOException {
        // Fields whose keys are absent from the JSON keep the int default 0, and the receiver is
        // never changed.
        SearchMeta result = new SearchMeta();

        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "numFound":
                    result.numFound = jr.nextInt();
                    break;
                case "start":
                    result.start = jr.nextInt();
                    break;
                case "count":
                    result.count = jr.nextInt();
                    break;
                // Unknown keys are skipped whole, nested objects or arrays included, so the reader
                // stays aligned for the next name.
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();

        return result;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        jw.beginObject();
        // All three fields are always written, zeros included, so fromJson reads the output back
        // into equal values.
        jw.name("numFound").value(numFound)
                .name("start").value(start)
                .name("count").value(count);
        jw.endObject();
    }

    public int getNumFound() {
        return numFound;
    }

    public void setNumFound(final int numFound) {
        this.numFound = numFound;
    }

    public int getStart() {
        return start;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }
}
