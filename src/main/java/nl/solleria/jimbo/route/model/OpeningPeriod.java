/*
 * Decides whether a date falls inside a period that repeats every year, comparing only month and
 * day, and reads such periods from JSON. contains checks one period, and periodsContains applies
 * it across a list. fromJson and the nested DayOfYear reader build a period from "fromDay" and
 * "toDay" objects.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class OpeningPeriod extends JsonListSerializer<OpeningPeriod>
{
	protected DayOfYear fromDay;
	protected DayOfYear toDay;

	/**
	 * A null date counts as inside. The start day is inclusive and the end day exclusive. A
	 * missing start defaults to 1 January, and a missing end to day 32 of December, which is past
	 * any real date.
	 */
	public boolean contains(Date d)
	{
		boolean result = true;

		if ( d != null )
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime( d );
			int month = cal.get( Calendar.MONTH ) + 1;
			int day = cal.get( Calendar.DAY_OF_MONTH );
			int fromDayNumber = fromDay != null ? fromDay.day : 1;
			int fromMonthNumber = fromDay != null ? fromDay.month : 1;
			int toDayNumber = toDay != null ? toDay.day : 32;
			int toMonthNumber = toDay != null ? toDay.month : 12;

			// Period wraps around the end of the year: check only the part the date falls in
			if ( fromMonthNumber > toMonthNumber )
			{
				// Example: for 1 Nov to 1 Mar and the date 15 Jan, January is before November, so
				// the start becomes 1 Jan and 15 Jan is checked against the 1 Mar end, giving
				// true. For 15 Jun this step gives false, since June is past March.
				if ( !(month > fromMonthNumber || (month == fromMonthNumber && day >= fromDayNumber)) )
				{
					fromMonthNumber = 1;
					fromDayNumber = 1;
				}
				else
				{
					toDayNumber = 32;
					toMonthNumber = 12;
				}
			}

			// The date is before the start month, or in the start month but before the start day.
			if ( month <= fromMonthNumber && (month != fromMonthNumber || day < fromDayNumber) )
			{
				result = false;
			}

			else if ( month >= toMonthNumber && (month != toMonthNumber || day >= toDayNumber) )
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * A null or empty list means no restriction and gives true. Otherwise the result is true once
	 * any one period contains the date.
	 */
	public static boolean periodsContains( List<OpeningPeriod> openingPeriods, Date date )
	{
		boolean result = true;

		if ( openingPeriods != null && openingPeriods.size() != 0 )
		{
			result = false;
			for ( OpeningPeriod openingPeriod : openingPeriods )
			{
				if ( openingPeriod.contains( date ) )
				{
					result = true;
					break;
				}

			}
		}

		return result;
	}

	@Override
	public OpeningPeriod fromJson( JsonReader jr ) throws IOException
	{
		// Builds a fresh instance rather than filling this one. Properties other than fromDay and
		// toDay are skipped, and absent ones stay null, which contains treats as open ends.
		OpeningPeriod openingPeriod = new OpeningPeriod();

		jr.beginObject();
		while ( jr.hasNext() )
		{
			String propertyName = jr.nextName();
			switch ( propertyName )
			{
				case "fromDay":
					openingPeriod.fromDay = JsonParseUtils.jrNextValueOrNull( jr, DayOfYear.class );
					break;
				case "toDay":
					openingPeriod.toDay = JsonParseUtils.jrNextValueOrNull( jr, DayOfYear.class );
					break;
				default:
					jr.skipValue();
					break;
			}
		}
		jr.endObject();

		return openingPeriod;
	}

	@Override
	public void toJson( JsonWriter jw ) throws IOException
	{
		throw new IOException( "Not implemented"  );
	}

	public static class DayOfYear implements JsonSerializable<DayOfYear>
	{
		int day;
		int month;

		@Override
		public DayOfYear fromJson( JsonReader jr ) throws IOException
		{
			// An absent month or day stays 0.
			DayOfYear dayOfYear = new DayOfYear();

			jr.beginObject();
			while ( jr.hasNext() )
			{
				String propertyName = jr.nextName();
				switch ( propertyName )
				{
					case "month":
						dayOfYear.month = jr.nextInt();
						break;
					case "day":
						dayOfYear.day = jr.nextInt();
						break;
					default:
						jr.skipValue();
						break;
				}
			}
			jr.endObject();

			return dayOfYear;
		}

		@Override
		public void toJson( JsonWriter jw ) throws IOException
		{
			throw new IOException( "Not implemented"  );
		}
	}
}
