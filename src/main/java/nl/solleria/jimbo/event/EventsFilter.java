/*
 * Holds the criteria for an events request: dates, a location or a bounding box depending on the
 * constructor, categories whose filters become query parameters, a count and extra parameters. The
 * date getters fill in defaults: a missing start means now, and a missing end means the midnight
 * after the start. getEndDate stores that end once computed. setDayType and setSelectedCategory
 * overwrite the dates and the category list, so calling them after the plain setters replaces
 * those values.
 */
package nl.solleria.jimbo.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;

public class EventsFilter {

    private Date startDate;
    private Date endDate;
    private GeoPoint location;

    /**
     * Sent as the count parameter when positive; with no setter, every filter asks for 100.
     */
    private Integer nrResults = 100;
    private Integer start = 0;
    private BoundingBox boundingBox;
    private List<Category> subCategories;
    /**
     * Filled only by setExtraParams, where a repeated key overwrites the earlier value.
     */
    private HashMap<String, String> extraParams = new HashMap<>();

    protected DayType dayType = DayType.TODAY;
    protected Category selectedCategory = null;

    /**
     * Bounding-box form: location stays null, so isLocationFilter is false and no coordinates
     * reach the query; extraParams must be non-null because it is iterated.
     */
    public EventsFilter(Date startDate, BoundingBox boundingBox, List<Category> subCategory, String[] extraParams) {
        this.startDate = startDate;
        this.subCategories = subCategory;
        this.boundingBox = boundingBox;

        setExtraParams(extraParams);
    }

    public EventsFilter(Date startDate, GeoPoint lastKnownLocation, List<Category> subCategories, String[] extraParams) {
        this.startDate = startDate;
        this.subCategories = subCategories;
        this.location = lastKnownLocation;

        setExtraParams(extraParams);
    }

    public void setStartDate(Date start) {
        this.startDate = start;
    }

    public void setEndDate(Date end) {
        this.endDate = end;
    }

    public DayType getDayType() {
        return dayType;
    }

    public void setDayType(DayType dayType) {
        this.dayType = dayType;
        Calendar calendarDay = GregorianCalendar.getInstance();
        // Start becomes this moment plus one day, and end the midnight after that; at 15:00, the
        // window runs from tomorrow 15:00 to the midnight ending tomorrow.
        if (dayType.equals(DayType.TOMORROW)) {
            calendarDay.add(Calendar.DATE, 1);
            startDate = calendarDay.getTime();
            // The lenient GregorianCalendar rolls an overflowing day forward, so day 31 plus 1
            // becomes the first of the next month; the deprecated Date getters use the default
            // time zone.
            GregorianCalendar gcEnd = new GregorianCalendar(
                    startDate.getYear() + 1900,
                    startDate.getMonth(),
                    startDate.getDate() + 1, 0, 0
            );
            endDate = gcEnd.getTime();

        } else if (dayType.equals(DayType.TODAY)) {
            startDate = calendarDay.getTime();
            GregorianCalendar gcEnd = new GregorianCalendar(
                    startDate.getYear() + 1900,
                    startDate.getMonth(),
                    startDate.getDate() + 1, 0, 0
            );
            endDate = gcEnd.getTime();
        } else if (dayType.equals(DayType.ALL)) {
            calendarDay.add(Calendar.MONTH, 6);
            endDate = calendarDay.getTime();
        }
    }

    public Category getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(Category category) {

        selectedCategory = category;
        List<Category> categoryList;

        if (category != null) {
            // Arrays.asList gives a fixed-size list, so callers must not add to the list this
            // stores.
            categoryList = Arrays.asList(category);
        } else {
            categoryList = new ArrayList<>();
        }

        setSubCategories(categoryList);
    }

    public boolean isLocationFilter() {
        return location != null;
    }

    public List<Category> getSubCategories() {
        return subCategories;
    }

    public List<String> getSubCategoryNames() {
        List<String> categoryNames = new ArrayList<>();
        // Unlike getFilters, this iterates without a null check, so subCategories must be set
        // first.
        for (Category category : subCategories) {
            categoryNames.add(category.getId());
        }
        return categoryNames;
    }

    public List<CategoryFilter> getFilters() {

        List<CategoryFilter> filters = new ArrayList<>();
        if (subCategories != null) {
            for (Category category : subCategories) {
                filters.addAll(Arrays.asList(category.getFilters()));
            }
        }

        return filters;
    }


    public void setSubCategories(List<Category> cats) {
        this.subCategories = cats;
    }

    public Date getStartDate() {

        Date start;
        // A missing start is read from the clock on each call, so repeated calls can return
        // slightly different times.
        if (startDate == null) {
            Calendar calendarDay = GregorianCalendar.getInstance();
            start = calendarDay.getTime();
        } else {
            start = startDate;
        }

        return start;
    }

    public Date getEndDate() {

        // The end is derived once and then stored, so a later setStartDate no longer moves it
        // unless setEndDate or setDayType resets it.
        if (endDate == null) {
            Date startDate = getStartDate();
            GregorianCalendar gcEnd = new GregorianCalendar(
                    startDate.getYear() + 1900,
                    startDate.getMonth(),
                    startDate.getDate() + 1, 0, 0
            );
            endDate = gcEnd.getTime();
        }

        return endDate;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public GeoPoint getLocation() {
        return location;
    }


    public Integer getStart() {
        return start;
    }

    public Integer getNrResults() {
        return nrResults;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(String[] extraParams) {

        // each entry has the form "key|value"
        for (String s : extraParams) {

            // split takes a regex, so the pipe is escaped. Each entry needs a pipe, or index 1
            // throws ArrayIndexOutOfBoundsException, and "a|b|c" stores a mapped to b.
            String[] splitResult = s.split("\\|");

            this.extraParams.put(splitResult[0], splitResult[1]);
        }
    }
}
