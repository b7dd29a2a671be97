/*
 * Matches each incoming process against existing process nodes and reuses the first adequate one
 * or creates a new node, all inside one transaction. Candidates must share class, parent and
 * language exactly. The source, target and modifier id lists are each scored as the percentage of
 * incoming ids found on the candidate, checked against their own thresholds, and their average is
 * checked against the overall threshold. Each streamed row maps the incoming newtId to the reused
 * or generated database newtId.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class PushProcess {

        /**
         * Injected by Neo4j for each call; the one transaction opened on it covers the whole
         * batch, so processes created earlier in the batch can match later ones.
         */
        @Context
        public GraphDatabaseService db;

        // DTO to hold the mapping from incoming newtId to existing newtId.
        public static class ProcessMappingResult {
                /**
                 * Streamed as the single output column result.
                 */
                public final Map<String, Object> result = new HashMap<>();

                public ProcessMappingResult(String incoming, Object existing) {
                        result.put("incoming", incoming);
                        result.put("existing", existing);
                }
        }

        /**
         * Every threshold is on the 0 to 100 scale that computeMatchPercentage returns, so 80
         * means 80 percent. If any step throws, nothing is committed and the stream is empty.
         */
        @Procedure(name = "custom.pushProcess", mode = Mode.WRITE)
        @Description("Matches or creates process nodes using partial matching on source, target, and modifier newtIds. "
                        +
                        "Accepts thresholds for each part and an overall threshold.")
        public Stream<ProcessMappingResult> pushProcess(
                        @Name("processes") List<Map<String, Object>> processes,
                        @Name("sourceThreshold") double sourceThreshold,
                        @Name("targetThreshold") double targetThreshold,
                        @Name("modifierThreshold") double modifierThreshold,
                        @Name("overallThreshold") double overallThreshold) {

                List<ProcessMappingResult> results = new ArrayList<>();
                try (Transaction tx = db.beginTx()) {

                        for (Map<String, Object> process : processes) {
                                // All three lists are required: a null one throws either in the
                                // scoring below or, when there is no candidate, when the node is
                                // written.
                                List<String> sourceNewtIds = (List<String>) process.get("sourceNewtIds");
                                List<String> targetNewtIds = (List<String>) process.get("targetNewtIds");
                                List<String> modifierNewtIds = (List<String>) process.get("modifierNewtIds");
                                // Writing the lists back makes all three keys present in process
                                // even when the caller left one out, so the copy loop below always
                                // visits them.
                                process.put("sourceNewtIds", sourceNewtIds);
                                process.put("targetNewtIds", targetNewtIds);
                                process.put("modifierNewtIds", modifierNewtIds);

                                // A missing newtId throws here and rolls back the batch.
                                String incomingNewtId = process.get("newtId").toString();
                                // Process conditions: class, parent, language (source, target, modifiers
                                // partially matched)
                                Object processClass = process.get("class");
                                Object processParent = process.get("parent");
                                Object processLanguage = process.get("language");

                                // A null class, parent or language never compares equal in Cypher,
                                // so such a process finds no candidate and is always created.
                                String candidateQuery = "MATCH (p:process) WHERE p.category = 'process' AND p.class = $class AND p.parent = $parent AND p.language = $language RETURN p";
                                Map<String, Object> candidateParams = new HashMap<>();
                                candidateParams.put("class", processClass);
                                candidateParams.put("parent", processParent);
                                candidateParams.put("language", processLanguage);

                                Result candidateRes = tx.execute(candidateQuery, candidateParams);
                                boolean matchFound = false;
                                // Stops at the first candidate that passes; which one that is
                                // depends on the query's row order.
                                while (candidateRes.hasNext() && !matchFound) {
                                        Map<String, Object> row = candidateRes.next();
                                        Node candidate = (Node) row.get("p");

                                        // Lists missing on a candidate read as empty.
                                        List<String> candidateSource = arrayToList(
                                                        candidate.getProperty("sourceNewtIds", new String[0]));
                                        List<String> candidateTarget = arrayToList(
                                                        candidate.getProperty("targetNewtIds", new String[0]));
                                        List<String> candidateModifier = arrayToList(
                                                        candidate.getProperty("modifierNewtIds", new String[0]));

                                        double sourceMatch = computeMatchPercentage(sourceNewtIds, candidateSource);
                                        double targetMatch = computeMatchPercentage(targetNewtIds, candidateTarget);
                                        double modifierMatch = computeMatchPercentage(modifierNewtIds, candidateModifier);

                                        // A list's own threshold applies only when the incoming
                                        // list has ids; an empty incoming list skips that check
                                        // but still adds its 100 or 0 to the average.
                                        if ((!sourceNewtIds.isEmpty() && sourceMatch < sourceThreshold) ||
                                                        (!targetNewtIds.isEmpty() && targetMatch < targetThreshold) ||
                                                        (!modifierNewtIds.isEmpty()
                                                                        && modifierMatch < modifierThreshold))
                                                continue;

                                        // Example: source 100, target 50 and both modifier lists
                                        // empty giving 100 average to 250/3, about 83.3, which
                                        // passes an overall threshold of 80; had the candidate
                                        // carried modifiers, modifier would score 0 and the
                                        // average would be 50.
                                        double overallMatch = (sourceMatch + targetMatch + modifierMatch) / 3.0;
                                        if (overallMatch >= overallThreshold) {
                                                Object existingNewtId = candidate.getProperty("newtId");
                                                results.add(new ProcessMappingResult(incomingNewtId, existingNewtId));
                                                matchFound = true;
                                        }
                                }
                                // Closes the result, which still holds unread rows when the loop
                                // stopped on a match.
                                candidateRes.close();
                                if (!matchFound) {
                                        // Create a new process node.
                                        Node newProcess = tx.createNode(Label.label("process"));
                                        // Lists are stored as String[] and need String elements.
                                        // newtId is replaced by a generated id. A null value, which
                                        // Neo4j cannot store, is left out, but a null id list still
                                        // throws, as the lists are required.
                                        for (Map.Entry<String, Object> entry : process.entrySet()) {
                                                Object value = entry.getValue();
                                                if (value instanceof List<?> listVal) {
                                                        newProcess.setProperty(entry.getKey(),
                                                                        listVal.toArray(new String[0]));
                                                } else if (entry.getKey().equals("newtId")) {
                                                        String newtId = Common.generateNodeId();
                                                        newProcess.setProperty(entry.getKey(), newtId);
                                                } else if (value != null || entry.getKey().endsWith("NewtIds")) {
                                                        newProcess.setProperty(entry.getKey(), value);
                                                }
                                        }
                                        // Set after the copy, so these override any incoming
                                        // category or processed values; class, parent and language
                                        // come from the input, letting later processes in the
                                        // batch match this node.
                                        newProcess.setProperty("category", "process");
                                        newProcess.setProperty("processed", 0);
                                        results.add(new ProcessMappingResult(incomingNewtId,
                                                        newProcess.getProperty("newtId")));
                                }
                        }
                        tx.commit();
                } catch (Exception e) {
                        e.printStackTrace();
                        return Stream.empty();
                }
                return results.stream();
        }

        /*
         * Helper method to convert a Neo4j property (String[] or Object[]) to a
         * List<String>
         */
        private List<String> arrayToList(Object property) {
                // A missing property or any other type gives an empty list; elements of a
                // non-String array are turned into strings with toString.
                List<String> list = new ArrayList<>();
                if (property instanceof String[]) {
                        list.addAll(Arrays.asList((String[]) property));
                } else if (property instanceof Object[] objectArray) {
                        for (Object item : objectArray) {
                                list.add(item.toString());
                        }
                }
                return list;
        }

        /*
         * Calculates the percentage of overlap between two lists of newtIds.
         * Returns 100 if both lists are empty; 0 if incoming is empty but candidate is
         * not.
         */
        private double computeMatchPercentage(List<String> incomingList, List<String> candidateList) {
                // Counts the incoming ids present on the candidate as a share of the incoming
                // list, so extra candidate ids do not lower it. Example: incoming [a, b, c]
                // against candidate [b, c, d, e] gives 2 of 3, about 66.7; repeated incoming ids
                // are counted each time.
                if (incomingList.isEmpty()) {
                        return candidateList.isEmpty() ? 100.0 : 0.0;
                }
                int matches = 0;
                for (String id : incomingList) {
                        if (candidateList.contains(id)) {
                                matches++;
                        }
                }
                return ((double) matches / incomingList.size()) * 100.0;
        }

}
