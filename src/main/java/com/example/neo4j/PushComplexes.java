/*
 * Imports a batch of complex nodes, each with its child EPNs, into the Neo4j graph within one
 * transaction, either reusing an existing complex or creating a new one with its children.
 * Complexes are handled one at a time in list order. The complexIds map carries each incoming
 * newtId to the database newtId chosen for it, so a later complex whose parent is an earlier
 * incoming id is matched and stored under the database id. Reuse needs a weighted property score
 * at or above the threshold and then a one-to-one pairing of children through custom.nodesMatch.
 * Creation pushes children through custom.matchAndPushEPN and links them with belongs_to_complex.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class PushComplexes {

        /**
         * Injected by Neo4j for each procedure call; every read and write below goes through the
         * single transaction opened on it.
         */
        @Context
        public GraphDatabaseService db;

        // DTO to hold mapping from incoming newtId to existing newtId.
        public static class ProcessMappingResult {
                /**
                 * Neo4j turns each public field of a returned record into an output column, so
                 * each streamed row has one column, result, holding the incoming and existing
                 * entries.
                 */
                public final Map<String, Object> result = new HashMap<>();

                public ProcessMappingResult(String incoming, Object existing) {
                        result.put("incoming", incoming);
                        result.put("existing", existing);
                }
        }

        /**
         * Returns one row per incoming complex, in the order the loop visits them; existing is a
         * map whose complex entry is the reused or new database newtId and whose children entry is
         * the list of child mappings.
         */
        @Procedure(name = "custom.pushComplexes", mode = Mode.WRITE)
        @Description("Pushes complex nodes with their child EPN nodes into the database. "
                        +
                        "Checks for existing complexes with the same entityName and parent; compares all children using custom.nodesMatch and complex properties using epnCriteria. "
                        +
                        "If all match, reuses complex. Otherwise, creates new complex.")
        public Stream<ProcessMappingResult> pushComplexes(
                        @Name("complexes") List<Map<String, Object>> complexes,
                        @Name("epnCriteria") Map<String, Map<String, Object>> epnCriteria,
                        @Name("threshold") double threshold) {
                List<ProcessMappingResult> resultsList = new ArrayList<>();

                // Called on the list before the loop starts; the parent lookup below resolves a
                // parent through complexIds only when that parent complex was already handled
                // earlier in this loop.
                Common.sortByParentNullFirst(complexes);

                // One transaction spans the whole batch, so nodes created for an earlier complex,
                // including pushed children, are visible to the candidate queries for later ones.
                try (Transaction tx = db.beginTx()) {
                        // Maps each incoming complex newtId handled so far to the database newtId
                        // it ended up with, whether reused or newly generated.
                        Map<String, String> complexIds = new HashMap<>();

                        for (Map<String, Object> incomingComplex : complexes) {
                                // Initialize incoming fields.
                                String entityName = (String) incomingComplex.get("entityName");
                                String rawParent = (String) incomingComplex.get("parent");
                                String incomingNewtId = (String) incomingComplex.get("newtId");
                                String language = (String) incomingComplex.get("language");

                                // A parent that was an earlier complex in this call is replaced by
                                // that complex's database id; any other parent, including null, is
                                // used as given. Example: if complex X was created with database
                                // id D, a later complex with parent X is matched against parent D
                                // and stored with parent D.
                                String parentMatchId = complexIds.getOrDefault(rawParent, rawParent);

                                List<Map<String, Object>> incomingChildren = (List<Map<String, Object>>) incomingComplex
                                                .get("children");
                                // A null children entry and an empty list take the same path.
                                boolean noChildren = (incomingChildren == null || incomingChildren.isEmpty());

                                Map<String, Object> candidateParams = new HashMap<>();
                                candidateParams.put("parent", parentMatchId);
                                candidateParams.put("language", language);

                                String candidateCypher;
                                // Without children a candidate must also share the entityName;
                                // with children the name is not part of the query, so every EPN
                                // complex under the same parent and language is a candidate and
                                // the decision rests on the score and child pairing below.
                                if (noChildren) {
                                        candidateCypher = "MATCH (c:complex) " +
                                                        " WHERE c.category='EPN' AND c.class='complex' " +
                                                        "AND c.parent=$parent AND c.language = $language "
                                                        +
                                                        "AND c.entityName=$entityName " +
                                                        "RETURN c";
                                        candidateParams.put("entityName", entityName);
                                } else {
                                        candidateCypher = "MATCH (c:complex) " +
                                                        " WHERE c.category='EPN' AND c.class='complex' " +
                                                        "AND c.parent=$parent AND c.language = $language "
                                                        +
                                                        "RETURN c";
                                }

                                // A null parent or language parameter makes the equality evaluate
                                // to null in Cypher, so such a complex finds no candidates and is
                                // always created anew.
                                Result checkResult = tx.execute(candidateCypher, candidateParams);

                                // If no children exist, then just the entityName and parent need to match.
                                if (noChildren && checkResult.hasNext()) {
                                        // Only the first returned row is used; if several
                                        // complexes share name, parent and language, which one is
                                        // reused depends on the order the query yields them.
                                        Node matchedComplex = (Node) checkResult.next().get("c");
                                        String reusedId = matchedComplex.getProperty("newtId").toString();
                                        // A childless complex reports an empty children mapping
                                        // list, since there is nothing to pair.
                                        resultsList.add(new ProcessMappingResult(incomingNewtId,
                                                        Map.of("complex", reusedId, "children", Collections.emptyList())));
                                        // Recorded so later complexes naming this one as parent
                                        // resolve to the reused id.
                                        complexIds.put(incomingNewtId, reusedId);
                                } else {
                                        // Also reached when a childless complex has no candidate:
                                        // the loop below then never runs and the complex is
                                        // created.
                                        boolean complexMatchFound = false;
                                        Node matchedComplex = null;
                                        List<Map<String, Object>> childrenMappings = new ArrayList<>();

                                        // Compare complex properties and children (if provided).
                                        while (checkResult.hasNext() && !complexMatchFound) {
                                                Node candidateComplex = (Node) checkResult.next().get("c");

                                                // Complex comparison (using epnCriteria["complex"]).
                                                // Missing incoming properties are kept as null and skipped below.
                                                Map<String, Object> inputProps = new HashMap<>();
                                                // These three keys are the only values the score can
                                                // use; a criteria entry for any other property finds
                                                // null here and is skipped.
                                                inputProps.put("multimer", incomingComplex.get("multimer"));
                                                inputProps.put("stateVariables", incomingComplex.get("stateVariables"));
                                                inputProps.put("unitsOfInformation",
                                                                incomingComplex.get("unitsOfInformation"));

                                                // A candidate missing these properties counts as not
                                                // multimer with empty state and unit lists; the
                                                // casts expect the stored values to be a Boolean and
                                                // String arrays.
                                                boolean candidateMultimer = (Boolean) candidateComplex
                                                                .getProperty("multimer", false);
                                                List<String> candidateStates = Arrays.asList(
                                                                (String[]) candidateComplex.getProperty("stateVariables",
                                                                                new String[0]));
                                                List<String> candidateUnits = Arrays.asList(
                                                                (String[]) candidateComplex
                                                                                .getProperty("unitsOfInformation",
                                                                                                new String[0]));

                                                // We assume epnCriteria has a "complex" key.
                                                Map<String, Object> criteriaMap = epnCriteria.get("complex");
                                                // The score sums the weights of the criteria that
                                                // apply, each scaled by its similarity. Example:
                                                // contributions multimer 0.5, stateVariables 0.3,
                                                // unitsOfInformation 0.2; equal multimer adds 0.5,
                                                // states [a, b] against [a, b, c, d] add 2/4 × 0.3 =
                                                // 0.15, and two empty unit lists add 1.0 × 0.2 =
                                                // 0.2, giving about 0.85, which passes a threshold
                                                // of 0.7.
                                                double matchScore = 0.0;
                                                for (String property : criteriaMap.keySet()) {
                                                        Map<String, Object> criteria = (Map<String, Object>) criteriaMap
                                                                        .get(property);
                                                        double weight = ((Number) criteria.get("contribution"))
                                                                        .doubleValue();
                                                        String type = (String) criteria.get("type");
                                                        Object inputValue = inputProps.get(property);
                                                        // A property the incoming complex lacks adds nothing
                                                        // while the threshold stays the same, so a complex
                                                        // missing scored properties needs more from the rest
                                                        // to pass.
                                                        if (inputValue == null)
                                                                continue;
                                                        // The boolean type is honored only for multimer; a
                                                        // criteria type other than boolean or array
                                                        // contributes nothing.
                                                        if (type.equals("boolean") && property.equals("multimer")) {
                                                                boolean inputBool = (Boolean) inputValue;
                                                                matchScore += ((candidateMultimer == inputBool) ? 1.0
                                                                                : 0.0) * weight;
                                                        } else if (type.equals("array")) {
                                                                List<String> inputList = (List<String>) inputValue;
                                                                // Any array property other than stateVariables is
                                                                // compared against the candidate's units of
                                                                // information.
                                                                List<String> candidateList = property
                                                                                .equals("stateVariables")
                                                                                                ? candidateStates
                                                                                                : candidateUnits;
                                                                matchScore += jaccardSimilarity(inputList,
                                                                                candidateList) * weight;
                                                        }
                                                }
                                                // A candidate below the threshold is passed over
                                                // without querying its children.
                                                if (matchScore < threshold)
                                                        continue;

                                                // Child comparison.
                                                Result childrenResult = tx.execute(
                                                                "MATCH (c:complex {newtId:$id})<-[:belongs_to_complex]-(child:EPN) "
                                                                                +
                                                                                " RETURN child.newtId as childNewtId",
                                                                Map.of("id", candidateComplex.getProperty("newtId")));
                                                // Kept in a mutable list because ids are removed
                                                // from it as incoming children claim them.
                                                List<String> candidateChildIds = new ArrayList<>();
                                                while (childrenResult.hasNext()) {
                                                        candidateChildIds
                                                                        .add((String) childrenResult.next().get(
                                                                                        "childNewtId"));
                                                }

                                                // A candidate whose child count differs from the
                                                // incoming count is rejected outright, since only a
                                                // full one-to-one pairing can make a match.
                                                if (incomingChildren != null && candidateChildIds.size() == incomingChildren
                                                                .size()) {
                                                        // For each incoming child, find a match in candidateChildIds using
                                                        // custom.nodesMatch.
                                                        boolean allChildrenMatch = true;

                                                        // Temporary mapping for children.
                                                        List<Map<String, Object>> tempMappings = new ArrayList<>();

                                                        // Because claimed candidates are removed, no
                                                        // existing child is mapped twice, and with equal
                                                        // counts a full pass uses every candidate child
                                                        // exactly once.
                                                        for (Map<String, Object> incomingChild : incomingChildren) {
                                                                boolean matched = false;
                                                                // Each incoming child takes the first candidate
                                                                // child that nodesMatch accepts and that no earlier
                                                                // incoming child took.
                                                                for (String candidateChildId : candidateChildIds) {
                                                                        // Retrieve candidate child node.
                                                                        Result epnResult = tx.execute(
                                                                                        "CALL custom.getEPNByNewtId($id) YIELD result RETURN result",
                                                                                        Map.of("id", candidateChildId));
                                                                        // A candidate child that custom.getEPNByNewtId does
                                                                        // not return is passed over, so it can never be
                                                                        // claimed.
                                                                        if (!epnResult.hasNext())
                                                                                continue;
                                                                        // The procedure's row holds a map whose own result
                                                                        // entry is the node data, hence the two lookups.
                                                                        Map<String, Object> epnWrapper = (Map<String, Object>) epnResult
                                                                                        .next().get("result");
                                                                        // The full epnCriteria and the same threshold used
                                                                        // for the complex score go to nodesMatch, so one
                                                                        // threshold governs both levels.
                                                                        Map<String, Object> candidateChild = (Map<String, Object>) epnWrapper
                                                                                        .get("result");
                                                                        // Compare the child nodes.
                                                                        Result matchRes = tx.execute(
                                                                                        "CALL custom.nodesMatch($node1, $node2, $matchingCriteria, $threshold) YIELD result RETURN result",
                                                                                        Map.of("node1", incomingChild,
                                                                                                        "node2",
                                                                                                        candidateChild,
                                                                                                        "matchingCriteria",
                                                                                                        epnCriteria,
                                                                                                        "threshold",
                                                                                                        threshold));
                                                                        // Only a true result counts as a match; a call with
                                                                        // no row is treated as a rejection.
                                                                        if (matchRes.hasNext()
                                                                                        && (Boolean) matchRes.next()
                                                                                                        .get("result")) {
                                                                                tempMappings.add(Map.of("incoming",
                                                                                                incomingChild.get(
                                                                                                                "newtId"),
                                                                                                "existing",
                                                                                                candidateChildId));
                                                                                // The break below ends the loop before the list is read again.
                                                                                candidateChildIds.remove(candidateChildId);
                                                                                matched = true;
                                                                                break;
                                                                        }
                                                                }
                                                                // One unmatched incoming child rejects this
                                                                // candidate complex, and the outer loop moves to the
                                                                // next candidate.
                                                                if (!matched) {
                                                                        allChildrenMatch = false;
                                                                        break;
                                                                }
                                                        }
                                                        // Mappings are kept only when every child matched,
                                                        // so a partly paired candidate leaves nothing in the
                                                        // result.
                                                        if (allChildrenMatch) {
                                                                complexMatchFound = true;
                                                                matchedComplex = candidateComplex;
                                                                childrenMappings = tempMappings; // Save child mappings
                                                        }
                                                }
                                        }

                                        Map<String, Object> existingResult = new HashMap<>();

                                        if (complexMatchFound && matchedComplex != null) {
                                                // Reuse existing complex and child mapping.
                                                String reusedId = matchedComplex.getProperty("newtId").toString();
                                                existingResult.put("complex", reusedId);
                                                existingResult.put("children", childrenMappings);
                                                complexIds.put(incomingNewtId, reusedId);
                                        } else {
                                                // Otherwise, create a new complex.
                                                // Push child EPN nodes via custom.matchAndPushEPN.
                                                List<Map<String, Object>> processedChildren = new ArrayList<>();
                                                // For a childless complex this is skipped and the
                                                // new complex gets an empty children array.
                                                if (incomingChildren != null) {
                                                        for (Map<String, Object> child : incomingChildren) {
                                                                // Each child is matched or created independently by
                                                                // custom.matchAndPushEPN with the full criteria and
                                                                // threshold; a call that returns no row drops that
                                                                // child from the result and from the links below.
                                                                Result childResult = tx.execute(
                                                                                "CALL custom.matchAndPushEPN($epnNode, $matchingCriteria, $threshold) YIELD result RETURN result",
                                                                                Map.of("epnNode", child,
                                                                                                "matchingCriteria",
                                                                                                epnCriteria,
                                                                                                "threshold",
                                                                                                threshold));
                                                                if (childResult.hasNext()) {
                                                                        processedChildren.add((Map<String, Object>) childResult
                                                                                        .next().get("result"));
                                                                }
                                                        }
                                                }

                                                // The new node gets only the complex label; the
                                                // candidate query also requires category EPN and
                                                // class complex, so later lookups find it only if
                                                // the incoming map carries those values.
                                                Node newComplex = tx.createNode(Label.label("complex"));
                                                // Copies every incoming property except children and
                                                // null values (a null parent too), which Neo4j cannot
                                                // store. newtId is replaced by a generated id, and
                                                // parent is rewritten through complexIds.
                                                for (Map.Entry<String, Object> entry : incomingComplex.entrySet()) {
                                                        String key = entry.getKey();
                                                        Object value = entry.getValue();
                                                        // The children property is written below from the
                                                        // ids actually linked, not from the incoming list.
                                                        if (key.equals("children"))
                                                                continue;
                                                        if (key.equals("newtId")) {
                                                                // The incoming id survives only as the key of the
                                                                // returned mapping.
                                                                newComplex.setProperty("newtId", Common.generateNodeId());
                                                        } else if (key.equals("parent") && value != null) {
                                                                String mappedParent = complexIds.getOrDefault(value,
                                                                                value.toString());
                                                                newComplex.setProperty("parent", mappedParent);
                                                        } else if (value instanceof List) {
                                                                // Every list value must hold strings, since the
                                                                // array is typed String[]; another element type
                                                                // makes toArray throw and the whole call is rolled
                                                                // back.
                                                                newComplex.setProperty(key, ((List<?>) value).toArray(
                                                                                new String[0]));
                                                        } else if (value != null) {
                                                                newComplex.setProperty(key, value);
                                                        }
                                                }

                                                // New complexes start with processed 0, the same
                                                // value the other push procedures set on the nodes
                                                // they create.
                                                newComplex.setProperty("processed", 0);

                                                List<String> childIds = new ArrayList<>();
                                                for (Map<String, Object> childMap : processedChildren) {
                                                        String childId = (String) childMap.get("existing");
                                                        // Each child is looked up by the existing id
                                                        // matchAndPushEPN reported; LIMIT 1 takes a single
                                                        // node if several share that newtId.
                                                        Result nodeResult = tx.execute(
                                                                        "MATCH (n:EPN {newtId:$id}) RETURN n LIMIT 1",
                                                                        Map.of("id", childId));
                                                        // A reported id with no EPN node is skipped, so it
                                                        // stays in the returned children mappings but gets
                                                        // no link and is left out of the children property.
                                                        if (nodeResult.hasNext()) {
                                                                Node childNode = (Node) nodeResult.next().get("n");
                                                                // The link runs from child to complex, the direction
                                                                // the candidate child query above follows, so this
                                                                // complex's children are found when later complexes
                                                                // are compared against it.
                                                                childNode.createRelationshipTo(newComplex,
                                                                                RelationshipType.withName(
                                                                                                "belongs_to_complex"));
                                                                // The child's parent becomes the new complex's
                                                                // generated id, replacing whatever parent it had.
                                                                childNode.setProperty("parent",
                                                                                newComplex.getProperty("newtId"));
                                                                childIds.add(childId);
                                                        }
                                                }

                                                // Holds only the ids linked above, in the order of
                                                // processedChildren.
                                                newComplex.setProperty("children", childIds.toArray(new String[0]));

                                                String newComplexId = newComplex.getProperty("newtId").toString();
                                                existingResult.put("complex", newComplexId);
                                                existingResult.put("children", processedChildren);
                                                // Later complexes whose parent is this incoming id
                                                // now resolve to the new database id.
                                                complexIds.put(incomingNewtId, newComplexId);
                                        }
                                        // Reached for both the reused and the created case;
                                        // existing is the map built just above.
                                        resultsList.add(new ProcessMappingResult(incomingNewtId, existingResult));
                                }
                        }
                        // Commits only after every complex is handled, so a failure anywhere
                        // leaves none of the batch's writes in place.
                        tx.commit();
                } catch (Exception e) {
                        // The error is printed to standard error and swallowed; the transaction
                        // closes without commit and the caller sees an empty stream rather than an
                        // exception.
                        e.printStackTrace();
                        return Stream.empty();
                }
                // The stream reads from a list filled inside the transaction, so it stays usable
                // after the transaction has closed.
                return resultsList.stream();
        }

        /**
         * Compares the two lists as sets, ignoring order and duplicates, and returns a value from
         * 0 to 1. Example: [a, b, b] against [b, c] gives intersection {b} and union {a, b, c}, so
         * 1/3.
         */
        private double jaccardSimilarity(List<String> list1, List<String> list2) {
                Set<String> set1 = new HashSet<>(list1);
                Set<String> set2 = new HashSet<>(list2);
                Set<String> intersection = new HashSet<>(set1);
                intersection.retainAll(set2);
                Set<String> union = new HashSet<>(set1);
                union.addAll(set2);
                // Two empty lists count as identical and score 1.0, so an incoming complex with no
                // units matches a candidate with none.
                return union.isEmpty() ? 1.0 : (double) intersection.size() / union.size();
        }

}
