/*
 * Runs mongo-java-server's in-memory backend in place of MongoDB and rewrites every aggregate
 * pipeline before the backend runs it. $project, $addFields and $lookup stages with dotted paths
 * are expanded into stage sequences the backend evaluates as MongoDB would, using temporary
 * _standIn fields that later stages unset. After the command, the _standInArrays marks in the
 * first batch turn projected fields back into arrays of subdocuments.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MongoDB: mongo-java-server with its in-memory backend on 127.0.0.1 at the port
 * given (the settings' mongo.port, 27017 by default). Data lasts as long as the process. Dotted
 * $project and $addFields fields and dotted $lookup "as" paths are set nested, a dotted $lookup localField
 * runs through arrays, array literals and $switch in expressions are evaluated, and a dotted $project
 * inclusion through an array ("sessionBoards.$id": 1) gives an array of subdocuments, as MongoDB does.
 */
public class MongoStandIn {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new Backend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
	}

	/**
	 * The in-memory backend, with $project fields like "user._id": "$user._id" and $lookup results with a dotted
	 * "as" like "question.team" set inside the embedded document as MongoDB does; mongo-java-server would store
	 * them under the literal dotted key. Likewise $addFields fields like "status.$id", $lookup localFields through
	 * arrays, expressions inside array literals and $switch, which mongo-java-server lacks.
	 */
	public static class Backend extends MemoryBackend {
		@Override
		public MemoryDatabase openOrCreateDatabase(String name) {
			return new MemoryDatabase(name, getCursorRegistry()) {
				@Override
				public Document handleCommand(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
					if ("aggregate".equalsIgnoreCase(command) && query.get("pipeline") instanceof List) {
						List<Object> pipeline = new ArrayList<>();
						for (Object stage : (List<?>) query.get("pipeline")) {
							Object lookup = stage instanceof Document ? ((Document) stage).get("$lookup") : null;
							if (stage instanceof Document && ((Document) stage).get("$project") instanceof Document) {
								pipeline.addAll(project((Document) ((Document) stage).get("$project")));
							} else if (stage instanceof Document && ((Document) stage).get("$addFields") instanceof Document) {
								pipeline.addAll(nestedAddFields((Document) ((Document) stage).get("$addFields")));
							} else if (lookup instanceof Document && String.valueOf(((Document) lookup).get("localField")).contains(".")) {
								pipeline.addAll(pathLookup((Document) lookup));
							} else if (lookup instanceof Document && String.valueOf(((Document) lookup).get("as")).contains(".")) {
								pipeline.addAll(nestedLookup((Document) lookup));
							} else {
								pipeline.add(stage);
							}
						}
						query = query.clone();
						query.put("pipeline", pipeline);
					}
					Document response = super.handleCommand(channel, command, query, resolver, oplog);
					Object cursor = response.get("cursor");
					// Only firstBatch is reworked. Documents fetched later by getMore keep the
					// _standInArrays field and the {a: {b: [...]}} shape, unlike MongoDB.
					if (cursor instanceof Document && ((Document) cursor).get("firstBatch") instanceof List) {
						for (Object document : (List<?>) ((Document) cursor).get("firstBatch")) {
							Object arrays = document instanceof Document ? ((Document) document).remove("_standInArrays") : null;
							for (String field : arrays instanceof Document ? ((Document) arrays).keySet() : List.<String>of()) {
								if (Boolean.TRUE.equals(((Document) arrays).get(field)) && ((Document) document).get(field) instanceof Document) {
									((Document) document).put(field, elements((Document) ((Document) document).get(field)));
								}
							}
						}
					}
					return response;
				}
			};
		}

		/**
		 * A $lookup into the dotted path "as" written as a $lookup into a temporary field that $addFields then sets at
		 * that path. The $unwind of a one-element array first copies each document deeply, as mongo-java-server's
		 * $addFields writes into the embedded document in place, which may be a stored one.
		 */
		private static List<Document> nestedLookup(Document lookup) {
			Document temporary = lookup.clone();
			temporary.put("as", "_standInLookup");
			return List.of(new Document("$lookup", temporary),
					new Document("$addFields", new Document("_standInCopy", List.of(0))),
					new Document("$unwind", "$_standInCopy"),
					new Document("$addFields", nested(new Document((String) lookup.get("as"), "$_standInLookup"))),
					new Document("$unset", List.of("_standInLookup", "_standInCopy")));
		}

		/**
		 * The $project stage, nested; with a dotted inclusion ("a.b": 1) it is preceded by a stage noting in
		 * _standInArrays whether a is an array, for the answer to give a's elements: of an array mongo-java-server
		 * projects {a: {b: [...]}} where MongoDB gives [{b: ...}, ...].
		 */
		private static List<Document> project(Document project) {
			Document arrays = new Document();
			for (String key : project.keySet()) {
				Object value = project.get(key);
				if (key.contains(".") && (Boolean.TRUE.equals(value) || value instanceof Number && ((Number) value).doubleValue() != 0)) {
					String field = key.substring(0, key.indexOf('.'));
					arrays.put(field, new Document("$isArray", List.of("$" + field)));
				}
			}
			Document projected = (Document) expressions(nested(project));
			if (arrays.isEmpty()) {
				return List.of(new Document("$project", projected));
			}
			projected.put("_standInArrays", 1);
			return List.of(new Document("$addFields", new Document("_standInArrays", arrays)), new Document("$project", projected));
		}

		/** The values projected of an array's elements, {b: [1, 2], c: {d: [3, 4]}}, as the elements [{b: 1, c: {d: 3}}, {b: 2, c: {d: 4}}]. */
		private static List<Object> elements(Document projected) {
			List<Object> elements = new ArrayList<>();
			for (Map.Entry<String, Object> entry : projected.entrySet()) {
				Object value = entry.getValue();
				List<?> values = value instanceof Document ? elements((Document) value) : value instanceof List ? (List<?>) value : List.of();
				for (int i = 0; i < values.size(); i++) {
					if (elements.size() <= i) {
						elements.add(new Document());
					}
					if (!(values.get(i) instanceof Missing)) {
						((Document) elements.get(i)).put(entry.getKey(), values.get(i));
					}
				}
			}
			return elements;
		}

		/**
		 * A $lookup whose dotted localField may run through an array, like "sessionBoards.$id" over an array of DBRefs:
		 * $addFields first resolves the path over the array's elements into a temporary field, which the $lookup then
		 * matches as MongoDB matches the values of such a path; mongo-java-server would not go into the array.
		 */
		private static List<Document> pathLookup(Document lookup) {
			Document temporary = lookup.clone();
			temporary.put("localField", "_standInLocalField");
			List<Document> stages = new ArrayList<>();
			stages.add(new Document("$addFields", new Document("_standInLocalField", "$" + lookup.get("localField"))));
			stages.addAll(String.valueOf(lookup.get("as")).contains(".") ? nestedLookup(temporary) : List.of(new Document("$lookup", temporary)));
			stages.add(new Document("$unset", "_standInLocalField"));
			return stages;
		}

		/**
		 * $addFields with each dotted field ("status.$id": x) set inside its embedded document, replacing what is there,
		 * as MongoDB does; mongo-java-server would store it under the literal dotted key. The value goes there as a
		 * one-element array, which mongo-java-server neither merges into what is there nor evaluates again (a document
		 * holding a DBRef would fail), and $unwind then opens it; all on a deep copy of each document, as in nestedLookup.
		 */
		private static List<Document> nestedAddFields(Document fields) {
			Document arrays = new Document();
			List<Document> unwinds = new ArrayList<>();
			for (String key : fields.keySet()) {
				arrays.put(key, key.contains(".") ? Arrays.asList(fields.get(key)) : fields.get(key));
				if (key.contains(".")) {
					unwinds.add(new Document("$unwind", "$" + key));
				}
			}
			if (unwinds.isEmpty()) {
				return List.of(new Document("$addFields", expressions(fields)));
			}
			List<Document> stages = new ArrayList<>(List.of(new Document("$addFields", new Document("_standInCopy", List.of(0))),
					new Document("$unwind", "$_standInCopy"), new Document("$addFields", expressions(nestedFields(arrays)))));
			stages.addAll(unwinds);
			stages.add(new Document("$unset", "_standInCopy"));
			return stages;
		}

		/**
		 * The $addFields spec with each dotted field written as $arrayToObject of the names and values inside its
		 * embedded document, as a document of expressions may not name "$id".
		 */
		private static Document nestedFields(Document fields) {
			Document result = new Document();
			Map<String, Document> embedded = new LinkedHashMap<>();
			for (String key : fields.keySet()) {
				int dot = key.indexOf('.');
				if (dot < 0) {
					result.put(key, fields.get(key));
				} else {
					embedded.computeIfAbsent(key.substring(0, dot), name -> new Document()).put(key.substring(dot + 1), fields.get(key));
				}
			}
			embedded.forEach((name, inner) -> {
				List<Object> pairs = new ArrayList<>();
				nestedFields(inner).forEach((key, value) -> pairs.add(new Document("k", new Document("$literal", key)).append("v", value)));
				result.put(name, new Document("$arrayToObject", List.of(pairs)));
			});
			return result;
		}

		/**
		 * The expression as MongoDB evaluates it, in terms mongo-java-server knows: an array literal holding expressions,
		 * like ["$$pair.k", "$$pair.v"], becomes a $map over its elements, which evaluates each (a missing one as null);
		 * $switch becomes nested $cond.
		 */
		private static Object expressions(Object expression) {
			if (expression instanceof List && ((List<?>) expression).stream()
					.anyMatch(element -> element instanceof Document || element instanceof List || String.valueOf(element).startsWith("$"))) {
				List<Object> elements = new ArrayList<>();
				for (Object element : (List<?>) expression) {
					elements.add(new Document("$ifNull", Arrays.asList(expressions(element), null)));
				}
				return new Document("$map", new Document("input", elements).append("as", "_standInElement").append("in", "$$_standInElement"));
			}
			if (!(expression instanceof Document)) {
				return expression;
			}
			Document document = (Document) expression;
			String operator = document.size() == 1 ? document.keySet().iterator().next() : "";
			if (operator.equals("$literal")) {
				return document;
			}
			if (operator.equals("$switch")) {
				// With no default, an input that matches no branch gives null here, where MongoDB
				// fails the aggregation with an error.
				Object result = ((Document) document.get("$switch")).get("default");
				List<?> branches = (List<?>) ((Document) document.get("$switch")).get("branches");
				for (int i = branches.size() - 1; i >= 0; i--) {
					result = new Document("$cond", Arrays.asList(((Document) branches.get(i)).get("case"), ((Document) branches.get(i)).get("then"), result));
				}
				return expressions(result);
			}
			Document result = new Document();
			for (String key : document.keySet()) {
				Object value = document.get(key);
				if (operator.startsWith("$") && value instanceof List) {
					List<Object> arguments = new ArrayList<>();
					for (Object argument : (List<?>) value) {
						arguments.add(expressions(argument));
					}
					result.put(key, arguments);
				} else {
					result.put(key, expressions(value));
				}
			}
			return result;
		}

		/** The $project spec with each dotted field computed by an expression ("a.b": "$x") written nested (a: {b: "$x"}). */
		private static Document nested(Document project) {
			Document result = new Document();
			for (String key : project.keySet()) {
				Object value = project.get(key);
				if (!key.contains(".") || value instanceof Number || value instanceof Boolean) {
					result.put(key, value);
					continue;
				}
				Document parent = result;
				String[] parts = key.split("\\.");
				for (int i = 0; i < parts.length - 1; i++) {
					if (!(parent.get(parts[i]) instanceof Document)) {
						parent.put(parts[i], new Document());
					}
					parent = (Document) parent.get(parts[i]);
				}
				parent.put(parts[parts.length - 1], value);
			}
			return result;
		}
	}
}
