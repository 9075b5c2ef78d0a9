/*
 * Ascending or descending sort direction for ordering results by field.
 */
package com.esri.core.tasks.ags.query;

public enum OrderByFields {
  ASC, DESC;
}
