package nl.solleria.jimbo.spot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.objects.RelatedObject;

/*
 * Class to collect parameters on the data to collect. Use the SpotFilterBuilder if you want to build a spots filter from various
 * variables. Some of the filter are interchangeable and others will negate other filters.
 */
public class SpotsFilter {

    // location OR boundingbox
    private GeoPoint location;
    // Optionally to limit search
    private BoundingBox boundingBox;
    // list of categories
    private List<Category> categories;
    // full text search
    private String search;
    // nr query results
    private Integer nrResults = 50;
    // nr start
    private Integer start = 0;
    // Extra params for building the spots filter
    private HashMap<String, String> extraParams = new HashMap<String, String>();
    private String language;
    private List<String> ids;

    /**
     * Constructor for a spots filter
     *
     * @param location
     *            Center point of spots filter
     * @param boundingBox
     *            Bounding box to search within
     * @param categories
     *            Categories to search in
     * @param search
     *            Full text search
     * @param nrResults
     *            Number of results
     * @param start
     *            Start number for result
     * @param language
     *            Language of the query
     * @param ids
     *            Ids to include in the query
     * @param extraParams
     *            Extra parameters for query
     */
    public SpotsFilter(GeoPoint location, BoundingBox boundingBox, List<Category> categories, String search, Integer nrResults, Integer start, String language, List<String> ids, HashMap<String, String> extraParams) {
        // Lists and the extra parameter map are stored by reference, so later changes to them by
        // the caller also change this filter.
        this.location = location;
        this.boundingBox = boundingBox;
        this.categories = categories;
        this.search = search;
        this.nrResults = nrResults;
        this.start = start;
        this.language = language;
        this.extraParams = extraParams;
        this.ids = ids;

    }

    /**
     * Returns true if this object uses the location filter which has priority over bounding box
     *
     * @return Whether the spots filter is using the location filter vs the box filter
     */
    public boolean isLocationFilter() {
        // Location wins: when a location is set the bounding box is not sent at all, even if one
        // is present.
        return location != null;
    }

    /**
     * Get the categories selected for this spots filter
     *
     * @return The categories
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Flattens the filter entries of all selected categories into one list; returns an empty list,
     * never null, when there are no categories or none have filters.
     */
    public List<CategoryFilter> getFilters() {
        List<CategoryFilter> filters = new ArrayList<>();
        if (categories != null) {
            for (Category category : categories) {
                if (category.getFilters() != null) {
                    filters.addAll(Arrays.asList(category.getFilters()));
                }
            }
        }
        return filters;
    }

    /**
     * The bounding box to search within
     *
     * @return the bounding box
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * The location of the related spots filter if location based
     *
     * @return The geopoint
     */
    public GeoPoint getLocation() {
        return location;
    }

    /**
     * Returns the start index for the query
     *
     * @return The start index
     */
    public Integer getStart() {
        return this.start;
    }

    /**
     * Get the text the search result should include
     *
     * @return The search text or null when not used
     */
    public String getSearch() {
        return this.search;
    }

    /**
     * Get the number of results for the query
     *
     * @return the number of results
     */
    public Integer getNrResults() {
        return this.nrResults;
    }

    /**
     * Get the extra parameters
     *
     * @return The extra parameters
     */
    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Get the list of ids to include in the query
     *
     * @return The ids
     */
    public List<String> getIds() {
        return ids;
    }

    /**
     * Get the language wanted by query
     * @return Language string
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Builder starts with 50 results from index 0 and an empty extra parameter map, matching the
     * filter's own defaults.
     */
    public static class SpotFilterBuilder {

        private List<Category> categories = null;
        private HashMap<String, String> extraParams = new HashMap<String, String>();
        private GeoPoint location = null;
        private BoundingBox boundingBox = null;
        private String search = null;
        private Integer nrResults = 50;
        private Integer start = 0;
        private List<String> ids = null;
        private String language = null;

