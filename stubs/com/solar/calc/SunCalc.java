// Stand-in for the sun-times library (not served): hands on to the served commons-suncalc.
// Sunrise runs from civil dawn (-6 degrees) to the sun's rise (-0.833 degrees); sunset from the
// sun's setting to civil dusk.
package com.solar.calc;

import com.solar.calc.event.SunEvent;

import org.shredzone.commons.suncalc.SunTimes;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SunCalc {
    private static final double VISUAL = -0.833;
    private static final double CIVIL = -6;

    public static List<SunEvent> calculateEvents(Calendar date, double latitude, double longitude) {
        SunTimes visual = times(date, latitude, longitude, VISUAL);
        SunTimes civil = times(date, latitude, longitude, CIVIL);
        List<SunEvent> events = new ArrayList<>();
        if (visual.getRise() != null && civil.getRise() != null) {
            events.add(new SunEvent(SunEvent.EventType.SUNRISE, calendar(civil.getRise()),
                    calendar(visual.getRise()), CIVIL, VISUAL));
        }
        if (visual.getSet() != null && civil.getSet() != null) {
            events.add(new SunEvent(SunEvent.EventType.SUNSET, calendar(visual.getSet()),
                    calendar(civil.getSet()), VISUAL, CIVIL));
        }
        return events;
    }

    private static SunTimes times(Calendar date, double latitude, double longitude, double angle) {
        return SunTimes.compute().on(((GregorianCalendar) date).toZonedDateTime())
                .at(latitude, longitude).twilight(angle).oneDay().execute();
    }

    private static Calendar calendar(ZonedDateTime time) {
        return GregorianCalendar.from(time);
    }
}
