package de.elroren.dhub2.serviceapi;

import java.util.Locale;

/**
 * A value handed into or out of a service: the name of its value type and the raw Java value.
 */
public class ServiceValue {

  private final String type;
  private final Object value;

  public ServiceValue(String type, Object value) {
    // The type name is trimmed and upper-cased, so "number" names NUMBER; null or blank is ANY.
    this.type = type == null || type.isBlank() ? "ANY" : type.trim().toUpperCase(Locale.ROOT);
    // The value is kept as given and is not checked against the type name.
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Only the value is shown, and a null value prints as "null".
    return String.valueOf(value);
  }
}
