/*
 * Declares an empty class with no fields, methods or state.
 */
package com.obladex.prometheus.story.model.ui;

public class MonthlyGraphData {

}
