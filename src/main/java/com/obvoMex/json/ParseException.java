/*
 * Unchecked exception for a JSON parse error that keeps its Location and appends " at " plus that
 * location to the message.
 */
package com.obvoMex.json;

import com.eclipsesource.json.Location;

public class ParseException extends RuntimeException {

  private final Location location;

  ParseException(String message, Location location) {
    super(message + " at " + location);
    this.location = location;
  }

  public Location getLocation() {
    return this.location;
  }

  /**
   * Each deprecated getter reads one field of the stored location.
   */
  @Deprecated
  public int getOffset() {
    return this.location.offset;
  }

  @Deprecated
  public int getLine() {
    return this.location.line;
  }

  @Deprecated
  public int getColumn() {
    return this.location.column;
  }

}
