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
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MongoDB: mongo-java-server with its in-memory backend on 127.0.0.1 at the port
 * given (the settings' mongo.port, 27017 by default). Data lasts as long as the process. Dotted
 * $project fields and dotted $lookup "as" paths are set nested, and a dotted $project inclusion through
 * an array ("sessionBoards.$id": 1) gives an array of subdocuments, as MongoDB does.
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
	 * them under the literal dotted key.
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
			Document projected = nested(project);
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
