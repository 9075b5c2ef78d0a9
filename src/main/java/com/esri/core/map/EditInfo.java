package com.esri.core.map;

/**
 * Represents the user and timestamp information for the edits made on the feature.
 */
public class EditInfo {
  /**
   * Represents the type of action effecting the edit information - creation or edit (update).
   */
  public enum ACTION_TYPE {
    CREATION,
    EDIT,
  };

  /**
   * Represents the possible display patterns for the last modified time of the feature
   */
  public enum DATE_DISPLAY_PATTERN {
    MINUTE,
    MINUTES,
    SECONDS,
    HOUR,
    HOURS,
    WEEKDAY,
    FULL,
  };

  String userId;
  long dateValue;
  ACTION_TYPE action;
  /**
   * In milliseconds: a minute is 60,000, an hour 3,600,000, a day 86,400,000 and a week
   * 604,800,000, which still fits in an int.
   */
  private final static int MINUTE_MILLIS = 60 * 1000;
  private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
  private final static int DAY_MILLIS = 24 * HOUR_MILLIS;
  private final static int WEEK_MILLIS = 7 * DAY_MILLIS;

  public EditInfo(String userId, long dateValue, ACTION_TYPE action) {
    this.userId = userId;
    this.dateValue = dateValue;
    this.action = action;
  }

  /**
   * Returns the type of the edit action (EditInfo.ACTION_TYPE.CREATION or EditInfo.ACTION_TYPE.EDIT)
   * 
   * @return the edit action type
   */
  public ACTION_TYPE getAction() {
    return action;
  }

  public String getUserId() {
    return userId;
  }

  public long getDateValue() {
    return dateValue;
  }

  /**
   * Returns the suggested display pattern given the dateValue, based on the time elapsed since then.
   *
   * @return enum including the result of the relative display pattern
   */
  public DATE_DISPLAY_PATTERN getDisplayPattern() {
    // divide time to hour, minute, 24h
    if (dateValue == Long.MIN_VALUE)
      return DATE_DISPLAY_PATTERN.SECONDS;

    long now = System.currentTimeMillis();

    DATE_DISPLAY_PATTERN relativeTime = DATE_DISPLAY_PATTERN.SECONDS;

    // The Long.MIN_VALUE check above keeps this subtraction from overflowing. A dateValue in the
    // future gives a negative difference, which falls into SECONDS.
    long relativeDate = now - dateValue;

    // Bands: under 1 minute SECONDS, 1-2 minutes MINUTE, up to 1 hour MINUTES, 1-2 hours HOUR, up
    // to 24 hours HOURS, up to 7 days WEEKDAY, else FULL. For example, 90,000 ms gives MINUTE. The
    // result changes with the clock at call time.
    if (relativeDate < MINUTE_MILLIS) {
      relativeTime = DATE_DISPLAY_PATTERN.SECONDS;
    } else if (MINUTE_MILLIS <= relativeDate && relativeDate < 2 * MINUTE_MILLIS) {
      relativeTime = DATE_DISPLAY_PATTERN.MINUTE;
    } else if (relativeDate < HOUR_MILLIS) {
      relativeTime = DATE_DISPLAY_PATTERN.MINUTES;
    } else if (HOUR_MILLIS <= relativeDate && relativeDate < 2 * HOUR_MILLIS) {
      relativeTime = DATE_DISPLAY_PATTERN.HOUR;
    } else if (relativeDate < DAY_MILLIS) {
      relativeTime = DATE_DISPLAY_PATTERN.HOURS;
    } else if (DAY_MILLIS <= relativeDate && relativeDate < WEEK_MILLIS) {
      relativeTime = DATE_DISPLAY_PATTERN.WEEKDAY;
    } else {
      // more than a week
      relativeTime = DATE_DISPLAY_PATTERN.FULL;
    }

    return relativeTime;
  }

  @Override
  public String toString() {
    return "EditInfo [Action=" + action + ", UserId=" + userId + ", DateValue=" + dateValue + "]";
  }
}
