// A stand-in for the game server and the video store, in memory: the real server is not
// available, so this answers the app's HTTP API from plain maps and lists.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	private static final Set<String> API = Set.of("login", "status", "words", "coins", "purchases", "items",
			"ranking", "challenges", "gameover", "report", "promotions", "images");
	private static final Set<String> ROUTES = Set.of("POST login", "GET status", "GET words", "POST coins",
			"POST purchases", "GET items", "POST items", "GET ranking", "POST challenges", "GET challenges",
			"POST gameover", "POST report", "GET promotions", "POST promotions");
	private static final String[] TYPES = { "Movie", "Music", "Animal", "Profession", "Action", "Object" };
	private static final String[] PT_NAMES = { "Filmes", "Música", "Animais", "Profissões", "Ações", "Objetos" };
	private static final String[][] PT_WORDS = { { "Titanic", "Rei Leão" }, { "Samba", "Violão" },
			{ "Gato", "Elefante" }, { "Médico", "Bombeiro" }, { "Correr", "Nadar" }, { "Cadeira", "Guarda Chuva" } };
	private static final String[][] EN_WORDS = { { "Jaws", "Titanic" }, { "Guitar", "Drums" }, { "Cat", "Elephant" },
			{ "Doctor", "Firefighter" }, { "Run", "Swim" }, { "Chair", "Umbrella" } };
	private static final int[] ITEM_VALUES = { 10, 50, 500 };

	private static GameServer running;

	private static class Player {
		int id, coins, score;
		String facebookId, name;
		final Set<Integer> friends = new HashSet<>();
		final Set<Integer> items = new HashSet<>();
		final Set<Integer> usedPromotions = new HashSet<>();
		final List<Integer> purchases = new ArrayList<>();
	}

	private record Word(int id, int category, String phrase) {
	}

	private static class Challenge {
		int id, customization;
		Player sender, receiver;
		Word word;
		String videoUrl, cameraType, status = "waiting";
		boolean reported;
	}

	/** An answer with an error status. */
	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Random random = new Random();
	private final Map<Integer, Player> players = new LinkedHashMap<>();
	private final List<Word> words = new ArrayList<>();
	private final List<Challenge> challenges = new ArrayList<>();
	private final Map<String, Player> sessions = new HashMap<>();
	private final Map<String, byte[]> videos = new HashMap<>();
	private int nextPlayerId, nextChallengeId;

	private GameServer(int port) throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
	}

	public static synchronized GameServer start(int port) {
		if (running != null) {
			running.reset();
			return running;
		}
		try {
			running = new GameServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return running;
	}

	public synchronized void reset() {
		players.clear();
		words.clear();
		challenges.clear();
		sessions.clear();
		videos.clear();
		nextPlayerId = 1;
		nextChallengeId = 1;
		addPlayer("1001", "Ana Souza", 120);
		addPlayer("1002", "Bruno Lima Costa", 80);
		addPlayer("1003", "Carla Dias", 200);
		addPlayer("1004", "Diego Alves", 50);
		befriend(1, 2);
		befriend(1, 3);
		befriend(2, 3);
		int wordId = 1;
		for (int category = 1; category <= 12; category++) {
			String[][] table = category <= 6 ? PT_WORDS : EN_WORDS;
			for (String phrase : table[(category - 1) % 6]) {
				words.add(new Word(wordId++, category, phrase));
			}
		}
	}

	public void stop() {
		http.stop(0);
		executor.shutdown();
		synchronized (GameServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("game server stand-in on http://127.0.0.1:" + port + "/");
	}

	private Player addPlayer(String facebookId, String name, int score) {
		Player player = new Player();
		player.id = nextPlayerId++;
		player.facebookId = facebookId;
		player.name = name;
		player.coins = 300;
		player.score = score;
		players.put(player.id, player);
		return player;
	}

	private void befriend(int a, int b) {
		players.get(a).friends.add(b);
		players.get(b).friends.add(a);
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			synchronized (this) {
				String path = ex.getRequestURI().getPath();
				String first = path.substring(1).split("/", 2)[0];
				try {
					if (first.equals("images")) {
						image(ex, path);
					} else if (!API.contains(first)) {
						video(ex, path);
					} else {
						Object result = api(ex, path.substring(1), ex.getRequestMethod());
						sendJson(ex, 200, new JSONObject().put("result", result));
					}
				} catch (Fail e) {
					sendJson(ex, e.code, new JSONObject().put("error", e.getMessage()));
				} catch (JSONException | NumberFormatException e) {
					sendJson(ex, 400, new JSONObject().put("error", "bad request: " + e.getMessage()));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void sendJson(HttpExchange ex, int code, JSONObject body) throws IOException {
		send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private Player sessionPlayer(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("sessionid") && sessions.containsKey(kv[1])) {
					return sessions.get(kv[1]);
				}
			}
		}
		throw new Fail(401, "no valid session");
	}

	private static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
	}

	// ---- game API ----

	private Object api(HttpExchange ex, String path, String method) throws IOException, JSONException {
		String route = method + " " + path;
		if (!ROUTES.contains(route)) {
			throw new Fail(404, "not found: " + route);
		}
		Player me = route.equals("POST login") ? null : sessionPlayer(ex);
		JSONObject body = method.equals("POST")
				? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				: null;
		if (me == null) {
			return login(body);
		}
		Map<String, String> query = query(ex);
		String host = host(ex);
		switch (route) {
		case "GET status":
			boolean waiting = challenges.stream().anyMatch(c -> c.receiver == me && isWaiting(c));
			return new JSONObject().put("coins", me.coins).put("score", me.score).put("has_challenges", waiting);
		case "GET words":
			return query.containsKey("category") ? randomWord(Integer.parseInt(query.get("category"))) : allWords();
		case "POST coins":
			me.coins += body.getInt("amount");
			return new JSONObject().put("coins", me.coins);
		case "POST purchases":
			me.purchases.add(body.getInt("amount"));
			return new JSONObject().put("purchases", me.purchases.size());
		case "GET items":
			JSONArray items = new JSONArray();
			for (int id = 1; id <= ITEM_VALUES.length; id++) {
				items.put(new JSONObject().put("id", id).put("url", "http://" + host + "/images/item" + id + ".png")
						.put("value", ITEM_VALUES[id - 1]).put("bought", me.items.contains(id)));
			}
			return items;
		case "POST items":
			int itemId = body.getInt("item_id");
			if (itemId < 1 || itemId > ITEM_VALUES.length) {
				throw new Fail(404, "unknown item " + itemId);
			}
			me.items.add(itemId);
			return new JSONObject().put("item_id", itemId);
		case "GET ranking":
			return ranking(me, query.containsKey("friends"));
		case "POST challenges":
			return createChallenges(me, body);
		case "GET challenges":
			return listChallenges(me);
		case "POST gameover":
			Challenge played = receivedChallenge(me, body.getInt("challenge_id"));
			if (!isWaiting(played)) {
				throw new Fail(409, "challenge " + played.id + " is already settled");
			}
			played.status = body.optBoolean("won") ? "won" : "lost";
			me.coins += body.optInt("coins");
			me.score += body.optInt("score");
			return new JSONObject().put("coins", me.coins).put("score", me.score);
		case "POST report":
			Challenge reported = receivedChallenge(me, body.getInt("challenge_id"));
			reported.reported = true;
			return new JSONObject().put("challenge_id", reported.id);
		case "GET promotions":
			JSONArray open = new JSONArray();
			for (JSONObject promotion : promotions(host)) {
				if (!me.usedPromotions.contains(promotion.getInt("id"))) {
					open.put(promotion);
				}
			}
			return open;
		default: // POST promotions
			int promotionId = body.getInt("promotion_id");
			if (promotionId != 1 && promotionId != 2) {
				throw new Fail(404, "unknown promotion " + promotionId);
			}
			me.usedPromotions.add(promotionId);
			return new JSONObject().put("promotion_id", promotionId);
		}
	}

	private JSONObject login(JSONObject body) throws JSONException {
		String facebookId = body.optString("facebook_id", "");
		if (facebookId.isEmpty()) {
			throw new Fail(400, "facebook_id is required");
		}
		Player player = findByFacebookId(facebookId);
		if (player == null) {
			player = addPlayer(facebookId, body.optString("name", facebookId), 0);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, player);
		return new JSONObject().put("id", player.id).put("session", token);
	}

	private Player findByFacebookId(String facebookId) {
		return players.values().stream().filter(p -> p.facebookId.equals(facebookId)).findFirst().orElse(null);
	}

	private JSONArray allWords() throws JSONException {
		JSONArray list = new JSONArray();
		for (Word word : words) {
			if (word.category() <= 6) {
				list.put(new JSONObject().put("id", word.id()).put("phrase", word.phrase())
						.put("category_name", PT_NAMES[word.category() - 1]));
			}
		}
		return list;
	}

	private JSONObject randomWord(int category) throws JSONException {
		List<Word> pool = words.stream().filter(w -> w.category() == category).toList();
		if (pool.isEmpty()) {
			throw new Fail(404, "unknown category " + category);
		}
		Word word = pool.get(random.nextInt(pool.size()));
		return new JSONObject().put("id", word.id()).put("phrase", word.phrase());
	}

	private JSONArray ranking(Player me, boolean friendsOnly) throws JSONException {
		List<Player> sorted = players.values().stream().filter(p -> !friendsOnly || me.friends.contains(p.id))
				.sorted(Comparator.comparingInt((Player p) -> -p.score).thenComparingInt(p -> p.id)).toList();
		JSONArray list = new JSONArray();
		for (Player p : sorted) {
			list.put(new JSONObject().put("facebook_id", p.facebookId).put("name", p.name).put("score", p.score));
		}
		return list;
	}

	private JSONObject createChallenges(Player me, JSONObject body) throws JSONException {
		int wordId = body.getInt("word_id");
		Word word = words.stream().filter(w -> w.id() == wordId).findFirst()
				.orElseThrow(() -> new Fail(400, "unknown word " + wordId));
		JSONArray customizations = body.optJSONArray("customizations");
		int customization = customizations != null && customizations.length() > 0
				? customizations.getJSONObject(0).getInt("item_id")
				: -1;
		JSONArray users = body.optJSONArray("challenged_users");
		JSONArray ids = new JSONArray();
		for (int i = 0; users != null && i < users.length(); i++) {
			Player receiver = findByFacebookId(users.getString(i));
			if (receiver == null) {
				continue;
			}
			Challenge c = new Challenge();
			c.id = nextChallengeId++;
			c.sender = me;
			c.receiver = receiver;
			c.word = word;
			c.videoUrl = body.getString("video_url");
			c.cameraType = body.optString("camera_type", "front");
			c.customization = customization;
			challenges.add(c);
			ids.put(c.id);
		}
		if (ids.length() == 0) {
			throw new Fail(400, "no known challenged user");
		}
		return new JSONObject().put("ids", ids);
	}

	private JSONObject listChallenges(Player me) throws JSONException {
		JSONArray received = new JSONArray();
		JSONArray sent = new JSONArray();
		for (Challenge c : challenges) {
			if (c.receiver == me && isWaiting(c)) {
				received.put(new JSONObject().put("challenge_id", c.id).put("video_id", c.id)
						.put("friend_id", c.sender.id).put("friend_name", c.sender.name)
						.put("friend_facebook_id", c.sender.facebookId).put("word", c.word.phrase())
						.put("category", TYPES[(c.word.category() - 1) % 6]).put("video_url", c.videoUrl)
						.put("customization", c.customization).put("camera_type", c.cameraType));
			}
		}
		for (int i = challenges.size() - 1; i >= 0; i--) {
			Challenge c = challenges.get(i);
			if (c.sender == me) {
				sent.put(new JSONObject().put("challenge_id", c.id).put("friend_name", c.receiver.name)
						.put("word", c.word.phrase()).put("status", c.status));
			}
		}
		return new JSONObject().put("received", received).put("sent", sent);
	}

	private Challenge receivedChallenge(Player me, int id) {
		return challenges.stream().filter(c -> c.id == id && c.receiver == me).findFirst()
				.orElseThrow(() -> new Fail(404, "no challenge " + id + " received by this player"));
	}

	private static boolean isWaiting(Challenge c) {
		return c.status.equals("waiting") && !c.reported;
	}

	private List<JSONObject> promotions(String host) throws JSONException {
		Word gato = words.stream().filter(w -> w.phrase().equals("Gato")).findFirst().orElseThrow();
		return List.of(
				new JSONObject().put("id", 1).put("type", "link").put("reward", 50)
						.put("banner_url", "http://" + host + "/images/banner1.png")
						.put("link_url", "http://" + host + "/images/promo-link.png"),
				new JSONObject().put("id", 2).put("type", "Word").put("reward", 100)
						.put("banner_url", "http://" + host + "/images/banner2.png").put("word_id", gato.id())
						.put("word_phrase", gato.phrase()));
	}

	// ---- images and video store ----

	private void image(HttpExchange ex, String path) throws IOException {
		String method = ex.getRequestMethod();
		String name = path.startsWith("/images/") ? path.substring("/images/".length()) : "";
		if (!(method.equals("GET") || method.equals("HEAD")) || name.isEmpty()) {
			throw new Fail(404, "not found: " + path);
		}
		byte[] digest = md5(name.getBytes(StandardCharsets.UTF_8));
		Color color = Color.getHSBColor((digest[0] & 0xff) / 256f, 0.5f + (digest[2] & 0xff) / 512f,
				0.55f + (digest[3] & 0xff) / 570f);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		if ((digest[1] & 1) == 0) {
			g.fillOval(4, 4, 56, 56);
		} else {
			g.fillRect(8, 8, 48, 48);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private void video(HttpExchange ex, String path) throws IOException {
		String method = ex.getRequestMethod();
		// Unlike Amazon S3, which checks each request's signature before storing, this stub stores
		// any PUT body under its path with no check at all.
		if (method.equals("PUT") && path.length() > 1) {
			byte[] data = ex.getRequestBody().readAllBytes();
			if (String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING-")) {
				data = unchunk(data);
			}
			videos.put(path, data);
			ex.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(md5(data)) + "\"");
			ex.sendResponseHeaders(200, -1);
		} else if ((method.equals("GET") || method.equals("HEAD")) && videos.containsKey(path)) {
			// Unlike S3, which answers with the Content-Type stored at upload, this stub always
			// answers video/mp4 and keeps no other metadata.
			send(ex, 200, "video/mp4", videos.get(path));
		} else {
			throw new Fail(404, "no such video: " + path);
		}
	}

	/** The payload of an S3 "aws-chunked" body: chunks of "hex-size;chunk-signature=...\r\n", data, "\r\n". */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0, size;
		do {
			int end = at;
			while (body[end] != '\r') {
				end++;
			}
			// Unlike S3, which verifies each chunk-signature of an aws-chunked body, this reads
			// only the hex size before the first semicolon and drops the signature; a header of
			// "a;chunk-signature=..." takes the next 10 bytes, and a size of 0 ends the loop.
			size = Integer.parseInt(new String(body, at, end - at, StandardCharsets.US_ASCII).split(";")[0], 16);
			data.write(body, end + 2, size);
			at = end + 2 + size + 2;
		} while (size > 0);
		return data.toByteArray();
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
