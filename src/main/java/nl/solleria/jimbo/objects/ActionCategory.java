/*
 * Reads a category of actions from JSON, keeping its name, its description and the ids of its
 * actions. Parsed values are collected first and then handed to the two-argument constructor,
 * which stores the name as the category id.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.solleria.jimbo.general.categorisation.Category;

public class ActionCategory extends Category {

    private List<Integer> actionIds;

    public ActionCategory() {}

    /**
     * Stores the description as a LocalizedString under the default locale's language code, for
     * example "nl" when the default locale is Dutch.
     */
    public ActionCategory(String id, String description) {
        super();
        setId(id);
        LocalizedString descriptions = new LocalizedString();
        descriptions.values.put(Locale.getDefault().getLanguage(), description);
        setDescription(descriptions);
    }

    public List<Integer> getActionIds() {
        return actionIds;
    }

    @Override
    public ActionCategory fromJson(JsonReader jr) throws IOException {
        String aName  = null;
        String aDescription = null;

        List<Integer> actionIds = null;
        jr.beginObject();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            if(name.equals("name")) {
                aName = jr.nextString();
            } else if(name.equals("description")) {
                aDescription = jr.nextString();
            } else if(name.equals("actions")) {
                jr.beginArray();
                actionIds = new ArrayList<>();
                while (jr.hasNext()){
                    jr.beginObject();
                    // Only the first member of each element is read, so each element must be an
                    // object with just one member, such as {"id": 3}; otherwise endObject throws.
                    if(jr.nextName().equals("id")) {
                        actionIds.add(jr.nextInt());
                    } else {
                        jr.skipValue();
                    }
                    jr.endObject();
                }
                jr.endArray();
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();
        ActionCategory ac = new ActionCategory(aName,aDescription);
        // For {"name":"food","actions":[{"id":3},{"id":5}]} the id becomes "food" and actionIds
        // becomes [3, 5]. actionIds stays null when there is no actions key, and is an empty list
        // for "actions": [].
        ac.actionIds = actionIds;

        return ac;
    }
}
