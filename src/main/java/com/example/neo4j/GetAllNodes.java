/*
 * Registers Neo4j procedures that find, compare and insert EPN nodes by a weighted similarity
 * score. getEPNs and matchAndPushEPN both open a transaction and pass it to getEPNsTx. That helper
 * uses an exact Cypher match on category, class, language, entityName and parent to pick
 * candidates, scores each candidate against caller-supplied criteria, and keeps those whose sum
 * reaches the threshold. nodesMatch applies a similar score to two plain maps without reading the
 * graph; jaccardSimilarity and extractStringList support these paths. matchAndPushEPN reports a
 * matched node or creates a new one, and getEPNByNewtId reads one node back by its newtId.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class GetAllNodes {

    /**
     * Injected by Neo4j for each procedure call; every procedure here opens its own transaction
     * from it.
     */
    @Context
    public GraphDatabaseService db;

    /**
     * Output row whose single field node holds every property of a graph node keyed by property
     * name, filled once in the constructor; array properties stay as Java arrays.
     */
    public static class NodeResult {
        public final Map<String, Object> node = new HashMap<>();
        public NodeResult(Node incomingNode) {
            for (String key : incomingNode.getPropertyKeys()) {
                node.put(key, incomingNode.getProperty(key));
            }
        }

        @Override
        public String toString() {
            return node.toString();
        }
    }


    /**
     * Output row pairing the incoming newtId with the newtId it resolved to, under the keys
     * incoming and existing.
     */
    public static class MatchPushResult {
        public final Map<String, Object> result = new HashMap<>();
        public MatchPushResult(String incoming, String existing) {
            result.put("incoming", incoming);
            result.put("existing", existing);
        }
    }


    // Helper: runs the EPN matching logic within the given Transaction
    private List<NodeResult> getEPNsTx(
            Transaction tx,
            String nodeClass,
            String entityName,
            Map<String, Map<String, Object>> matchingCriteria,
            String parent,
            String language,
            double threshold,
            Map<String, Object> inputNodeValues) {

        // matchingCriteria maps a property name to a map holding contribution (the weight; a
        // non-number counts as 0) and type. Each criterion with an input value adds weight times a
        // similarity in 0..1. Example: weight 0.6 on a matching boolean plus 0.4 on stateVariables
        // [a,b] vs [b,c] gives 0.6 + 0.4 × 1/3 ≈ 0.733, which passes a threshold of 0.7.
        List<NodeResult> nodes = new ArrayList<>();
        // Only exact matches on these five properties are scored at all; Map.of rejects null
        // values, so class, entityName, parent and language must all be non-null.
        Result result = tx.execute(
                "MATCH (n) WHERE n.category = 'EPN' AND n.class = $class AND n.language = $language AND n.entityName = $entityName AND n.parent= $parent RETURN n",
                Map.of("class", nodeClass, "entityName", entityName, "parent", parent, "language", language));
        while (result.hasNext()) {
            Map<String, Object> row = result.next();
            Node node = (Node) row.get("n");

            // Get node properties for comparison
            // Absent array properties default to empty arrays, so they compare as empty sets in
            // jaccardSimilarity.
            String[] stateVars = (String[]) node.getProperty("stateVariables", new String[0]);
            String[] unitsInfo = (String[]) node.getProperty("unitsOfInformation", new String[0]);


            // Convert arrays to lists for comparison
            List<String> nodeStateVariables = Arrays.asList(stateVars);
            List<String> nodeUnitsInfo = Arrays.asList(unitsInfo);

            // Reset for each candidate and not normalised, so threshold is on the same scale as
            // the summed contributions.
            double matchScore = 0.0;
            for(String property : matchingCriteria.keySet()) {
                Map<String, Object> criteria = matchingCriteria.get(property);
                System.out.println(property + criteria.toString());
                double weight = criteria.get("contribution") instanceof Number ?
                    ((Number) criteria.get("contribution")).doubleValue() : 0.0;
                String type = (String) criteria.get("type");
                Object inputValue = inputNodeValues.get(property);
                System.out.println(property + " " + weight + " " + type + " " + inputValue);
                // A property absent from the input is skipped, so its weight counts neither for
                // nor against the node.
                if(inputValue == null) {
                    continue;
                }
                // type is dereferenced directly, so every criterion needs one; a type other than
                // the four handled here adds nothing.
                if(type.equals("boolean")) {
                    boolean inputBool = (boolean) inputValue;
                    // A node lacking the property compares as false.
                    boolean nodeBool = (boolean) node.getProperty(property, false);
                    matchScore += (nodeBool == inputBool ? 1 : 0) * weight;
                } else if(type.equals("array")) {
                    // Only stateVariables and unitsOfInformation are scored as arrays; any other
                    // array criterion adds nothing. The input value must be a List of strings.
                    List<String> inputList = (List<String>) inputValue;
                    if(property.equals("stateVariables")) {
                        matchScore += jaccardSimilarity(nodeStateVariables, inputList) * weight;
                    } else if(property.equals("unitsOfInformation")) {
                        matchScore += jaccardSimilarity(nodeUnitsInfo, inputList) * weight;
                    }
                } else if(type.equals("string")) {
                    // A missing node property compares as the empty string, so an empty input
                    // string matches it.
                    String nodeValue = (String) node.getProperty(property, "");
                    String inputString = (String) inputValue;
                    matchScore += (nodeValue.equals(inputString) ? 1 : 0) * weight;
                } else if(type.equals("number")) {
                    // Both sides are unboxed as Double; the 0.0 default means a missing node
                    // property equals an input of 0.0.
                    double nodeValue = (double) node.getProperty(property, 0.0);
                    double inputNumber = (double) inputValue;
                    matchScore += (nodeValue == inputNumber ? 1 : 0) * weight;
                }
            }
            System.out.println("Match score: " + matchScore + "threshold: " + threshold);
            // Inclusive test: a score exactly equal to threshold keeps the node.
            if(matchScore >= threshold) {
                nodes.add(new NodeResult(node));
            }
        }
        return nodes;
    }


    @Procedure(name = "custom.getEPNs", mode = Mode.READ)
    @Description("Returns all EPN nodes in the database based on matching criteria.")
    public Stream<NodeResult> getEPNs(
            @Name("class") String nodeClass,
            @Name("entityName") String entityName,
            @Name("matchingCriteria") Map<String, Map<String, Object>> matchingCriteria,
            @Name("parent") String parent,
            @Name("language") String language,
            @Name("threshold") double threshold,
            @Name("inputNodeValues") Map<String, Object> inputNodeValues) {
        try (Transaction tx = db.beginTx()) {
            // The list is fully built before the transaction closes, so the returned stream does
            // not read the graph after commit.
            List<NodeResult> nodes = getEPNsTx(tx, nodeClass, entityName, matchingCriteria, parent, language, threshold, inputNodeValues);
            tx.commit();
            return nodes.stream();
        }
    }

    /**
     * Jaccard index of the two lists as sets: duplicates collapse and order is ignored. Example:
     * [a,b,b] and [b,c] give intersection {b} and union {a,b,c}, so 1/3. Two empty lists have an
     * empty union and return 1.0, counting as identical instead of dividing by zero.
     */
    private double jaccardSimilarity(List<String> list1, List<String> list2) {
        Set<String> set1 = new HashSet<>(list1);
        Set<String> set2 = new HashSet<>(list2);
        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);
        return union.isEmpty() ? 1.0 : (double) intersection.size() / union.size();
    }

    /**
     * Single-field output row for nodesMatch.
     */
    public static class BooleanResult {
        public final boolean result;
        public BooleanResult(boolean result) {
            this.result = result;
        }
    }

    @Procedure(name = "custom.nodesMatch", mode = Mode.READ)
    @Description("Compares two nodes (as maps) based on the provided matching criteria and threshold. Returns a stream with a single BooleanResult indicating if the nodes match.")
    public Stream<BooleanResult> nodesMatch(
            @Name("firstNode") Map<String, Object> firstNode,
            @Name("secondNode") Map<String, Object> secondNode,
            @Name("matchingCriteria") Map<String, Map<String, Object>> matchingCriteria,
            @Name("threshold") double threshold) {

        System.out.println("Trying to match nodes: " + firstNode.get("entityName") + " and " + secondNode.get("entityName"));

        // Get basic identifying properties
        String firstEntityName = (String) firstNode.getOrDefault("entityName", "");
        String secondEntityName = (String) secondNode.getOrDefault("entityName", "");
        String firstClass = (String) firstNode.getOrDefault("class", "");
        String secondClass = (String) secondNode.getOrDefault("class", "");
        // language defaults to PD on both sides, the same default matchAndPushEPN uses.
        String firstLanguage = (String) firstNode.getOrDefault("language", "PD");
        String secondLanguage = (String) secondNode.getOrDefault("language", "PD");

        // Early return if entityName, class or language don't match
        if (!firstEntityName.equals(secondEntityName) || !firstClass.equals(secondClass)) {
            return Stream.of(new BooleanResult(false));
        }
        if (!firstLanguage.equals(secondLanguage)) {
            return Stream.of(new BooleanResult(false));
        }

        // Get node properties for comparison
        boolean firstNodeMultimer = firstNode.get("multimer") instanceof Boolean ? (boolean) firstNode.get("multimer") : false;
        List<String> firstNodeStateVariables = extractStringList(firstNode.get("stateVariables"));
        List<String> firstNodeUnitsInfo = extractStringList(firstNode.get("unitsOfInformation"));

        // Get node properties for comparison
        boolean secondNodeMultimer = secondNode.get("multimer") instanceof Boolean ? (boolean) secondNode.get("multimer") : false;
        List<String> secondNodeStateVariables = extractStringList(secondNode.get("stateVariables"));
        List<String> secondNodeUnitsInfo = extractStringList(secondNode.get("unitsOfInformation"));

        // Get the matching criteria for the current class. A class without criteria scores 0.
        Map<String, Object> matchingCtr = matchingCriteria.getOrDefault(firstClass, Map.of());
        System.out.println("Matching criteria: " + matchingCtr.toString());

        double matchScore = 0.0;

        // Process each property in the matching criteria
        for (String property : matchingCtr.keySet()) {
            // Each criterion must itself be a map with a type; contribution is read as in
            // getEPNsTx.
            Map<String, Object> criteria = (Map<String, Object>) matchingCtr.get(property);
            System.out.println(property + criteria.toString());

            double weight = criteria.get("contribution") instanceof Number ?
                ((Number) criteria.get("contribution")).doubleValue() : 0.0;
            String type = (String) criteria.get("type");

            System.out.println(firstEntityName + " and " + secondEntityName);

            // Only boolean and array types are scored here; string and number criteria add
            // nothing.
            if(type.equals("boolean")) {
                if(property.equals("multimer")) {
                    matchScore += (firstNodeMultimer == secondNodeMultimer ? 1 : 0) * weight;
                } else {
                    // A value that is not a Boolean, including a missing one, counts as false, so
                    // two maps both lacking the property agree and earn the weight.
                    boolean firstValue = firstNode.get(property) instanceof Boolean ? (boolean) firstNode.get(property) : false;
                    boolean secondValue = secondNode.get(property) instanceof Boolean ? (boolean) secondNode.get(property) : false;
                    matchScore += (firstValue == secondValue ? 1 : 0) * weight;
                }
            }
            else if(type.equals("array")) {
                // Missing arrays arrive as empty lists, and two empty lists score 1.0.
                if(property.equals("stateVariables")) {
                    double similarity = jaccardSimilarity(firstNodeStateVariables, secondNodeStateVariables);
                    matchScore += similarity * weight;
                } else if(property.equals("unitsOfInformation")) {
                    double similarity = jaccardSimilarity(firstNodeUnitsInfo, secondNodeUnitsInfo);
                    matchScore += similarity * weight;
                } else {
                    // Generic array comparison for other properties
                    List<String> firstList = extractStringList(firstNode.get(property));
                    List<String> secondList = extractStringList(secondNode.get(property));
                    double similarity = jaccardSimilarity(firstList, secondList);
                    matchScore += similarity * weight;
                }
            }
        }

        // Same inclusive test as getEPNsTx.
        return Stream.of(new BooleanResult(matchScore >= threshold));
    }

    /**
     * Normalises a value to a string list: each List element is converted with toString, so
     * numbers become their text; a String[] is wrapped as a fixed-size view; null or any other
     * type gives an empty list.
     */
    private List<String> extractStringList(Object value) {
        if (value instanceof List<?>) {
            List<String> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(item.toString());
            }
            return result;
        } else if (value instanceof String[]) {
            return Arrays.asList((String[]) value);
        } else {
            // Return empty list if the value is neither a list nor a string array
            return new ArrayList<>();
        }
    }


    // Combines match and create logic in one operation
    @Procedure(name = "custom.matchAndPushEPN", mode = Mode.WRITE)
    @Description("Matches or creates an EPN node. If similar nodes exist, returns all matches as {incoming, existing} objects; otherwise, creates a new node and returns its newtId for both.")
    public Stream<MatchPushResult> matchAndPushEPN(
            @Name("epnNode") Map<String, Object> epnNode,
            @Name("matchingCriteria") Map<String, Map<String, Object>> matchingCriteria,
            @Name("threshold") double threshold) {
        // matchingCriteria uses the per-property shape of getEPNsTx. An exception caught below
        // leaves the transaction uncommitted, so a half-built node is rolled back and the caller
        // gets an empty stream.
        try (Transaction tx = db.beginTx()) {
            // Defaults to the empty string, so an input lacking these keys matches only stored
            // nodes whose values are empty strings.
            String nodeClass = (String) epnNode.getOrDefault("class", "");
            String entityName = (String) epnNode.getOrDefault("entityName", "");
            // A created node stores these values too, defaults included, so the exact-match query
            // finds it again.
            String parent = (String) epnNode.getOrDefault("parent", "none");
            String language = (String) epnNode.getOrDefault("language", "PD");

            // Build input properties for matching
            Map<String, Object> inputNodeValues = new HashMap<>();
            // Every entry is copied, but only those named in matchingCriteria are scored.
            for (String property : epnNode.keySet()) {
                inputNodeValues.put(property, epnNode.get(property));
            }

            // Invoke the helper to find matches
            List<NodeResult> matchedList = getEPNsTx(
                    tx, nodeClass, entityName, matchingCriteria, parent,
                    language, threshold, inputNodeValues
            );
            System.out.println("Matched nodes: " + matchedList.toString());
            String incomingNewtId = (String) epnNode.get("newtId");

            if (!matchedList.isEmpty()) {
                List<MatchPushResult> results = new ArrayList<>();
                // Only the first node in the query's result order is reported; scores are not
                // compared between matches.
                NodeResult bestMatch = matchedList.get(0);
                Object matchedNewtId = bestMatch.node.get("newtId");
                results.add(new MatchPushResult(incomingNewtId, matchedNewtId.toString()));
                tx.commit();
                return results.stream();
            } else {
                String category = (String) epnNode.getOrDefault("category", "EPN");
                // The label comes from category, but getEPNsTx finds nodes by the category
                // property, written below.
                Node newNode = tx.createNode(Label.label(category));
                for (Map.Entry<String, Object> entry : epnNode.entrySet()) {
                    if (entry.getValue() instanceof List) {
                        List<?> listValue = (List<?>) entry.getValue();
                        // Lists are stored as String arrays, the form getEPNsTx reads back for
                        // stateVariables and unitsOfInformation.
                        newNode.setProperty(entry.getKey(), listValue.toArray(new String[0]));
                    } else if (entry.getKey().equals("newtId")) {
                        // Replace the incoming newtId with a newly generated one
                        newNode.setProperty(entry.getKey(), Common.generateNodeId());
                    } else if (entry.getValue() != null) {
                        // Neo4j cannot store null, so a null value is left out.
                        newNode.setProperty(entry.getKey(), entry.getValue());
                    }
                }
                // These writes override whatever the loop stored under the same keys, and a new
                // node always starts with processed 0.
                newNode.setProperty("category", category);
                newNode.setProperty("parent", parent);
                newNode.setProperty("language", language);
                newNode.setProperty("processed", 0);

                // Retrieve and return the generated newtId
                Object createdNewtId = newNode.getProperty("newtId");
                tx.commit();
                // Single result: incoming newtId mapped to the created one
                return Stream.of(new MatchPushResult(incomingNewtId, createdNewtId.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Stream.empty();
        }
    }

    /**
     * Output row for getEPNByNewtId.
     */
    public static class MapResult {
        public final Map<String, Object> result;
        public MapResult(Map<String, Object> result) {
            this.result = result;
        }
    }
    
    @Procedure(name = "custom.getEPNByNewtId", mode = Mode.READ)
    @Description("Returns an EPN node with the specified newtId as a map of properties.")
    public Stream<MapResult> getEPNByNewtId(
            @Name("newtId") String newtId) {
        try (Transaction tx = db.beginTx()) {
            // Only the first row is used; if several EPN nodes share the newtId, which one returns
            // depends on query order.
            Result result = tx.execute(
                "MATCH (n) WHERE n.category = 'EPN' AND n.newtId = $newtId RETURN n",
                Map.of("newtId", newtId)
            );
            if (result.hasNext()) {
                Map<String, Object> row = result.next();
                Node node = (Node) row.get("n");
                NodeResult nodeResult = new NodeResult(node);
                tx.commit();
                // The properties sit under a result key inside the row's own result field, so
                // callers read result.result.
                return Stream.of(new MapResult(Map.of("result", nodeResult.node)));
            }
            tx.commit();
            return Stream.empty();
        } catch (Exception e) {
            e.printStackTrace();
            return Stream.empty();
        }
    }
}
