/*
 * Stores a batch of compartment maps, reusing a compartment node with the same entityName and
 * language or else creating one. Entries are handled in list order within one transaction, and a
 * map from incoming newtId to graph newtId lets a later entry's parent refer to an earlier entry's
 * resolved id. Each entry yields one incoming/existing pair, streamed after commit.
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

public class PushCompartments {

    @Context
    public GraphDatabaseService db;

    /**
     * Output row mapping an incoming newtId to the graph newtId it resolved to.
     */
    public static class ProcessMappingResult {
        public final Map<String, Object> result = new HashMap<>();
        public ProcessMappingResult(Object incoming, Object existing) {
            result.put("incoming", incoming);
            result.put("existing", existing);
        }
    }

    @Procedure(name = "custom.pushCompartments", mode = Mode.WRITE)
    @Description("CALL custom.pushCompartments([{newtId,entityName,class,…},…]) YIELD result INCLUDES keys incoming, existing")
    public Stream<ProcessMappingResult> pushCompartments(
        @Name("compartments") List<Map<String,Object>> compartments
    ) {
        List<ProcessMappingResult> results = new ArrayList<>();
        // Nothing is caught, so a failure on any entry, such as a missing newtId, leaves the
        // transaction uncommitted and none of the batch is stored.
        try (Transaction tx = db.beginTx()) {
            // map from incoming newtId to resolved graph newtId
            Map<String,String> ids = new HashMap<>();

            for (Map<String,Object> data : compartments) {
                String incomingId = data.get("newtId").toString();
                String entityName = (String) data.get("entityName");
                String classLabel = (String) data.get("class");
                String parentKey  = (String) data.get("parent");
                String language = (String) data.get("language");

                // reuse an existing compartment node with the same entityName and language
                String queryString = "MATCH (n:compartment) WHERE n.entityName = $entityName AND n.language=$language RETURN n LIMIT 1";

                // The lookup only sees nodes labelled compartment, while new nodes are labelled
                // with their class value, so a created node is found again only when its class is
                // compartment. A reused node's properties are not updated.
                Map<String,Object> params = new HashMap<>();
                params.put("entityName", entityName);
                params.put("language", language);
                // Reads in this transaction see nodes created for earlier entries, so a repeated
                // entityName and language within one batch resolves to the first entry's node.
                Result queryResult = tx.execute(queryString, params);
                Node existingNode = queryResult.hasNext() ? (Node)queryResult.next().get("n") : null;
                queryResult.close();
                if (existingNode != null) {
                    String nodeLanguage = (String)existingNode.getProperty("language", "");
                    if (!language.equals(nodeLanguage)) {
                        existingNode = null;
                    }
                }

                String existingId;

                if (existingNode != null) {
                    // fetch existing graph newtId
                    existingId = existingNode.getProperty("newtId").toString();
                } else {
                    // create new node with dynamic label
                    Node newNode = tx.createNode(Label.label(classLabel));
                    for (var entry : data.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Neo4j cannot store null, so a null value (a null parent too) is left out
                        if (value == null) continue;

                        if (value instanceof List<?> list) {
                            String[] array = list.stream()
                                    .map(Object::toString)
                                    .toArray(String[]::new);
                            newNode.setProperty(key, array);

                        } else if ("newtId".equals(key)) {
                            // Replace the incoming newtId with a newly generated one
                            String newtId = Common.generateNodeId();
                            newNode.setProperty(key, newtId);

                        } else if ("parent".equals(key)) {
                            // "parent" may be the incoming newtId of an
                            // already-processed compartment, so map it via `ids`
                            String rawParent = value.toString();
                            // Mapping works only when the parent entry appears earlier in the
                            // list; otherwise the raw incoming id is stored.
                            String mappedParent = ids.get(rawParent);
                            newNode.setProperty("parent", mappedParent != null
                                    ? mappedParent
                                    : rawParent);

                        } else if (value instanceof Map<?, ?> mp) {
                            // flatten nested maps into node properties
                            for (var ne : ((Map<String,Object>)mp).entrySet()) {
                                // Keys of the nested map become top-level properties and can
                                // overwrite, or be overwritten by, other entries in this loop.
                                newNode.setProperty(ne.getKey(), ne.getValue());
                            }

                        } else {
                            newNode.setProperty(key, value);
                        }
                    }
                    // Mark as not yet processed
                    newNode.setProperty("processed", 0);
                    existingId = newNode.getProperty("newtId").toString();
                }

                // map incoming → actual graph newtId
                ids.put(incomingId, existingId);
                results.add(new ProcessMappingResult(incomingId, existingId));
            }
            tx.commit();
        }
        // Results were gathered into a list, so the stream stays valid after the transaction
        // closes.
        return results.stream();
    }
}
