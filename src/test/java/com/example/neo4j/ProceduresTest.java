/*
 * Starts an in-process Neo4j once per test class with the five procedure classes registered,
 * empties the graph before each test, and calls each custom.* procedure through Cypher. Each test
 * checks both the rows the procedure yields and what ends up stored. The query helpers run a
 * statement in its own transaction and reduce each row to its first column value, so a one-column
 * procedure comes back as a plain list. Tests that push the same data twice depend on the first
 * push's nodes staying in the graph for the rest of that test, so that the second push can be
 * checked for reuse of the stored id.
 */
package com.example.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * Calls each custom.* procedure through Cypher on an in-process Neo4j, as a client would.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProceduresTest {

    /**
     * Two criteria of weight 0.5 each, so a full score of 1.0 needs an equal multimer flag and
     * equal stateVariables lists; the getEPNs test shows the list criterion is weighted by Jaccard
     * overlap.
     */
    private static final Map<String, Object> EPN_CRITERIA = Map.of(
            "multimer", Map.of("type", "boolean", "contribution", 0.5),
            "stateVariables", Map.of("type", "array", "contribution", 0.5));

    private Neo4j neo4j;
    private GraphDatabaseService db;

    @BeforeAll
    void start() {
        // With the server disabled there is no network connector, and the tests reach the database
        // only through the embedded service below.
        neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer()
                .withProcedure(GetAllNodes.class)
                .withProcedure(PushCompartments.class)
                .withProcedure(PushSubmaps.class)
                .withProcedure(PushProcess.class)
                .withProcedure(PushComplexes.class)
                .build();
        db = neo4j.defaultDatabaseService();
    }

    @AfterAll
    void stop() {
        neo4j.close();
    }

    @BeforeEach
    void clear() {
        // DETACH DELETE also removes relationships, so nodes that are linked, such as complex
        // children, can be deleted too; the count(n) checks of zero rely on this empty start.
        db.executeTransactionally("MATCH (n) DETACH DELETE n");
    }

    // The values of the procedure's single output column, one per row.
    private List<Object> call(String cypher, Map<String, Object> params) {
        // The result stream is collected inside the transformer because the result is only
        // readable while executeTransactionally's transaction is open; a query with no rows gives
        // an empty list.
        return db.executeTransactionally(cypher, params,
                r -> r.stream().map(row -> row.values().iterator().next()).toList());
    }

    /**
     * Fails the test unless the query yields exactly one row, naming the query in the message.
     */
    private Object single(String cypher, Map<String, Object> params) {
        List<Object> rows = call(cypher, params);
        assertEquals(1, rows.size(), "rows of " + cypher);
        return rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Object get(Object map, String key) {
        return ((Map<String, Object>) map).get(key);
    }

    /**
     * Reads the stored id that a push procedure reports for the incoming entity.
     */
    private static String existing(Object result) {
        return (String) get(result, "existing");
    }

    /**
     * Uses the shared criteria with a threshold of 0.5, and fails through single if the procedure
     * yields no row.
     */
    private String matchAndPush(Map<String, Object> epn) {
        return existing(single("CALL custom.matchAndPushEPN($epn, $criteria, 0.5) YIELD result RETURN result",
                Map.of("epn", epn, "criteria", EPN_CRITERIA)));
    }

    // A copy of the map with the key set to null, which Map.of cannot hold.
    private static Map<String, Object> withNull(Map<String, Object> map, String key) {
        // Copying into a HashMap leaves the immutable fixture unchanged.
        Map<String, Object> copy = new HashMap<>(map);
        copy.put(key, null);
        return copy;
    }

    @Test
    void getEPNsScoresCandidatesWithEqualClassNameParentAndLanguage() {
        // SET n = row copies each row's own properties, and the fixed assignments after it give
        // all four nodes the same class, name, language and category.
        db.executeTransactionally("UNWIND $rows AS row CREATE (n:EPN) SET n = row, n.category = 'EPN', "
                + "n.class = 'macromolecule', n.entityName = 'RAF', n.language = 'PD'",
                Map.of("rows", List.of(
                        // multimer 0.5 + Jaccard([P,Q],[Q,R]) 1/3 x 0.5: 0.667
                        Map.of("newtId", "a", "parent", "c1", "multimer", true, "stateVariables", List.of("P", "Q")),
                        // multimer only: 0.5, equal to the threshold
                        Map.of("newtId", "b", "parent", "c1", "multimer", true),
                        // Jaccard only: 0.167
                        Map.of("newtId", "d", "parent", "c1", "multimer", false, "stateVariables", List.of("P", "Q"), "active", true),
                        // other parent: not a candidate
                        Map.of("newtId", "e", "parent", "c2", "multimer", true, "stateVariables", List.of("Q", "R")))));

        // Parent c1 and threshold 0.5 leave a (0.667) and b (0.5); d (0.167) falls short and e is
        // under c2; ORDER BY makes the list comparable.
        List<Object> ids = call("CALL custom.getEPNs('macromolecule', 'RAF', $criteria, 'c1', 'PD', 0.5, $input) "
                + "YIELD node RETURN node.newtId ORDER BY node.newtId",
                Map.of("criteria", EPN_CRITERIA, "input", Map.of("multimer", true, "stateVariables", List.of("Q", "R"))));

        // b scoring exactly 0.5 and still being returned shows that a score equal to the threshold
        // passes.
        assertEquals(List.of("a", "b"), ids);
        // A boolean criterion other than multimer reads its own property.
        assertEquals(List.of("d"), call("CALL custom.getEPNs('macromolecule', 'RAF', $criteria, 'c1', 'PD', 1.0, $input) "
                + "YIELD node RETURN node.newtId", Map.of("criteria", Map.of("active", Map.of("type", "boolean", "contribution", 1.0)),
                "input", Map.of("active", true))));
    }

    @Test
    void nodesMatchAppliesTheCriteriaOfTheFirstNodesClass() {
        String query = "CALL custom.nodesMatch($first, $second, $criteria, $threshold) YIELD result RETURN result";
        // Criteria are keyed by class, and the test name says the first node's class picks the
        // set.
        Map<String, Object> criteria = Map.of("macromolecule",
                Map.of("stateVariables", Map.of("type", "array", "contribution", 1.0)));
        Map<String, Object> first = Map.of("entityName", "A", "class", "macromolecule", "stateVariables", List.of("P", "Q"));
        Map<String, Object> second = Map.of("entityName", "A", "class", "macromolecule", "stateVariables", List.of("P"));

        // Jaccard of [P,Q] and [P] is 1/2 = 0.5 with contribution 1.0, which meets a threshold of
        // 0.5.
        assertEquals(true, single(query, Map.of("first", first, "second", second, "criteria", criteria, "threshold", 0.5)));
        // The same 0.5 score falls below 0.6.
        assertEquals(false, single(query, Map.of("first", first, "second", second, "criteria", criteria, "threshold", 0.6)));
        // Even with threshold 0.0, a differing entityName gives false, so the name must match
        // whatever the score.
        assertEquals(false, single(query, Map.of("first", first, "second", Map.of("entityName", "B", "class", "macromolecule",
                "stateVariables", List.of("P", "Q")), "criteria", criteria, "threshold", 0.0)));
        // The second node has language AF and the first has none, and that alone gives false.
        assertEquals(false, single(query, Map.of("first", first, "second", Map.of("entityName", "A", "class", "macromolecule",
                "language", "AF", "stateVariables", List.of("P", "Q")), "criteria", criteria, "threshold", 0.0)));
        // A differing class also gives false at threshold 0.0.
        assertEquals(false, single(query, Map.of("first", first, "second", Map.of("entityName", "A", "class", "simple chemical",
                "stateVariables", List.of("P", "Q")), "criteria", criteria, "threshold", 0.0)));
    }

    @Test
    void matchAndPushEPNReusesTheStoredNodeForTheSameEPNWithoutParentOrLanguage() {
        // No parent, language or stateVariables key, so the stored defaults can be read back
        // later.
        Map<String, Object> ras = Map.of("newtId", "e1", "class", "macromolecule", "entityName", "RAS", "multimer", false);

        String created = matchAndPush(withNull(ras, "stateVariables"));

        // Common.generateNodeId builds ids with this prefix, so the returned id is a stored id and
        // not the incoming e1.
        assertTrue(created.startsWith("nwtN_"), created);
        // Without the stateVariables key the same node is found, so an explicit null and a missing
        // key match alike.
        assertEquals(created, matchAndPush(ras));
        // Exactly one EPN node exists, holding category EPN, parent "none" and language "PD" that
        // were never sent.
        assertEquals(List.of(List.of("EPN", "none", "PD")),
                call("MATCH (n:EPN) RETURN [n.category, n.parent, n.language]", Map.of()));
    }

    @Test
    void matchAndPushEPNReturnsNothingAndStoresNothingOnBadInput() {
        // A list of numbers cannot be stored as String[].
        assertEquals(List.of(), call("CALL custom.matchAndPushEPN($epn, $criteria, 0.5) YIELD result RETURN result",
                Map.of("epn", Map.of("newtId", "e1", "class", "macromolecule", "entityName", "RAS",
                        "stateVariables", List.of(1, 2)), "criteria", EPN_CRITERIA)));
        // An empty graph shows the failed call left no partial node behind.
        assertEquals(List.of(0L), call("MATCH (n) RETURN count(n)", Map.of()));
    }

    @Test
    void getEPNByNewtIdReturnsTheStoredProperties() {
        String id = matchAndPush(Map.of("newtId", "e1", "class", "macromolecule", "entityName", "RAS"));
        String query = "CALL custom.getEPNByNewtId($id) YIELD result RETURN result";

        // The yielded value is a map whose "result" entry holds the node's properties.
        Object found = get(single(query, Map.of("id", id)), "result");

        assertEquals("RAS", get(found, "entityName"));
        assertEquals(id, get(found, "newtId"));
        // The incoming id e1 finds nothing, because the node was stored under the generated id.
        assertEquals(List.of(), call(query, Map.of("id", "e1")));
    }

    @Test
    void pushCompartmentsReusesByNameAndLanguageAndRemapsParents() {
        String query = "CALL custom.pushCompartments($list) YIELD result RETURN result";
        // nucleus names cell by its incoming id c1 as parent.
        List<Object> first = call(query, Map.of("list", List.of(
                withNull(Map.of("newtId", "c1", "entityName", "cell", "class", "compartment", "language", "PD"), "parent"),
                Map.of("newtId", "c2", "entityName", "nucleus", "class", "compartment", "language", "PD", "parent", "c1"))));
        // Same name cell again, once with the same language and once with another.
        List<Object> second = call(query, Map.of("list", List.of(
                Map.of("newtId", "c9", "entityName", "cell", "class", "compartment", "language", "PD"),
                Map.of("newtId", "c10", "entityName", "cell", "class", "compartment", "language", "AF"))));

        // Takes cell's result as the first row.
        String cell = existing(first.get(0));
        // nucleus is stored with cell's stored id as parent, not with c1.
        assertEquals(List.of(cell), call("MATCH (n:compartment {entityName: 'nucleus'}) RETURN n.parent", Map.of()));
        assertEquals(cell, existing(second.get(0)));
        // Language AF gives a separate compartment even with the same name.
        assertNotEquals(cell, existing(second.get(1)));
    }

    @Test
    void pushSubmapsReusesByNameAndLanguage() {
        String query = "CALL custom.pushSubmaps($list) YIELD result RETURN result";
        String created = existing(single(query, Map.of("list", List.of(
                withNull(Map.of("newtId", "s1", "entityName", "Sub A", "language", "PD", "class", "submap"), "parent")))));

        // Same name and language returns the first stored id, although the incoming id differs.
        assertEquals(created, existing(single(query, Map.of("list", List.of(
                Map.of("newtId", "s2", "entityName", "Sub A", "language", "PD", "class", "submap"))))));
        assertNotEquals(created, existing(single(query, Map.of("list", List.of(
                Map.of("newtId", "s3", "entityName", "Sub A", "language", "AF", "class", "submap"))))));
    }

    @Test
    void pushSubmapsRollsBackTheWholeListWhenAnEntryLacksAValue() {
        // The second entry has no language; no row comes back for either entry.
        assertEquals(List.of(), call("CALL custom.pushSubmaps($list) YIELD result RETURN result", Map.of("list", List.of(
                Map.of("newtId", "s1", "entityName", "Sub A", "language", "PD", "class", "submap"),
                Map.of("newtId", "s2", "entityName", "Sub B", "class", "submap")))));
        // Zero nodes shows that the valid first entry was rolled back as well.
        assertEquals(List.of(0L), call("MATCH (n) RETURN count(n)", Map.of()));
    }

    @Test
    void pushProcessReusesAProcessWhoseIdsOverlapEnough() {
        // The four thresholds read as percentages, as the comment comparing 1/3 with 50 shows.
        String query = "CALL custom.pushProcess([$process], 50, 50, 50, 50) YIELD result RETURN result";
        String created = existing(single(query, Map.of("process", process("p1", List.of("a", "b")))));

        // source 1/1, target 1/1, both modifier lists empty
        assertEquals(created, existing(single(query, Map.of("process", process("p2", List.of("a"))))));
        // source 1/3 is below the source threshold of 50
        assertNotEquals(created, existing(single(query, Map.of("process", process("p3", List.of("a", "x", "y"))))));
        // A null parent matches no stored process and is left off the new one.
        assertEquals(1, call(query, Map.of("process", withNull(process("p4", List.of("a")), "parent"))).size());
    }

    /**
     * Only newtId and sources vary; parent c1, language PD, target [t] and the empty modifier list
     * are fixed.
     */
    private Map<String, Object> process(String newtId, List<String> sources) {
        return Map.of("newtId", newtId, "class", "process", "parent", "c1", "language", "PD",
                "sourceNewtIds", sources, "targetNewtIds", List.of("t"), "modifierNewtIds", List.of());
    }

    @Test
    void pushComplexesCreatesAComplexWithItsChildrenThenReusesIt() {
        String query = "CALL custom.pushComplexes([$complex], $criteria, 0.5) YIELD result RETURN result";
        // Criteria are keyed by class, one set for the complex and one for its macromolecule
        // children.
        Map<String, Object> params = Map.of("criteria", Map.of("complex", EPN_CRITERIA, "macromolecule", EPN_CRITERIA),
                "complex", complex("x1", "RAS:RAF", "c1", List.of(
                        Map.of("newtId", "k1", "class", "macromolecule", "entityName", "RAS", "parent", "x1", "multimer", false),
                        Map.of("newtId", "k2", "class", "macromolecule", "entityName", "RAF", "parent", "x1", "multimer", false))));

        Object created = get(single(query, params), "existing");
        // The same input pushed a second time, to check that it is reused.
        Object reused = get(single(query, params), "existing");

        assertEquals(get(created, "complex"), get(reused, "complex"));
        // Stored children are linked to the complex by belongs_to_complex and carry its stored
        // newtId as parent; sorting by name DESC puts RAS (k1) before RAF (k2).
        List<Object> children = call("MATCH (c:complex)<-[:belongs_to_complex]-(e:EPN) WHERE e.parent = c.newtId "
                + "RETURN e.newtId ORDER BY e.entityName DESC", Map.of());
        assertEquals(2, children.size());
        // Each incoming child id is paired with the stored id of its matching child.
        assertEquals(List.of(Map.of("incoming", "k1", "existing", children.get(0)),
                Map.of("incoming", "k2", "existing", children.get(1))), get(reused, "children"));
        // Two RAS children cannot both pair with the one stored RAS child.
        Map<String, Object> ras = Map.of("newtId", "k3", "class", "macromolecule", "entityName", "RAS", "parent", "x2", "multimer", false);
        assertNotEquals(get(created, "complex"), get(get(single(query, Map.of("criteria", params.get("criteria"),
                "complex", complex("x2", "RAS:RAS", "c1", List.of(ras, ras)))), "existing"), "complex"));
    }

    @Test
    void pushComplexesHandlesParentsFirstAndReusesAChildlessComplexByName() {
        String query = "CALL custom.pushComplexes($complexes, $criteria, 0.5) YIELD result RETURN result";
        Map<String, Object> criteria = Map.of("complex", EPN_CRITERIA);
        // The inner complex is listed before the complex that holds it.
        List<Object> first = call(query, Map.of("criteria", criteria, "complexes", List.of(
                complex("x2", "inner", "x1", List.of()), complex("x1", "outer", "c1", List.of()))));
        // The first row belongs to outer, so results come back with the parent first.
        String outer = (String) get(get(first.get(0), "existing"), "complex");

        // inner is stored with outer's stored id as parent, not x1.
        assertEquals(List.of(outer), call("MATCH (c:complex {entityName: 'inner'}) RETURN c.parent", Map.of()));
        // A childless complex with the same name and parent is reused, with an empty children
        // list.
        assertEquals(Map.of("complex", outer, "children", List.of()), get(single(query, Map.of("criteria", criteria,
                "complexes", List.of(complex("x3", "outer", "c1", List.of())))), "existing"));
        // A top-level complex may carry a null parent.
        assertEquals(1, call(query, Map.of("criteria", criteria, "complexes",
                List.of(withNull(complex("x4", "top", "c1", List.of()), "parent")))).size());
    }

    private Map<String, Object> complex(String newtId, String entityName, String parent, List<Map<String, Object>> children) {
        // Each complex is in category EPN, language PD, with multimer false, so the shared
        // criteria can score it.
        return Map.of("newtId", newtId, "class", "complex", "category", "EPN", "entityName", entityName,
                "parent", parent, "language", "PD", "multimer", false, "children", children);
    }
}
