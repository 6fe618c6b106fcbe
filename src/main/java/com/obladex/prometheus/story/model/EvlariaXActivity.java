/*
 * Declares an empty class with no fields, methods or persistence annotations.
 */
package com.obladex.prometheus.story.model;

public class EvlariaXActivity {
}
