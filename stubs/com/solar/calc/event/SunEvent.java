// Stand-in for the sun-times library (not served): one sun event of a day, from its start to
// its end, with the sun's altitude in degrees at each.
package com.solar.calc.event;

import java.util.Calendar;

public class SunEvent {
    public enum EventType {
        SUNRISE, SUNSET
    }

    private final EventType type;
    private final Calendar start;
    private final Calendar end;
    private final double startAngle;
    private final double endAngle;

    public SunEvent(EventType type, Calendar start, Calendar end, double startAngle, double endAngle) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    public EventType getType() {
        return type;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }
}
