package nl.solleria.jimbo.related;

/**
 * Asks for the objects related to the object with the given id.
 */
public class RelatedObjectsFilter {

    private String fromId;

    /**
     * The id is kept as given.
     */
    public RelatedObjectsFilter(String fromId) {
        this.fromId = fromId;
    }

    public String getFromId() {
        return fromId;
    }
}
