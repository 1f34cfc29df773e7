/*
 * A name and value pair, equal to another when both fields match, nulls included.
 */
package com.evmefen.eom.tickets;

public class Attribute {
  public String name;
  public String value;

  public Attribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public int hashCode() {
    // XOR of the field hashes, null counting as 0, so equal attributes hash alike; swapped name
    // and value collide.
    return (name != null ? name.hashCode() : 0) ^ (value != null ? value.hashCode() : 0);
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof Attribute)) {
      return false;
    }
    Attribute other = (Attribute)obj;
    return (name == null ? other.name == null : name.equals(other.name)) &&
        (value == null ? other.value == null : value.equals(other.value));
  }
}
