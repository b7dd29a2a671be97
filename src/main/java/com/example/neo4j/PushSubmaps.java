/*
 * Maps each incoming submap to an existing node whose class property is submap with the same
 * entityName and language, or creates a node for it, all in one transaction. The first matching
 * node's newtId is reused; otherwise a node labelled with the incoming class receives the incoming
 * properties and a generated newtId. Each streamed row pairs the incoming newtId with the database
 * one.
 */
package com.example.neo4j;

import java.util.ArrayList;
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

public class PushSubmaps {

        @Context
        public GraphDatabaseService db;

        // DTO to hold the mapping from incoming newtId to existing newtId.
        public static class ProcessMappingResult {
                public final Map<String, Object> result = new HashMap<>();

                /**
                 * existing is a String here, the reused or generated newtId.
                 */
                public ProcessMappingResult(String incoming, String existing) {
                        result.put("incoming", incoming);
                        result.put("existing", existing);
                }
        }

        @Procedure(name = "custom.pushSubmaps", mode = Mode.WRITE)
        @Description("CALL custom.pushSubmaps($nodesData) YIELD result - "
                        +
                        "For each data in nodesData, if a node exists with n.class='submap' and n.entityName=data.entityName, "
                        +
                        "returns {incoming: data.newtId, existing: n.newtId}; else creates such a node and returns the mapping.")
        public Stream<ProcessMappingResult> pushSubmaps(
                        @Name("nodesData") List<Map<String, Object>> nodesData) {

                List<ProcessMappingResult> results = new ArrayList<>();

                // One transaction covers the batch, so a later item with the same entityName and
                // language reuses a node created for an earlier one, provided that node's class
                // property is submap.
                try (Transaction tx = db.beginTx()) {
                        for (Map<String, Object> data : nodesData) {
                                // newtId, entityName, language and class are all required; a
                                // missing one throws, nothing from the batch is committed and the
                                // stream is empty.
                                String incomingNewtId = data.get("newtId").toString();
                                String entityName = data.get("entityName").toString();
                                String language = data.get("language").toString();
                                String classLabel = data.get("class").toString();

                                Map<String, Object> params = new HashMap<>();
                                params.put("entityName", entityName);
                                params.put("language", language);

                                // Any label qualifies; only the class property is filtered, and
                                // the incoming class plays no part in the match.
                                Result queryResult = tx.execute(
                                                "MATCH (n) WHERE n.class = 'submap' AND n.entityName = $entityName AND n.language = $language RETURN n",
                                                params);
                                // Only the first row is used when several nodes match.
                                if (queryResult.hasNext()) {
                                        Map<String, Object> row = queryResult.next();
                                        Node existingNode = (Node) row.get("n");
                                        String existingNewtId = existingNode.getProperty("newtId").toString();
                                        results.add(new ProcessMappingResult(incomingNewtId, existingNewtId));
                                } else {
                                        // Create a new node with label equal to the 'class' property of the input data.
                                        Node newNode = tx.createNode(Label.label(classLabel));
                                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                                                Object value = entry.getValue();
                                                if (value instanceof List<?> listVal) {
                                                        newNode.setProperty(entry.getKey(),
                                                                        listVal.toArray(new String[0]));
                                                } else if (entry.getKey().equals("newtId")) {
                                                        String newtId = Common.generateNodeId();
                                                        newNode.setProperty(entry.getKey(), newtId);
                                                } else if (value != null) {
                                                        // Neo4j cannot store null, so a null value is left out.
                                                        newNode.setProperty(entry.getKey(), value);
                                                }
                                        }
                                        // Set after the copy, overriding any incoming processed
                                        // value.
                                        newNode.setProperty("processed", 0);
                                        String newNodeNewtId = newNode.getProperty("newtId").toString();
                                        results.add(new ProcessMappingResult(incomingNewtId, newNodeNewtId));
                                }
                                // Closes the result, which still holds unread rows when more than
                                // one node matched.
                                queryResult.close();
                        }
                        tx.commit();
                } catch (Exception e) {
                        e.printStackTrace();
                        return Stream.empty();
                }
                return results.stream();
        }
}