        /**
         * Clone the parameters of an original spot filter so it can be edited
         *
         * @param original Original SpotFilter
         * @return The updated builder object
         */
        public SpotFilterBuilder cloneSpotsFilter(SpotsFilter original) {
            // The extra parameters are copied, so adding some through this builder leaves the
            // original filter's map as it was.
            this.location = original.location;
            this.boundingBox = original.boundingBox;
            this.categories = original.categories;
            this.search = original.search;
            this.nrResults = original.nrResults;
            this.start = original.start;
            this.language = original.language;
            this.ids = original.ids;
            this.extraParams = new HashMap<String, String>(original.extraParams);
            return this;
        }

        /**
         * Build the spots filter from the parameters set in this builder
         *
         * @return The new spots filter
         */
        public SpotsFilter build() {
            return new SpotsFilter(location, boundingBox, categories, search, nrResults, start, language, ids, extraParams);
        }

        /**
         * Add a set of categories to the query
         *
         * @param categories The categories
         * @return The updated builder object
         */
        public SpotFilterBuilder categories(List<Category> categories) {
            this.categories = categories;
            return this;
        }

        /**
         * Selects a category together with all its subcategories; a null category clears the
         * category selection.
         */
        public SpotFilterBuilder setMainCategory(Category category) {
            List<Category> categories;
            if (category != null) {
                categories = category.getAllSubCategories();
            } else {
                categories = null;
            }
            return categories(categories);
        }

        /**
         * Add a location selection to the query
         *
         * @param location The location
         * @return The updated builder object
         */
        public SpotFilterBuilder location(GeoPoint location) {
            this.location = location;
            return this;
        }

        /**
         * Add a bounding box to the query
         *
         * @param boundingBox The bounding box
         * @return The updated builder object
         */
        public SpotFilterBuilder boundingBox(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        /**
         * Set the query result size
         *
         * @param count Number of results
         * @return The updated builder object
         */
        public SpotFilterBuilder nrResults(Integer count) {
            this.nrResults = count;
            return this;
        }

        /**
         * Add the start index to the query (for paging)
         *
         * @param start The start index
         * @return The updated builder object
         */
        public SpotFilterBuilder start(Integer start) {
            this.start = start;
            return this;
        }

        /**
         * Add the query language to the query, if it is supported
         *
         * @param language The language
         * @param supported The supported languages
         * @return The updated builder object
         */
        public SpotFilterBuilder language(String language, String supported[]) {
            // An unsupported language is ignored and keeps the previous value, so the query never
            // asks for a language outside the supported list.
            if (Arrays.asList(supported).contains(language)) {
                this.language = language;
            }
            return this;
        }

        /**
         * Add additional URI parameters for the query, each given as "key|value"
         *
         * @param extraParams The List of extra parameters
         * @return The updated builder object
         */
        public SpotFilterBuilder extraParams(String extraParams[]) {
            for (String s : extraParams) {
                // Each entry must contain a "|"; without one splitResult has a single element and
                // reading index 1 throws. A repeated key keeps the last value.
                String[] splitResult = s.split("\\|");
                this.extraParams.put(splitResult[0], splitResult[1]);
            }
            return this;
        }

        /**
         * Only related objects of the two spot classes are kept as ids; a null list leaves any
         * existing ids untouched, while a list with no spots gives an empty id list, which the
         * query treats as no ids.
         */
        public SpotFilterBuilder relatedObjects(List<RelatedObject> objects) {
            if (objects != null) {
                ids = new ArrayList<>();
                for (RelatedObject obj : objects) {
                    if (obj.getClazz().equals("uso.db.model.AddressableSpot") || obj.getClazz().equals("uso.db.model.Spot")) {
                        ids.add(obj.getId());
                    }
                }
            }
            return this;
        }

        public SpotFilterBuilder search(String search) {
            this.search = search;
            return this;
        }
    }

}
