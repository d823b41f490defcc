/*
 * Name/value pair read and written as a JSON object; Categorisation maps role values to categories
 * through filters named "roles". A "_clazz" field naming the role-filter type makes fromJson
 * return a CategoryRoleFilter instead. toJson writes that field back for such filters, so the
 * subtype survives a round trip.
 */
package nl.solleria.jimbo.general.categorisation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CategoryFilter
{
	protected String name;
	protected String value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public static CategoryFilter fromJson(JsonReader jr) throws IOException
	{
		CategoryFilter filter = new CategoryFilter();
		jr.beginObject();
		while(jr.hasNext())
		{
			String name = jr.nextName();
			// The type switch copies any name and value already read, and later setters act on the
			// new object, so field order does not matter. A null "_clazz", "name" or "value" falls
			// through to skipValue and leaves that field unset.
			if(name.equals("_clazz")&&jr.peek() !=JsonToken.NULL)
			{
				String clazz = jr.nextString();
				if("uso.db.categorization.RoleFilter".equals(clazz))
				{
					filter = new CategoryRoleFilter(filter);
				}
			}
			else if(name.equals("name")&&jr.peek() !=JsonToken.NULL)
			{
				filter.setName(jr.nextString());
			}
			else if(name.equals("value")&&jr.peek() !=JsonToken.NULL)
			{
				filter.setValue(jr.nextString());
			}
			else
			{
				jr.skipValue();
			}
		}
		jr.endObject();
		return filter;
	}
	
	/**
	 * Reads an array of filter objects, and an empty array gives an empty list.
	 */
	public static List<CategoryFilter> listFromJson(JsonReader jr) throws IOException
	{
		jr.beginArray();
		List<CategoryFilter> filters = new ArrayList<CategoryFilter>();
		while(jr.hasNext()) 
		{
			filters.add(CategoryFilter.fromJson(jr));
		}
		jr.endArray();
		return filters;
	}

	public void toJson(JsonWriter jw) throws IOException
	{
		jw.beginObject();

		if(this instanceof CategoryRoleFilter)
		{
			jw.name("_clazz").value("uso.db.categorization.RoleFilter");
		}

		jw.name("name");
		if(name!=null)
		{
			jw.value(name);
		}
		else
		{
			jw.nullValue();
		}

		jw.name("value");
		if(value!=null)
		{
			jw.value(value);
		}
		else
		{
			jw.nullValue();
		}

		jw.endObject();
	}

}
