package com.quanotra.mitube.objects;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of a list adapter, each a map from a _TAG_ key to its value.
 */
public class ListMap extends ArrayList<Map<String, Object>> {
}
