package com.example.neo4j;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers shared by the procedures.
 */
public class Common {

    // A fresh stored newtId, in the form of the incoming ids: "nwtN_" and a random UUID.
    public static String generateNodeId() {
        return "nwtN_" + UUID.randomUUID();
    }

    // Sorts the list in place by "parent", entries without a parent first. The sort is stable, so
    // entries with equal parents keep their order.
    public static void sortByParentNullFirst(List<Map<String, Object>> nodes) {
        nodes.sort(Comparator.comparing(node -> (String) node.get("parent"),
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
    }
}
